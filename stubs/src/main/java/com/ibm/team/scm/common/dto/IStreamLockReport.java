// Stand-in for the source-control API library: data-transfer object IStreamLockReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IWorkspaceHandle;
import java.util.List;

public interface IStreamLockReport {
    IWorkspaceHandle getStream();
    List<IComponentLockReport> getComponentLocks();
}
