// Stand-in for the host platform: an imported item of a type the server no longer knows, with its
// properties by name.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public interface IDynamicItem extends IDynamicItemHandle {

    IItemType getItemType();

    UUID getContextId();

    void setContextId(UUID contextId);

    void setParentId(UUID parentId);

    IItemHandle getReferencedItem(String name) throws PropertyNotFoundException;

    long getLong(String name) throws PropertyNotFoundException;

    /** The item as an object of the given class (for example EObject), or null. */
    Object getAdapter(Class<?> adapter);
}
