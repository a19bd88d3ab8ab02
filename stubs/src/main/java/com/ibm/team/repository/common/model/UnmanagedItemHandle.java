// Stand-in for the host platform: the model side of a handle to an unmanaged item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IUnmanagedItemHandle;

public interface UnmanagedItemHandle extends ItemHandle, IUnmanagedItemHandle {
}
