// Stand-in for the source-control API library: the identity of an item (its type and item id), usable as
// a map key; T names the kind of item it stands for.
package com.ibm.team.scm.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public class ItemId<T> {

    private final IItemType itemType;
    private final UUID itemId;

    public ItemId(IItemType itemType, UUID itemId) {
        this.itemType = itemType;
        this.itemId = itemId;
    }

    public ItemId(IItemHandle handle) {
        this(handle.getItemType(), handle.getItemId());
    }

    /** The identity of the item {@code handle} refers to; null for no handle. */
    public static <T> ItemId<T> create(IItemHandle handle) {
        return handle == null ? null : new ItemId<T>(handle);
    }

    public static <T> ItemId<T> forItem(IItem item) {
        return create(item);
    }

    public IItemType getItemType() {
        return itemType;
    }

    public UUID getItemUUID() {
        return itemId;
    }

    /** A handle (without state) to the item. */
    public IItemHandle toHandle() {
        return itemType.createItemHandle(itemId, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ItemId)) {
            return false;
        }
        ItemId<?> other = (ItemId<?>) obj;
        return itemId.equals(other.itemId) && itemType.equals(other.itemType);
    }

    @Override
    public int hashCode() {
        return itemId.hashCode();
    }

    @Override
    public String toString() {
        return itemType.getName() + ':' + itemId;
    }
}
