// Stand-in for the host platform: a handle to an item stored without a state history.
package com.ibm.team.repository.common;

public interface IUnmanagedItemHandle extends IItemHandle {
}
