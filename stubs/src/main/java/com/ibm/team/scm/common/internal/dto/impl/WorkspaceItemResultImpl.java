// Stand-in for the source-control API library: the plain implementation of WorkspaceItemResult;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;

public class WorkspaceItemResultImpl implements WorkspaceItemResult {
    private WorkspaceRefreshResult refreshResult;
    private IItemHandle item;

    @Override
    public WorkspaceRefreshResult getRefreshResult() {
        return refreshResult;
    }

    @Override
    public void setRefreshResult(WorkspaceRefreshResult value) {
        this.refreshResult = value;
    }

    @Override
    public IItemHandle getItem() {
        return item;
    }

    @Override
    public void setItem(IItemHandle value) {
        this.item = value;
    }
}
