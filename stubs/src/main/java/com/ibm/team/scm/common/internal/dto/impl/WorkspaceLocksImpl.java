// Stand-in for the source-control API library: the plain implementation of WorkspaceLocks; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceLocksImpl implements WorkspaceLocks {
    private IWorkspaceHandle workspace;
    private final List<ComponentLocks> componentLocks = new ArrayList<>();

    @Override
    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(IWorkspaceHandle value) {
        this.workspace = value;
    }

    @Override
    public List<ComponentLocks> getComponentLocks() {
        return componentLocks;
    }

    @Override
    public ComponentLocks getComponentLock(IComponentHandle component) {
        for (ComponentLocks locks : componentLocks) {
            if (locks.getComponent().sameItemId(component)) {
                return locks;
            }
        }
        return null;
    }
}
