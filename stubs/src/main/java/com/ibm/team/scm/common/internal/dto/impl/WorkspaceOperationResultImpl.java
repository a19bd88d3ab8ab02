// Stand-in for the source-control API library: the plain implementation of
// WorkspaceOperationResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;

public class WorkspaceOperationResultImpl implements WorkspaceOperationResult {
    private WorkspaceRefreshResult refreshResult;

    @Override
    public WorkspaceRefreshResult getRefreshResult() {
        return refreshResult;
    }

    @Override
    public void setRefreshResult(WorkspaceRefreshResult value) {
        this.refreshResult = value;
    }
}
