// Stand-in for the host platform: a handle to a simple auditable item.
package com.ibm.team.repository.common;

public interface ISimpleItemHandle extends IAuditableHandle {
}
