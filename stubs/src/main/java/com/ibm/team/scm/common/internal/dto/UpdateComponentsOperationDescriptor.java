// Stand-in for the source-control API library: data-transfer object
// UpdateComponentsOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import java.util.List;

public interface UpdateComponentsOperationDescriptor extends WorkspaceOperationDescriptor {
    List<IComponentOpDescriptor> getComponentOperations();
}
