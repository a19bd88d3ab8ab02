// Stand-in for the source-control API library: a handle to a baseline.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IBaselineHandle extends IAuditableHandle, IContextHandle {
}
