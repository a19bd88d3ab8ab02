// Stand-in for the host platform: the model side of a handle to a managed item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IManagedItemHandle;

public interface ManagedItemHandle extends ItemHandle, IManagedItemHandle {
}
