package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;
import com.ibm.team.scm.service.internal.utils.ItemHistoryMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class which captures changes for change sets
 */
public abstract class AbstractChangeSetData {
        
    /**
     * Fetch changesets after this basis
     * 
     * @throws TeamRepositoryException
     */
    protected abstract List<ChangeSetHandle> getChangeSetsAfterBasis() throws TeamRepositoryException;
    
    /**
     * Needed to prepopulate quickly
     * @param changeSetHandles
     */
    protected abstract void ensureCached(List<ChangeSetHandle> changeSetHandles) throws TeamRepositoryException ;
    
    /**
     * Check if changes are active
     */
    protected abstract boolean isActive(ChangeSetHandle cs) throws TeamRepositoryException ;
    
    /**
     * Get changes for a change set
     * 
     * @param changeSetHandle
     * @return changes
     */
    protected abstract Collection<Change> getChanges(ChangeSetHandle changeSetHandle) throws TeamRepositoryException ;
    
    /**
     *  Update state cache with versionables
     */
    protected abstract void updateStateCache(List<IVersionableHandle> states, IVersionablePropertyCache cache) throws TeamRepositoryException ;
    
    /**
     *  Populate history with change set range.
     * 
     * @param changeSetHandles
     * @param itemHistories [ in / out / ! null ]
     * @param cache [ in / out / ! null ]
     * @param affectedItems [ in / out / ! null ]
     */
    public void populateItemHistory(List<ChangeSetHandle> changeSetHandles, ItemHistoryMap itemHistories, IVersionablePropertyCache cache, Map<UUID, IVersionableHandle> affectedItems) throws TeamRepositoryException {
        // Warms the cache for the whole range before the per change set getChanges calls.
        this.ensureCached(changeSetHandles);
        List<IVersionableHandle> states = new ArrayList<IVersionableHandle>();
		for (ChangeSetHandle csh : changeSetHandles) {
			Collection<Change> changes = getChanges(csh);
			for (Change change : changes) {
				// Histories are keyed by item id, so changes to one item from several change sets
				// append to one history in change set order.
				VItemHistory itemHistory = itemHistories.get(change.getItem().getItemId());
				if (itemHistory == null) {
					itemHistory = com.ibm.team.scm.service.internal.history.VItemHistory.create();
					itemHistories.put(change.getItem().getItemId(), itemHistory);
				}
				IVChange vChange = ScmServiceInternal.convertChange(null, change);
				itemHistory.appendChange(vChange);
				// A later change to the same item replaces the handle stored for that item id.
				affectedItems.put(change.getItem().getItemId(), change.getItem());
				// Before, after and merge states are gathered so the cache is updated with one
				// call at the end, not once per change.
				if (change.beforeState() != null) {
					states.add(change.beforeState());
				}
				if (change.afterState() != null) {
					states.add(change.afterState());
				}
				if (change.mergeStates() != null) {
					for (Object o1: change.mergeStates()) {
						// Only IVersionableHandle entries in the merge states are kept; other
						// objects are ignored.
						if (o1 instanceof IVersionableHandle) {
							IVersionableHandle state = (IVersionableHandle)o1;
							states.add(state);
						}
					}
				}
			}
		}
		this.updateStateCache(states, cache);
    }
 
    /**
     * Fetch affected items for a range of change sets
     * 
     * @param changeSetHandles
     * @return Set<UUID> affectedItems
     * @throws TeamRepositoryException 
     */
    public Set<UUID> getAffectedItemIds(List<ChangeSetHandle> changeSetHandles) throws TeamRepositoryException {        
        // Only item ids are collected, so an item changed in several change sets appears once.
        this.ensureCached(changeSetHandles);
        Set<UUID> result = new HashSet<UUID>();
        for (ChangeSetHandle csh : changeSetHandles) {
            Collection<Change> changes = getChanges(csh);
            for (Change change : changes) {
        		result.add(change.getItem().getItemId());     
            }
        }           
        return result;
    }
    
}
