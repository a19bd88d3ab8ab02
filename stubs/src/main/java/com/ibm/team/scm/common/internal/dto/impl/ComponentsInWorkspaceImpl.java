// Stand-in for the source-control API library: the plain implementation of ComponentsInWorkspace;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentsInWorkspace;
import java.util.ArrayList;
import java.util.List;

public class ComponentsInWorkspaceImpl implements ComponentsInWorkspace {
    private IWorkspaceHandle workspace;
    private final List<IComponentHandle> components = new ArrayList<>();

    @Override
    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(IWorkspaceHandle value) {
        this.workspace = value;
    }

    @Override
    public List<IComponentHandle> getComponents() {
        return components;
    }
}
