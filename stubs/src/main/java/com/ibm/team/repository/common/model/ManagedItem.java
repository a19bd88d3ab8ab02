// Stand-in for the host platform: the model side of a managed item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IManagedItem;

public interface ManagedItem extends Item, ManagedItemHandle, IManagedItem {
}
