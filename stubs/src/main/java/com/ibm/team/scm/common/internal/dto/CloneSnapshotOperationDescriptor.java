// Stand-in for the source-control API library: data-transfer object
// CloneSnapshotOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineSetHandle;

public interface CloneSnapshotOperationDescriptor extends WorkspaceOperationDescriptor {
    IBaselineSetHandle getSnapshot();
    void setSnapshot(IBaselineSetHandle value);
}
