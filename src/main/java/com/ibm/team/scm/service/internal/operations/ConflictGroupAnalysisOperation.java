package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.util.ISelectionTable;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Computes which items must be treated as conflicted. Starting from the given conflicted set, it
 * keeps moving items from the unconflicted set into the conflicted set until no more change. It
 * returns the conflicted set it was given, filled in place.
 */
public class ConflictGroupAnalysisOperation extends ScmServiceOperation {

    private final Set<UUID> unconflictedItemIds;
    private final Set<UUID> conflictedItemIds;
    private Map<UUID, UUID> selectedStateSelections;
    private Map<UUID, UUID> proposedStateSelections;
    private ParentTracker selectedTracker;
    private ParentTracker proposedTracker;

    private static final UUID DELETED = UUID.valueOf("_Et0bEEzJEdy8SsPzIvldiw");

    /**
     * Maps a missing state (null) to the DELETED marker, so both maps always hold a non-null value
     * for every fetched item.
     */
    private UUID getState(UUID state) {
        return state == null ? DELETED : state;
    }

    public ConflictGroupAnalysisOperation(Set<UUID> unaffectedItemIds, Set<UUID> affectedItemIds, IVersionablePropertyCache stateMap,
            Map<UUID, Set<UUID>> endStates, ISelectionTable currentStateSelections,
            IComponent component, Log log) {
        // Both sets are kept and changed in place, not copied; the caller sees items move from one
        // to the other.
        this.unconflictedItemIds = unaffectedItemIds;
        this.conflictedItemIds = affectedItemIds;
        this.component = component;
        this.log = log;

        {
            // The two sets must not overlap, or an item could be both kept and reverted at once.
            Set<UUID> keys = new HashSet<UUID>(conflictedItemIds);
            keys.retainAll(unaffectedItemIds);
            
            if (keys.isEmpty() == false)
                throw new IllegalArgumentException("An item that's both conflicted and not conflicted is not allowed");
            
            keys = null;
        }

        {
            // check that we are properly prepared, that all of the operations we need to run
            // have state selections bounding them (parents, children and items)
            Set<UUID> primaryItemIds = currentStateSelections.getItemIds(14);
            // Every unconflicted item needs parent, children and item selections fetched, because
            // the checks below look at its parent and its siblings.
            if (primaryItemIds.containsAll(unaffectedItemIds) == false)
                throw new IllegalArgumentException("Not enough state selections fetched to run this operation, all affected items should have parents, children and items fetched.");
            
            // items with item & children state selections
            Set<UUID> secondaryItemIds = currentStateSelections.getItemIds(6);
            
            selectedStateSelections = new HashMap<UUID, UUID>(currentStateSelections.size());
            proposedStateSelections = new HashMap<UUID, UUID>(currentStateSelections.size());
            
            for (UUID itemId : currentStateSelections.getItemIds()) {
                UUID selectedState = getState(currentStateSelections.getState(itemId));
                selectedStateSelections.put(itemId, selectedState);
                
                Set<UUID> ends = endStates.get(itemId);
                boolean skipPossibleVerification = false;
                // Conflicted items, and items with no end states, keep their selected state as the
                // proposed state.
                if (ends == null || ends.size() == 0 || isConflicted(itemId)) {
                    // situation where there are no endStates, but the item is
                    // still in the fetch set
                    proposedStateSelections.put(itemId, selectedState);
                    skipPossibleVerification = true;
                } else if (ends.size() == 1) {
                    UUID end = getState(ends.iterator().next());
                    proposedStateSelections.put(itemId, end);
                }
                // With two ends, the loop picks the end that differs from the selected state. If
                // both ends equal it, the proposed state is never set here.
                if (skipPossibleVerification == false) {
                    for (UUID si : ends) {
                        si = getState(si);
                        if (si.equals(selectedState) == false) {
                            proposedStateSelections.put(itemId, si);
                            break;
                        }
                    }
                }
                
                // if there are multiple end states, one of them has to be the selected state
                if (ends != null) {
                    // At most a two-way fork is accepted, and one branch must be the current
                    // selection, so the other branch is the proposal.
                    if (ends.size() > 2) {
                        // we really don't expect this, there should be a simple 2-way fork
                        throw new IllegalArgumentException("There is a " + ends.size() + "-way fork.");
                    } else if (ends.size() > 1) {
                        boolean found = false;
                        for (UUID end : ends) {
                            // a missing end is taken as the deleted state
                            end = getState(end);
                            if (end.equals(selectedState)) {
                                found = true;
                                break;
                            }
                        }
                        if (found == false) {
                            throw new IllegalArgumentException("None of the ends are selected, this is impossible");
                        }
                    }
                }
            }
            
            {
                // first we make a tracker of the selected
                selectedTracker = new ParentTracker(currentStateSelections.size(), log);
                for (UUID itemId : selectedStateSelections.keySet()) {
                    UUID stateId = selectedStateSelections.get(itemId);
                    // Identity compare is enough because getState always returns the same DELETED
                    // instance. Deleted items are left out of the selected tree.
                    if (stateId != DELETED) {
                        selectedTracker.updateParentsAndNames(itemId, currentStateSelections.getParentId(itemId), currentStateSelections.getName(itemId));
                    }
                }
            }
            
            // okay now we make a tracker of the same size, but instead of starting
            // form scratch we simply clone the selected tracker. then we override
            // all of the states we have new information about
            proposedTracker = new ParentTracker(selectedTracker, log);
            for (UUID itemId : endStates.keySet()) {
                UUID proposedStateId = proposedStateSelections.get(itemId);
                UUID selectedStateId = selectedStateSelections.get(itemId);
                // Deleted items are detached in the proposed tree (null parent, empty name) so
                // they hold no name slot.
                if (proposedStateId == DELETED) {
                    proposedTracker.updateParentsAndNames(itemId, null, "");
                } else if (proposedStateId.equals(selectedStateId) == false) {
                    // we need to verify some conditions about the new data
                    if (stateMap.containsState(proposedStateId) == false) {
                        throw new IllegalArgumentException("Incomplete state map - could not find state = " + proposedStateId);
                    }
                    UUID newParentId = stateMap.getParent(proposedStateId);
                    UUID selectedParent = selectedTracker.getParent(itemId);
                    // The second clause covers an item with no selected parent that gains a
                    // parent. The first clause also catches a move to a null parent.
                    if (// old item with old parent gets new parent
                        (selectedParent != null && selectedParent.equals(newParentId) == false) ||
                        (selectedParent == null && newParentId != null)
                        ) {
                        // then the new parent needs to show up in the progenitors collection
                        if (secondaryItemIds.contains(newParentId) == false) {
                            throw new IllegalArgumentException("Item which has a new parent should have item & children state selections fetched for it.");
                        }
                    }
                    
                    // it's okay to update our tracker with this new information
                    proposedTracker.updateParentsAndNames(itemId, newParentId, stateMap.getName(proposedStateId));
                }
            }
        }
    }
    @Override
    public Object run(IRepositoryProgressMonitorHandle monitor) {
        operationStart();
        int count;
        int test;
        // Each pass can conflict more items, and that can affect items already checked. So passes
        // repeat until the unconflicted count stops shrinking. The count only goes down, so the
        // loop ends.
        do {
            count = getNumberOfUnconflicted();
            checkForNewResults();
            test = getNumberOfUnconflicted();
        } while (test != count);
        return this.conflictedItemIds;
    }
    private final Set<UUID> itemsWhichLeadToRoot = new HashSet<UUID>();
    private final IComponent component;
    private final Log log;
    
