// Stand-in for the source-control API library: data-transfer object
// DeliverCombinedOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface DeliverCombinedOperationDescriptor extends WorkspaceOperationDescriptor {
    List getBaselines();
    List getChangeSets();
}
