// Stand-in for the source-control API library: data-transfer object
// NewWorkspaceOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

public interface NewWorkspaceOperationDescriptor extends WorkspaceOperationDescriptor {
}
