// Stand-in for the source-control API library: the plain implementation of WorkspaceComponentPair;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;

public class WorkspaceComponentPairImpl implements WorkspaceComponentPair {
    private IWorkspaceHandle workspace;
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
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }
}
