// Stand-in for the host platform: the model side of a handle to a simple item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface SimpleItemHandle extends AuditableHandle, ISimpleItemHandle {
}
