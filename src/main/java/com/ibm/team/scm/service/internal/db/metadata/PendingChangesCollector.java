/*
 * Collects, for one item type, the deleted items and the modified item states, either by visiting
 * a mediator's pending changes or from a change map supplied by the caller. All gathering happens
 * in the constructor, and the getters expose the lists directly.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PendingChangesCollector<T extends IItemHandle> {
    private final List<T> deletions = new ArrayList<T>();
    private final List<T> modifications = new ArrayList<T>();
    /**
     * When true, only states flagged as latest count as modifications; the map-based constructor
     * sets it to false.
     */
    private final boolean reportLatestOnly;
    
    public PendingChangesCollector(IRepositoryDataMediator txMediator, final IItemType itemType) {
        this(txMediator, itemType, true);
    }
        
    public PendingChangesCollector(IRepositoryDataMediator txMediator, final IItemType itemType, boolean latestOnly) {
        this.reportLatestOnly = latestOnly;
        // With a null mediator, both lists stay empty.
        if (txMediator != null) {
            txMediator.visitPendingChanges(new IRepositoryDataMediator.PendingChangesVisitor() {
                public void acceptDelete(IItemHandle handle) {
                    // Handles and states of other item types are ignored, and matching ones are
                    // cast to T without a check.
                    if (handle.getItemType().equals(itemType))
                        deletions.add((T) handle);
                }
                public void acceptState(IItem state, boolean isLatest) {
                    if (state.getItemType().equals(itemType) && latestOnly(isLatest))
                        modifications.add((T) state);
                }
    
                private boolean latestOnly(boolean isLatest) {
                    if (reportLatestOnly)
                        return isLatest;
                    return true;
                }
            });
        }
    }

    /**
     * A null value in modifiedItems marks a deletion and becomes a handle for that item ID; the
     * additional past states are appended to the modifications after all map entries.
     */
    public PendingChangesCollector(IItemType type, Map<UUID,T> modifiedItems, Map<UUID,T> additionalNewPastStates) {
        this.reportLatestOnly = false;
        for (Map.Entry<UUID,T> e : modifiedItems.entrySet()) {
            UUID itemId = e.getKey();
            T t = e.getValue();
            if (t == null)
                deletions.add((T) type.createItemHandle(itemId, null));
            else
                 modifications.add(t);
        }
        modifications.addAll(additionalNewPastStates.values());
     }


    /**
     * Returns the internal list itself, so any change the caller makes alters this collector's
     * results.
     */
    public List<T> getModifiedItems() {
        return modifications;
    }

    public List<T> getDeletedItems() {
        return deletions;
    }
}
