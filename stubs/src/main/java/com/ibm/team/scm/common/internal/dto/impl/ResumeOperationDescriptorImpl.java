// Stand-in for the source-control API library: the plain implementation of
// ResumeOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ResumeOperationDescriptor;
import java.util.ArrayList;
import java.util.List;

public class ResumeOperationDescriptorImpl implements ResumeOperationDescriptor {
    private IWorkspaceHandle workspace;
    private String operationName = "resume"; // the model's default name of the operation //$NON-NLS-1$
    private IComponentHandle components;
    private final List<IChangeSetHandle> changeSets = new ArrayList<>();
    private int flags;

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
    public List<IChangeSetHandle> getChangeSets() {
        return changeSets;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int value) {
        this.flags = value;
    }
}
