// Stand-in for the source-control API library: data-transfer object WorkspaceComponentPair.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface WorkspaceComponentPair {
    IWorkspaceHandle getWorkspace();
    void setWorkspace(IWorkspaceHandle value);
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
}
