// Stand-in for the source-control API library: data-transfer object ComponentOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;

public interface ComponentOperationDescriptor extends IComponentOpDescriptor {
    void setComponent(IComponentHandle value);
    void setKind(int value);
    void setSeed(IItemHandle value);
    void setRequiresDetailedReport(boolean value);
}
