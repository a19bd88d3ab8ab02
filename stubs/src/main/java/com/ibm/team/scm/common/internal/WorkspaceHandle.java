// Stand-in for the source-control API library: the model side of a handle to a workspace or stream.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface WorkspaceHandle extends SimpleItemHandle, IWorkspaceHandle {
}
