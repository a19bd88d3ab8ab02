// Stand-in for the source-control API library: data-transfer object GapDescription.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IGapDescription;
import java.util.List;

public interface GapDescription extends IGapDescription {
    WorkspaceOperationDescriptor getOperation();
    void setOperation(WorkspaceOperationDescriptor value);
    List getErrors();
}
