// Stand-in for the source-control API library: the plain implementation of
// WorkspaceOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;

public class WorkspaceOperationDescriptorImpl implements WorkspaceOperationDescriptor {
    private IWorkspaceHandle workspace;
    private String operationName;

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
}
