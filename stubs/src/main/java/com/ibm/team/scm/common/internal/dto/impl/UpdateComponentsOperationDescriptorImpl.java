// Stand-in for the source-control API library: the plain implementation of
// UpdateComponentsOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.dto.UpdateComponentsOperationDescriptor;
import java.util.ArrayList;
import java.util.List;

public class UpdateComponentsOperationDescriptorImpl implements UpdateComponentsOperationDescriptor {
    private IWorkspaceHandle workspace;
    private String operationName;
    private final List<IComponentOpDescriptor> componentOperations = new ArrayList<>();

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
    public List<IComponentOpDescriptor> getComponentOperations() {
        return componentOperations;
    }
}
