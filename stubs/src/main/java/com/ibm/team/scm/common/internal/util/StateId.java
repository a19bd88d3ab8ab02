// Stand-in for the source-control API library: the identity of one state of an item (its type, item id
// and state id), usable as a map key; T names the kind of item.
package com.ibm.team.scm.common.internal.util;

import java.util.Objects;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public class StateId<T> {

    private final IItemType itemType;
    private final UUID itemId;
    private final UUID stateId;

    public StateId(IItemType itemType, UUID itemId, UUID stateId) {
        this.itemType = itemType;
        this.itemId = itemId;
        this.stateId = stateId;
    }

    /** The state {@code handle} refers to. */
    public StateId(IItemHandle handle) {
        this(handle.getItemType(), handle.getItemId(), handle.getStateId());
    }

    public IItemType getItemType() {
        return itemType;
    }

    /** The identity of the item (without the state). */
    public ItemId<T> getItemId() {
        return new ItemId<T>(itemType, itemId);
    }

    public UUID getStateId() {
        return stateId;
    }

    /** A handle to this state of the item. */
    public IItemHandle toHandle() {
        return itemType.createItemHandle(itemId, stateId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StateId)) {
            return false;
        }
        StateId<?> other = (StateId<?>) obj;
        return itemId.equals(other.itemId) && Objects.equals(stateId, other.stateId) && itemType.equals(other.itemType);
    }

    @Override
    public int hashCode() {
        return stateId == null ? itemId.hashCode() : stateId.hashCode();
    }

    @Override
    public String toString() {
        return itemType.getName() + ':' + itemId + ':' + stateId;
    }
}
