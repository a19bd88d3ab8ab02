// Stand-in for the source-control API library: a handle to a node that changes flow to or from
// (a workspace or stream).
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IFlowNodeHandle extends IAuditableHandle {
}
