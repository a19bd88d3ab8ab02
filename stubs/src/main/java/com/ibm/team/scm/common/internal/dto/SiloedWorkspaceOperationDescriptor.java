// Stand-in for the source-control API library: data-transfer object
// SiloedWorkspaceOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;

public interface SiloedWorkspaceOperationDescriptor extends WorkspaceOperationDescriptor {
    IComponentHandle getComponents();
    void setComponents(IComponentHandle value);
}
