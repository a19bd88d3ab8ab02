// Stand-in for the source-control API library: data-transfer object ComponentsInWorkspace.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import java.util.List;

public interface ComponentsInWorkspace {
    IWorkspaceHandle getWorkspace();
    void setWorkspace(IWorkspaceHandle value);
    List<IComponentHandle> getComponents();
}
