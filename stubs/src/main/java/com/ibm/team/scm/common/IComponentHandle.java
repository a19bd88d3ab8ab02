// Stand-in for the source-control API library: a handle to a component.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IComponentHandle extends IAuditableHandle {
}
