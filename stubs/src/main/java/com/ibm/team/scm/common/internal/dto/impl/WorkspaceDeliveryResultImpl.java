// Stand-in for the source-control API library: the plain implementation of
// WorkspaceDeliveryResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceDeliveryResultImpl implements WorkspaceDeliveryResult {
    private WorkspaceRefreshResult refreshResult;
    private final List items = new ArrayList();
    private WorkspaceRefreshResult targetRefreshResult;
    private WorkspaceLocks locksToRelease;
    private IOperationConfigurationInfo opConfigInfo;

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
    public WorkspaceRefreshResult getTargetRefreshResult() {
        return targetRefreshResult;
    }

    @Override
    public void setTargetRefreshResult(WorkspaceRefreshResult value) {
        this.targetRefreshResult = value;
    }

    @Override
    public WorkspaceLocks getLocksToRelease() {
        return locksToRelease;
    }

    @Override
    public void setLocksToRelease(WorkspaceLocks value) {
        this.locksToRelease = value;
    }

    @Override
    public IOperationConfigurationInfo getOpConfigInfo() {
        return opConfigInfo;
    }

    @Override
    public void setOpConfigInfo(IOperationConfigurationInfo value) {
        this.opConfigInfo = value;
    }

    @Override
    public void unsetItems() {
        items.clear();
    }
}
