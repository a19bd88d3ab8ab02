// Stand-in for the source-control API library: data-transfer object WorkspaceOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IWorkspaceHandle;

public interface WorkspaceOperationDescriptor {
    IWorkspaceHandle getWorkspace();
    void setWorkspace(IWorkspaceHandle value);
    String getOperationName();
    void setOperationName(String value);
}
