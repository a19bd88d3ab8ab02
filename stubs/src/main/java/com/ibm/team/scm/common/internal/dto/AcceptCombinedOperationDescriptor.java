// Stand-in for the source-control API library: data-transfer object
// AcceptCombinedOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface AcceptCombinedOperationDescriptor extends WorkspaceOperationDescriptor {
    List getBaselines();
    List getChangeSets();
}
