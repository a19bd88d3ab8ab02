// Stand-in for the source-control API library: data-transfer object AcceptOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface AcceptOperationDescriptor extends SiloedWorkspaceOperationDescriptor {
    List getChangeSets();
}
