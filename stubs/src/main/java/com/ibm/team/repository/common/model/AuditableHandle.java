// Stand-in for the host platform: the model side of a handle to an auditable item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditableHandle;

public interface AuditableHandle extends ManagedItemHandle, IAuditableHandle {
}
