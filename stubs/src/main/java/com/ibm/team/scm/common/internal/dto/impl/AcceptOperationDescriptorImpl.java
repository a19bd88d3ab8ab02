// Stand-in for the source-control API library: the plain implementation of
// AcceptOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import java.util.ArrayList;
import java.util.List;

public class AcceptOperationDescriptorImpl implements AcceptOperationDescriptor {
    private IWorkspaceHandle workspace;
    private String operationName = "accept"; // the model's default name of the operation //$NON-NLS-1$
    private IComponentHandle components;
    private final List changeSets = new ArrayList();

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

    @Override
    public List getChangeSets() {
        return changeSets;
    }
}
