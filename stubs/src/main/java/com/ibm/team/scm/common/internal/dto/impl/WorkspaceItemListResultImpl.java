// Stand-in for the source-control API library: the plain implementation of
// WorkspaceItemListResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceItemListResultImpl implements WorkspaceItemListResult {
    private WorkspaceRefreshResult refreshResult;
    private final List items = new ArrayList();

    @Override
    public WorkspaceRefreshResult getRefreshResult() {
        return refreshResult;
    }

    @Override
    public void setRefreshResult(WorkspaceRefreshResult value) {
        this.refreshResult = value;
    }

    @Override
    public List getItems() {
        return items;
    }

    @Override
    public void unsetItems() {
        items.clear();
    }
}
