// Stand-in for the source-control API library: a handle to a workspace or stream.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IWorkspaceHandle extends ISimpleItemHandle, IContextHandle, IFlowNodeHandle {
}
