// Stand-in for the host platform: an item stored without a state history.
package com.ibm.team.repository.common;

public interface IUnmanagedItem extends IItem, IUnmanagedItemHandle {
}