    /**
     * Iterate over all in play items and determine if any have been re-parented into
     * any parents that are deleted, or any of the parents tuples were previously occupied by
     * item (same key-name) which is not conflicted and also move to that location as well.
     */
    private void checkForNewResults() {
        // trying to minimize garbage, coming up with a good capacity
        Set<UUID> inplay = new HashSet<UUID>(selectedTracker.ids().size() + proposedTracker.ids().size());
        
        inplay.addAll(proposedTracker.ids());
        inplay.addAll(selectedTracker.ids());
        
        for (UUID id : inplay) {
            UUID proposedParent = proposedTracker.getParent(id);

            if (proposedParent == null) {
                continue;
            }
            
            // If the item's new parent is being deleted, the parent is the one made conflicted, so
            // the deletion is reverted. If the parent is simply absent in the proposed state, the
            // child is made conflicted instead.
            if (isDeletion(proposedParent)) {
                makeConflicted(proposedParent);
            } else if (proposedStateSelections.get(proposedParent) == DELETED) {
                makeConflicted(id);
            } 
            
            if (hasMoved(id)) {
                String name = proposedTracker.getEntryName(id);
                // see if the entry we moved into-
                // populated by existing items-
                // in the entry is not conflicted
                Map<String, Set<UUID>> proposedParentsCurrentEntries = selectedTracker.getChildEntries(proposedParent);
                Set<UUID> currentChildrenAtName = proposedParentsCurrentEntries.get(name);
                if (currentChildrenAtName != null && currentChildrenAtName.isEmpty() == false) {
                    // items already at this name have to move away and not be conflicted
                    for (UUID kid : currentChildrenAtName) {
                        // Any item already at the target name that stays put, or that is
                        // conflicted and so will stay put, blocks the move.
                        if (hasMoved(kid) == false) {
                            makeConflicted(id);
                        } else if (isConflicted(kid)) {
                            makeConflicted(id);
                        }
                    }
                }
                // also check who else is moved to this name
                Map<String, Set<UUID>> proposedParentsProposedEntries = proposedTracker.getChildEntries(proposedParent);
                Set<UUID> proposedChildrenAtName = proposedParentsProposedEntries.get(name);
                // If two or more items move to the same name, the move fails unless every other
                // claimant is already conflicted.
                if (proposedChildrenAtName != null && proposedChildrenAtName.size() > 1) {
                    // now, we have to clone the collection as if it gets confliced it will get modifed out from under the iterator
                    for (UUID kid : new HashSet<UUID>(proposedChildrenAtName)) {
                        if (kid.equals(id) == false && isConflicted(kid) == false) {
                            makeConflicted(id);
                        }
                    }
                }
            }

            if (isAddition(id)) {
                // An added item under an added parent fails when that parent's addition fails.
                if (isAddition(proposedParent)) {
                    if (isConflicted(proposedParent)) {
                        makeConflicted(id);
                    }
                }
            }
            
            if (isConflicted(id) == false) {
                if (hasMoved(id)) {
                    // okay let's recursively follow the parents from the proposed endstate
                    // and quickly determine if we wondered into an infinite loop
                    if (proposedTracker.cycleCheck(id, this.component, itemsWhichLeadToRoot)) {
                        // a cycle was found, so the moved item becomes conflicted
                        makeConflicted(id);
                    }
                }
            }
        }
    }

