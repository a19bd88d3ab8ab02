// Stand-in for the source-control API library: a handle to a context in which versionables are
// resolved (a workspace, stream, baseline or snapshot).
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IContextHandle extends IAuditableHandle {
}
