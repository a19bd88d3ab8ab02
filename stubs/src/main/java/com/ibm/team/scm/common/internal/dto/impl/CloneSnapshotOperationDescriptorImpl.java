// Stand-in for the source-control API library: the plain implementation of
// CloneSnapshotOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.CloneSnapshotOperationDescriptor;

public class CloneSnapshotOperationDescriptorImpl implements CloneSnapshotOperationDescriptor {
    private IWorkspaceHandle workspace;
    private String operationName;
    private IBaselineSetHandle snapshot;

    @Override
    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(IWorkspaceHandle value) {
        this.workspace = value;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public void setOperationName(String value) {
        this.operationName = value;
    }

    @Override
    public IBaselineSetHandle getSnapshot() {
        return snapshot;
    }

    @Override
    public void setSnapshot(IBaselineSetHandle value) {
        this.snapshot = value;
    }
}
