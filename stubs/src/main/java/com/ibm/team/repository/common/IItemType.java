// Stand-in for the host platform: the type of an item (name and namespace), which creates items and
// handles of that type; the registry finds a type by its name and namespace.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ItemType;

public interface IItemType extends IType {

    IItem createItem();

    /** True for types of unmanaged items (stored without a state history). */
    boolean isUnmanaged();

    IItemHandle createItemHandle(UUID itemId, UUID stateId);

    interface IRegistry {

        IRegistry INSTANCE = ItemType.REGISTRY;

        IItemType getItemType(String name, String namespaceURI);
    }
}
