// Stand-in for the source-control API library: data-transfer object WorkspaceLocks.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import java.util.List;

public interface WorkspaceLocks {
    IWorkspaceHandle getWorkspace();
    void setWorkspace(IWorkspaceHandle value);
    List<ComponentLocks> getComponentLocks();
    /** @return the locks of the given component, or null */
    ComponentLocks getComponentLock(IComponentHandle component);
}
