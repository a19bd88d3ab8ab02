// Stand-in for the source-control API library: data-transfer object DiscardOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import java.util.List;

public interface DiscardOperationDescriptor extends SiloedWorkspaceOperationDescriptor {
    List<IChangeSetHandle> getChangeSets();
}
