// Stand-in for the source-control API library: data-transfer object LockParameter.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface LockParameter {
    List<WorkspaceLocks> getToAcquire();
    List<WorkspaceLocks> getToAcquireSubtree();
    List<WorkspaceLocks> getToRelease();
    List<WorkspaceLocks> getToReleaseSubtree();
    List<WorkspaceLocks> getToDestroy();
    List<WorkspaceLocks> getToTransfer();
}
