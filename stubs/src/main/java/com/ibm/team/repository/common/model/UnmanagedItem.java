// Stand-in for the host platform: the model side of an unmanaged item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IUnmanagedItem;

public interface UnmanagedItem extends Item, UnmanagedItemHandle, IUnmanagedItem {
}
