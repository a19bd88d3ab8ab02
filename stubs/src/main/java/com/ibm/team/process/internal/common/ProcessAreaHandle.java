// Stand-in for the host platform: the model side of a handle to a process area.
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.model.AuditableHandle;

public interface ProcessAreaHandle extends AuditableHandle, IProcessAreaHandle {
}
