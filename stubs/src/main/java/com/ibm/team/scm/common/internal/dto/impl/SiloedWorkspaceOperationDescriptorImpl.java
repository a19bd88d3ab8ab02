// Stand-in for the source-control API library: the plain implementation of
// SiloedWorkspaceOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;

public class SiloedWorkspaceOperationDescriptorImpl implements SiloedWorkspaceOperationDescriptor {
    private IWorkspaceHandle workspace;
    private String operationName;
    private IComponentHandle components;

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
    public IComponentHandle getComponents() {
        return components;
    }

    @Override
    public void setComponents(IComponentHandle value) {
        this.components = value;
    }
}
