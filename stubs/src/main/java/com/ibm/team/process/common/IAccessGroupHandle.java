// Stand-in for the host platform: a handle to an access group.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IAccessGroupHandle extends IAuditableHandle {
}
