// Stand-in for the source-control API library: a handle to a change set.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IChangeSetHandle extends IAuditableHandle {
}
