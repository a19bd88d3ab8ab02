// Stand-in for the source-control API library: the model side of a handle to a baseline.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.scm.common.IBaselineHandle;

public interface BaselineHandle extends AuditableHandle, IBaselineHandle {
}
