/*
 * Holds a change history's id, the id of its previous history and its recent entries. It can be
 * built from a ChangeHistory or from raw values, and converted back to a handle carrying only the
 * id.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;

import java.util.Collection;
import java.util.List;

public class Era {
    private UUID id;
    private UUID predecessor;

    private Collection<ChangeHistoryEntry> entries;

    public Era(ChangeHistory ch) {
        this(ch.getItemId(), getPrevious(ch), ch.getRecentEntries());
    }

    /**
     * Returns null when the history has no previous one, so the earliest era in a chain has a null
     * predecessor.
     */
    private static UUID getPrevious(ChangeHistory ch) {
        if (ch.getPrevious() == null) {
            return null;
        }
        return ch.getPrevious().getItemId();
    }

    public Era(UUID id, UUID previous, List<ChangeHistoryEntry> entries) {
        this.id = id;
        this.predecessor = previous;
        this.entries = entries;
    }

    public Collection<ChangeHistoryEntry> getEntries() {
        return this.entries;
    }

    public UUID getPrevious() {
        return this.predecessor;
    }

    public UUID getItemId() {
        return id;
    }
    
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * The new handle gets only the item id; no other state is copied onto it.
     */
    public ChangeHistoryHandle toChangeHistoryHandle() {
        ChangeHistoryHandle handle = ScmFactory.eINSTANCE.createChangeHistoryHandle();

        handle.setItemId(id);

        return handle;
    }
}
