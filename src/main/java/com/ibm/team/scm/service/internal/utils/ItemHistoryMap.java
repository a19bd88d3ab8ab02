package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.util.ISelectionTable;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.VItemHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Maps item id to the version history being built for that item during an operation.
 */
public class ItemHistoryMap extends HashMap<UUID, VItemHistory> {

	private static final long serialVersionUID = -3783619859424260319L;
	
	public ItemHistoryMap() {
		super();
	}

	public ItemHistoryMap(ItemHistoryMap map) {
		super(map);
	}

	public ItemHistoryMap(int size) {
		super(size);
	}

	public ItemHistoryMap(int size, float loadFactor) {
		super(size, loadFactor);
	}

	/**
	 * Create a new map holding an empty VItemHistory for each item
	 * in the given table.
	 *   
	 * @param itemHandleTable
	 * @param useLca
	 */
	public static ItemHistoryMap createItemHistoryMap(Map<UUID, ? extends IVersionableHandle> itemHandleTable, boolean useLca) {
		// A null table is rejected. An empty table gives an empty map.
		if(itemHandleTable == null) {
			throw new IllegalArgumentException();
		}
		
		ItemHistoryMap itemHistoryTable =
			new ItemHistoryMap(itemHandleTable.size(), 0.75f);

		for(Map.Entry<UUID, ? extends IVersionableHandle> entry : itemHandleTable.entrySet()) {
			IVersionableHandle itemHandle = entry.getValue();
			UUID itemId = itemHandle.getItemId();
			VItemHistory suffixHistory = VItemHistory.create(useLca);
			// Keyed by the handle's own item id, not the entry key; handles with the same item id
			// overwrite one another.
			itemHistoryTable.put(itemId, suffixHistory);
		}
		
		return itemHistoryTable;
	}

	/**
	 * Returns the affected ids whose history is ambiguous; ids without a history are left out.
	 */
	public Set<UUID> scanForAmbiguities(Set<UUID> affectedItemIds) {
		Set<UUID> ambiguousItemIds = new HashSet<UUID>();
		for(UUID itemId : affectedItemIds) {
			VItemHistory itemHistory = get(itemId);	

			// Affected items without a history are skipped
			if (itemHistory != null && itemHistory.isAmbiguous()) {
				ambiguousItemIds.add(itemId);
			}
		}
		return ambiguousItemIds;
	}

	/**
	 * Add to each affected item's history the changes of the change set
	 * that touch that item. Changes of an active change set are appended
	 * as active changes, all others are prepended.
	 * 
	 * @param changeSet
	 * @param affectedItemHandleTable
	 * @param rtc
	 * @return the changes that were added to a history
	 * @throws TeamRepositoryException
	 */
	public List<Change> prependChangesForAffectedItems(
			IChangeSet changeSet,
			Map<UUID, ? extends IVersionableHandle> affectedItemHandleTable,
			ScmTransactionContext rtc)  throws TeamRepositoryException {

		List<Change> changes = changeSet.changes();
		List<Change> prependedChanges = new ArrayList<Change>();
		for (Change change : changes) {
			UUID itemId = change.getItem().getItemId();
			if(affectedItemHandleTable.containsKey(itemId)) {
				prependedChanges.add(change);
				// Assumes every affected item already has a history in this map, for example from
				// createItemHistoryMap; otherwise this is null and the next call throws.
				VItemHistory suffixHistory = get(itemId);
				// Active change sets add to the end as in-progress changes. Completed ones go to
				// the front, because change sets are walked from newest to oldest.
				if (changeSet.isActive()) {
					suffixHistory.appendActiveChange(ScmServiceInternal.convertChange(changeSet, change));
				} else {
					suffixHistory.prependChange(ScmServiceInternal.convertChange(changeSet, change));
				}
			}
		}

		return prependedChanges;
	}
	
	/**
	 * For each item, collects the states the operation may end in: always the currently selected
	 * state (null when absent), plus at most one state from the history or the conflict.
	 */
	public EndStateMapping createEndStateMap(
			ISelectionTable currentSelectionTable,
			Map<UUID, Conflict> currentConflicts,
			Map<UUID, Change> activeChangesBeforeOp,
			Log systemErrorLog) {
		
		EndStateMapping result = new EndStateMapping();
		
		for (Entry<UUID, VItemHistory> e : this.entrySet()) {
			UUID itemId = e.getKey();
			VItemHistory itemHistory = e.getValue();
			Set<UUID> endStates = new HashSet<UUID>(3);
			
			if (itemHistory != null) {
				UUID selected = currentSelectionTable.getState(itemId);
				Conflict c = currentConflicts.get(itemId);
				endStates.add(selected);
	
				List<IVState> ends = itemHistory.endStates();
				// With no history end states, only an incidental conflict adds a candidate: its
				// proposed state.
				if (ends.size() == 0) {
					if (c != null && c.isIncidental()) {
						// use the proposed state of the incidental conflict
						UUID proposed = ConflictUtils.getProposedStateForIncidental(c);
						endStates.add(proposed);
					}
				} else if (ends.size() == 1) {
					// single end state in the history
					endStates.add(ends.get(0).getStateUUID());	
				} else if (ends.size() > 1 && c != null) {
					boolean hasSelected = false;
					for (IVState endState : ends) {
						// A null selection stands for an absent item, so it matches an absent end
						// state.
						if (selected == null) {
							if (endState.isAbsent()) {
								hasSelected = true;
								break;
							}
						} else if (selected.equals(endState.getStateUUID())) {
							hasSelected = true;
							break;
						}
					}
					
					// The selected state is not among the end states: add the first
					// end state that differs from the proposed state of the conflict.
					if (!hasSelected) {
						Change chg = activeChangesBeforeOp.get(itemId);
						UUID proposed = ConflictUtils.getProposedState(c, chg, systemErrorLog);
						for (IVState endState : ends) {
							// A null proposed state means absent, so the first non-absent end
							// state is taken. Otherwise the first end state that differs from the
							// proposed state is taken. If none differs, nothing is added.
							if (proposed == null) {
								if (!endState.isAbsent()) {
									endStates.add(endState.getStateUUID());
									break;
								}
							} else if (!proposed.equals(endState.getStateUUID())) {
								endStates.add(endState.getStateUUID());
								break;
							}
						}
					}
				}
				result.put(itemId, endStates);
			}
		}
		return result;
	}
}
