// Stand-in for the host platform: the root of the in-memory repository, a handle whose item id
// names the repository. It is no stored item: it has no item type, state or full state.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.UUID;

public final class RepositoryRoot implements IRepositoryRoot {

    private final UUID itemId;

    public RepositoryRoot(UUID itemId) {
        this.itemId = itemId;
    }

    public UUID getItemId() {
        return itemId;
    }

    public UUID getStateId() {
        return null;
    }

    public boolean hasStateId() {
        return false;
    }

    public IItemType getItemType() {
        throw new UnsupportedOperationException("The repository root is not a stored item"); //$NON-NLS-1$
    }

    public boolean isUnmanaged() {
        return false;
    }

    public boolean sameItemId(IItemHandle other) {
        return other != null && itemId.equals(other.getItemId());
    }

    public boolean sameStateId(IItemHandle other) {
        return other != null && other.getStateId() == null;
    }

    public IItem getFullState() {
        return null;
    }

    public boolean hasFullState() {
        return false;
    }

    /** The root never changes. */
    public void protect() {
    }

    @Override
    public String toString() {
        return "RepositoryRoot[" + itemId + ']'; //$NON-NLS-1$
    }
}
