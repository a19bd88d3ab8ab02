// Stand-in for the source-control API library: the plain implementation of
// HarmonizeHistoryOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;

public class HarmonizeHistoryOperationDescriptorImpl implements HarmonizeHistoryOperationDescriptor {
    private IWorkspaceHandle workspace;
    private String operationName = "history harmonization"; // the model's default name of the operation //$NON-NLS-1$
    private IComponentHandle component;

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
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }
}
