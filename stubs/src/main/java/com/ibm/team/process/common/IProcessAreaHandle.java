// Stand-in for the host platform: a handle to a process area (a project area or a team area).
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IProcessAreaHandle extends IAuditableHandle {
}
