// Stand-in for the source-control API library: data-transfer object
// HarmonizeHistoryOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;

public interface HarmonizeHistoryOperationDescriptor extends WorkspaceOperationDescriptor {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
}
