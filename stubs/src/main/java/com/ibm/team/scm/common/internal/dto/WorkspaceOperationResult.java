// Stand-in for the source-control API library: data-transfer object WorkspaceOperationResult.
package com.ibm.team.scm.common.internal.dto;

public interface WorkspaceOperationResult {
    WorkspaceRefreshResult getRefreshResult();
    void setRefreshResult(WorkspaceRefreshResult value);
}
