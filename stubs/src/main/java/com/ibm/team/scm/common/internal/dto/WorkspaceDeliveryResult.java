// Stand-in for the source-control API library: data-transfer object WorkspaceDeliveryResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.process.common.advice.IOperationConfigurationInfo;

/**
 * Adds target refresh, locks to release and operation config.
 */
public interface WorkspaceDeliveryResult extends WorkspaceItemListResult {
    WorkspaceRefreshResult getTargetRefreshResult();
    void setTargetRefreshResult(WorkspaceRefreshResult value);
    WorkspaceLocks getLocksToRelease();
    void setLocksToRelease(WorkspaceLocks value);
    IOperationConfigurationInfo getOpConfigInfo();
    void setOpConfigInfo(IOperationConfigurationInfo value);
}
