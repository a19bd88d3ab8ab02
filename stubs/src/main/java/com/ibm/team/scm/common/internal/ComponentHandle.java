// Stand-in for the source-control API library: the model side of a handle to a component.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.scm.common.IComponentHandle;

public interface ComponentHandle extends AuditableHandle, IComponentHandle {
}
