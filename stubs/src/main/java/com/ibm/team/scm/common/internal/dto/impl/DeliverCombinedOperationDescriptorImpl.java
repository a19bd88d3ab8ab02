// Stand-in for the source-control API library: the plain implementation of
// DeliverCombinedOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import java.util.ArrayList;
import java.util.List;

public class DeliverCombinedOperationDescriptorImpl implements DeliverCombinedOperationDescriptor {
    private IWorkspaceHandle workspace;
    private String operationName = "deliver"; // the model's default name of the operation //$NON-NLS-1$
    private final List baselines = new ArrayList();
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
    public List getBaselines() {
        return baselines;
    }

    @Override
    public List getChangeSets() {
        return changeSets;
    }
}
