// Stand-in for the host platform: the number by which the relational storage names each item
// type. A type gets the next free number the first time it is asked for.
package com.ibm.team.repository.service.internal.dataaccess;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.ItemType;

public final class ItemTypesToDBIDs {

    public static final ItemTypesToDBIDs INSTANCE = new ItemTypesToDBIDs();

    private final Map<String, Integer> idsByName = new HashMap<String, Integer>();
    private final Map<Integer, ItemType> typesById = new HashMap<Integer, ItemType>();

    private ItemTypesToDBIDs() {
    }

    private static String key(IItemType type) {
        return type.getNamespaceURI() + '.' + type.getName();
    }

    public synchronized int getDBID(IItemType type) {
        Integer id = idsByName.get(key(type));
        if (id == null) {
            id = Integer.valueOf(idsByName.size() + 1);
            idsByName.put(key(type), id);
            typesById.put(id, (ItemType) type);
        }
        return id.intValue();
    }

    /** The type of the given number; a number that no type has is an internal error. */
    public synchronized ItemType getType(int dbid) throws InternalRepositoryException {
        ItemType type = typesById.get(Integer.valueOf(dbid));
        if (type == null) {
            throw new InternalRepositoryException("No item type has the number " + dbid); //$NON-NLS-1$
        }
        return type;
    }

    /** The numbers given so far, by "namespace.name" of their type. */
    public synchronized Map<String, Integer> getTypesMap() {
        return new HashMap<String, Integer>(idsByName);
    }
}
