// Stand-in for the host platform: a handle to an item that keeps the history of its states.
package com.ibm.team.repository.common;

public interface IAuditableHandle extends IManagedItemHandle {
}