    /**
     * @param itemId
     * @return true if the proposed selected end state is deleted and the current selected state is not deleted
     */
    private boolean isDeletion(UUID itemId) {
        UUID selected = selectedStateSelections.get(itemId);
        UUID proposed = proposedStateSelections.get(itemId);
        // An item that is already deleted is never a deletion, even if its proposed state is also
        // DELETED.
        if (selected == DELETED) {
            return false;
        }
        
        return (proposed == DELETED);
    }
    
    /**
     * @param itemId
     * @return true if the proposed state has been added, and the current state is marked as deleted
     */
    private boolean isAddition(UUID itemId) {
        UUID selected = selectedStateSelections.get(itemId);
        UUID proposed = proposedStateSelections.get(itemId);
        if (selected == DELETED) {
            return (proposed != DELETED);
        }
        return false;
    }
    
    /**
     * An item is moved if its name or parent changes. If it
     * has the same state now as the selected state, then it is not moved.
     * 
     * An added item with a parent is recognized as moved.
     */
    private boolean hasMoved(UUID itemId) {
        // quick short cut for stuff that hasn't changed
        if (hasChanged(itemId) == false) {
            return false;
        } 
        
        UUID oldParent = selectedTracker.getParent(itemId);
        UUID newParent = proposedTracker.getParent(itemId);
        // With no old parent, an item counts as moved only if it gains a parent, as an added item
        // does.
        if (oldParent == null) {
            if (newParent != null) {
                return true;
            }
            // both old and new parents are null
            return false;
        }
        if (oldParent.equals(newParent) == false) {
            return true;
        }
        // Same parent, so only a rename counts as a move.
        String oldName = selectedTracker.getEntryName(itemId);
        String newName = proposedTracker.getEntryName(itemId);
        return (oldName.equals(newName) == false);
    }

    /**
     * returns true if there is a different state chosen in the proposed, versus the selected
     * 
     * added items are determined as having changed
     */
    private boolean hasChanged(UUID itemId) {
        UUID selected = selectedStateSelections.get(itemId);
        UUID proposed = proposedStateSelections.get(itemId);
        if (selected == DELETED) {
            if (proposed == DELETED) {
                return false; // didn't exist before and doesn't exist now
            } else {
                return true; // it didn't exist before and it does exist now
            }
        }
        // This relies on the selected state being non-null, which the constructor guarantees for
        // every fetched item.
        return (selected.equals(proposed) == false);
    }
    
    /**
     * @return how many items are currently not conflicted
     */
    private int getNumberOfUnconflicted() {
        return this.unconflictedItemIds.size();
    }
    
    private boolean isConflicted(UUID itemId) {
        return this.conflictedItemIds.contains(itemId);
    }
    
    /**
     * never throw an exception if given a bogus id
     * @param itemId
     */
    private void makeConflicted(UUID itemId) {
        // Ids that are not in the unconflicted set (unknown, or already conflicted) are ignored,
        // so repeat calls do nothing.
        if (this.unconflictedItemIds.remove(itemId)) {
            this.conflictedItemIds.add(itemId);

            // a conflicted item keeps its selected state
            proposedStateSelections.put(itemId, selectedStateSelections.get(itemId));
            
            // and stays at its selected parent and name
            proposedTracker.updateParentsAndNames(itemId, selectedTracker.getParent(itemId), selectedTracker.getEntryName(itemId));
            
            // the items known to lead to the root may have changed
            itemsWhichLeadToRoot.clear();
        }
    }
}
