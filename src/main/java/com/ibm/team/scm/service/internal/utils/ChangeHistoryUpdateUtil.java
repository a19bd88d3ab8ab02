package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.operations.ConflictGroupAnalysisOperation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeHistoryUpdateUtil {
    
    protected static void processItemByItem(
	    ScmTransactionContext rtc, IWorkspaceHandle workspace, boolean preflight,
	    Map<UUID, IVersionableHandle> affectedItemHandles,
	    ItemHistoryMap itemHistories,
	    ItemReportStore itemUpdateReportPieces,
	    SelectionTable currentStateSelections,
	    Map<UUID, Conflict> currentConflicts,
	    Map<UUID, Change> activeChangesBeforeOp,
	    Map<UUID, ModifiedStateSelection> modifiedStateSelections,
	    ChangeHistory history,
	    IVersionablePropertyCache stateProperties,
	    IComponent component, Set<UUID> conflictedItemIds, GapUtil.GapInfoCollector collector) throws TeamRepositoryException {
		// Items with ambiguous histories are conflicts in their own right, before the group
		// analysis below adds the ones that may not update.
		Set<UUID>trulyConflicted = itemHistories.scanForAmbiguities(affectedItemHandles.keySet());
		conflictedItemIds.addAll(trulyConflicted);
		// A list of all affected items that _may_ update the current configuration
		Set<UUID> mayUpdateSelectionIds = new HashSet<UUID>(affectedItemHandles.keySet());
		// A list of the items that _may not_ update the current configuration
		Set<UUID> mayNotUpdateSelectionIds = new HashSet<UUID>();
		// Perform conflict analysis of the items to figure out the ones that should and shouldn't update the config
		ConflictGroupAnalysisOperation helper = new ConflictGroupAnalysisOperation(mayUpdateSelectionIds, mayNotUpdateSelectionIds,
			stateProperties,
			itemHistories.createEndStateMap(currentStateSelections, currentConflicts, activeChangesBeforeOp, rtc.getLog()),
			currentStateSelections, component, rtc.getLog());
		helper.run(null);
		Set<UUID> activeConflicts = new HashSet<UUID>(); // Items that
								       // conflict with the
								       // active change and
								       // therefore are
								       // unresolved and
								       // use the active
								       // change for all
								       // conflict states
								       // other than
								       // common ancestor

		conflictedItemIds.addAll(mayNotUpdateSelectionIds);
		// A list of all affected items that will _not_ update the current configuration (TODO: could be added in during the above scan / analysis)
		itemUpdateReportPieces.markAsConflicted(conflictedItemIds);
		
		// Now update each item
		Set<UUID> affectedItemIdsInGroup = affectedItemHandles.keySet();
		Set<UUID> unconflictedItemIdsInGroup = new HashSet<UUID>();
		unconflictedItemIdsInGroup.addAll(affectedItemIdsInGroup);
		// Only items outside every conflict set simply take their history's end state.
		unconflictedItemIdsInGroup.removeAll(conflictedItemIds);
		// incidental conflicts are those that we did _not_ follow the change proposed to the item
		// (presumably because we didn't deliver to it first and the change doesn't extend
		// from the same basis as our current change, or if the change didn't actually occur in the target
		Set<UUID> incidentalConflicts = new HashSet<UUID>();
		// if an item is not in the new list of conflicted items AND it
		// previously did not have the person running 'update' as a contributor,
		// then we can just set it to the change we're updating to
		for (Iterator<UUID> affectedIdIterator = affectedItemIdsInGroup.iterator(); affectedIdIterator.hasNext();) {
			// state we ultimately select
			IVState newCurrent;
			// previously selected state
			IVState oldCurrent;
			// the common ancestor state
			IVState commonAncestor;
			// the state we are proposing running Update should use.
			IVState proposedCurrent;
			IVState merge;

			UUID itemId = (UUID) affectedIdIterator.next();
			VItemHistory itemHistory = itemHistories.get(itemId);
			StateSelection sel = (StateSelection) currentStateSelections.get(itemId);
			VersionableHandle itemHandle = (VersionableHandle)sel.getItem();
			UUID stateId = sel.getState();
			oldCurrent = new UUState(stateId); 
			itemUpdateReportPieces.setOldCurrent(itemId, oldCurrent.getStateUUID());
			if (unconflictedItemIdsInGroup.contains(itemId)) {
			    newCurrent = itemHistory.endState();
			    				    
			    UUID newStateId = newCurrent.getStateUUID();
			    itemUpdateReportPieces.setNewCurrent(itemId, newStateId);
			    // With no conflict, the old selection serves as the common ancestor, and the end
			    // state fills the proposed and merge slots.
			    itemUpdateReportPieces.setCommonAncestor(itemId, oldCurrent.getStateUUID());
			    itemUpdateReportPieces.setProposedCurrent(itemId, newStateId);
			    itemUpdateReportPieces.setMergeState(itemId, newStateId);
			}
			else {
			    // A conflict that comes only from the group analysis, not from the item's own
			    // history, is reported as incidental.
			    if (!trulyConflicted.contains(itemId)) {
				incidentalConflicts.add(itemId);
			    }
			    // A conflicted item keeps its current state unless a branch choice below moves it.
			    newCurrent = oldCurrent;
			    // still need the original selection info...
			    // Hmmn, this isn't quite correct. If we have a conflict on a delete,
			    // or on a new item, or on a property an interim change changed, this might not be right
			    // complex enough a case not to worry about for now.
			    IVState originalSelected, oldProposed, oldRealProposed, oldCommon;
			    Conflict c = (Conflict)currentConflicts.get(itemHandle.getItemId());
			    if (c != null) {
				// we were in conflict, so remember the states of the existing conflict
				// TODO: we'll have to revisit the proposed choice logic elsewhere
				// when we put in support for N-way
				oldProposed = new UUState(c.getProposedContributorStateId());
				UUID oldRealProposedId=ConflictUtils.getProposedState(c, activeChangesBeforeOp.get(itemId), rtc.getLog());
				oldRealProposed = new UUState(oldRealProposedId);
				originalSelected = new UUState(c.getOriginalSelectedContributorStateId());
				oldCommon = new UUState(c.getCommonAncestorStateId());
			    }
			    else {
				oldProposed = null;
				oldRealProposed = null;
				// With no earlier conflict, the original selection is the current state and there
				// are no earlier proposed or common states.
				originalSelected = newCurrent;
				oldCommon = null;
			    }
			    IVChange active = itemHistory.getActiveChange();
			    List<IVState> possibleStates = itemHistory.endStates();
			    // Only one end state means one path; the ancestor falls back to the old selection.
			    if (possibleStates.size() == 1) {
				// one path to resolve, not 2...
				proposedCurrent = itemHistory.endState();
				commonAncestor = itemHistory.commonAncestor(newCurrent, proposedCurrent);
				if (commonAncestor == null) {
				    commonAncestor = oldCurrent;
				}
				if (active != null) {
				    // If the active change did not produce the current state, the item is an
				    // active conflict and the merge stays on the current state.
				    if (!active.afterState().equals(newCurrent)) {
					activeConflicts.add(itemId);
					merge = newCurrent;	
				    }
				    else {
					merge = proposedCurrent;
				    }
				}
				else {
				    merge = proposedCurrent;
				}
				// newCurrent and proposedCurrent were determined from above
			    }
			    else
			    if (possibleStates.size() != 2) {
				// more than two end states: we can't proceed with the update
				// for this item, so report the unsupported N-way fork
				String pathOrNull = ConfigurationUtils.getPathOrNull(rtc.getConfigForChangeHistory(history), itemHandle, rtc);
				IItemInfoData data = IItemInfoData.FACTORY.create(workspace, component, itemHandle, pathOrNull);
				if (pathOrNull != null) {
				    throw NWAY_FORK_UNSUPPORTED.createException(
					    NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.0"), pathOrNull), data); //$NON-NLS-1$
				}
				else {
				    throw NWAY_FORK_UNSUPPORTED.createException(
					    Messages.getString("ChangeHistoryUpdateUtil.5"), data); //$NON-NLS-1$
				}
			    }
			    else {
				// it's a two-way conflict.. figure out which branch we can go down.
				IVState s0 = possibleStates.get(0),
					s1 = possibleStates.get(1);
				// On a two-way fork, the branch we already sit on is kept, and the other branch
				// becomes the proposal.
				if (s0.equals(oldCurrent) ) {
				    // pick s1
				    proposedCurrent = s1;
				    if (active != null) {
					if (!active.afterState().equals(newCurrent) ) {
					    activeConflicts.add(itemId);
					    merge = newCurrent;
					}
					else {
					    merge = proposedCurrent;
					}
				    }
				    else {
					merge = proposedCurrent;
				    }
				}
				else
				if (s1.equals(oldCurrent) ) {
				    // pick s0
				    proposedCurrent = s0;
				    if (active != null) {
					    if (!active.afterState().equals(newCurrent) ) {
						activeConflicts.add(itemId);
						merge = newCurrent;
					    }
					    else {
						merge = proposedCurrent;
					    }
				    }
				    else {
					merge = proposedCurrent;
				    }
				}
				else  {
				    // can we go down the other path?
				    if (s0.equals(oldRealProposed)) {
					if (mayNotUpdateSelectionIds.contains(itemId)) {
					    // report error, can't update to proposed
					    String pathOrNull = ConfigurationUtils.getPathOrNull(rtc.getConfigForChangeHistory(history), itemHandle, rtc);
					    IItemInfoData data = IItemInfoData.FACTORY.create(workspace, component, itemHandle, pathOrNull);
					    if (pathOrNull != null) {
						throw NWAY_FORK_UNSUPPORTED.createException(
							NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.1"), pathOrNull), data); //$NON-NLS-1$
					    }
					    else {
						throw NWAY_FORK_UNSUPPORTED.createException(
							Messages.getString("ChangeHistoryUpdateUtil.5"), data); //$NON-NLS-1$
					    }
					}
					else {
					    newCurrent = s1; // stay on the same as the branch we were on, by choice
					    if (active != null) {
						if (!active.afterState().equals(newCurrent) ) { 
						    activeConflicts.add(itemId);
						    merge = newCurrent;
						    proposedCurrent = s0;
						}
						else {
						    merge = s0;
						    // An earlier recorded proposal takes precedence over the branch state
						    // when the active change did produce the new current state.
						    proposedCurrent = oldProposed != null ? oldProposed: s0;
						}
					    }
					    else {
						merge = s0;
						proposedCurrent = oldProposed != null ? oldProposed: s0;
					    }	
					}
				    }
				    else
					// can we go down the other path?
					if (s1.equals(oldRealProposed)) {
					if (mayNotUpdateSelectionIds.contains(itemId)) {
					    // report error, can't update to proposed
					    String pathOrNull = ConfigurationUtils.getPathOrNull(rtc.getConfigForChangeHistory(history), itemHandle, rtc);
					    IItemInfoData data = IItemInfoData.FACTORY.create(workspace, component, itemHandle, pathOrNull);
					    if (pathOrNull != null) {
						throw NWAY_FORK_UNSUPPORTED.createException(
							NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.2"), pathOrNull), data); //$NON-NLS-1$
					    }
					    else {
						throw NWAY_FORK_UNSUPPORTED.createException(
							Messages.getString("ChangeHistoryUpdateUtil.5"), data); //$NON-NLS-1$
					    }
					}
					else {
					    newCurrent = s0;
					    if (active != null) {
						if (!active.afterState().equals(newCurrent) ) { 
						    activeConflicts.add(itemId);
						    merge = newCurrent;
						    proposedCurrent = s1;
						}
						else {
						    merge = s1;
						    proposedCurrent = oldProposed != null ? oldProposed: s1;
						}
					    }
					    else {
						merge = s1;
						proposedCurrent = oldProposed != null ? oldProposed: s1;
					    }	
					}
				    }
				    else {
					// the combination can't be found as either
					// a combination of previously selected plus proposed
					// or the "other" two states
					// I _think_ this should go through the fail path like the 3 state case
					// but report it differently..
					String pathOrNull = ConfigurationUtils.getPathOrNull(rtc.getConfigForChangeHistory(history), itemHandle, rtc);
					IItemInfoData data = IItemInfoData.FACTORY.create(workspace, component, itemHandle, pathOrNull);
					if (pathOrNull != null) {
					    throw NWAY_FORK_UNSUPPORTED.createException(
						    NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.3"), pathOrNull), data); //$NON-NLS-1$
					}
					else {
					    // This case should not happen... TODO: we need to add more info to the
					    // IItemInfoData to make this error slightly more useful when that happens.
					    throw NWAY_FORK_UNSUPPORTED.createException(
						    Messages.getString("ChangeHistoryUpdateUtil.5"), data); //$NON-NLS-1$
					}
				    }
				}
				// The ancestor is looked up from the history first, then taken from the earlier
				// conflict; in preflight with approximate ancestors it is the earliest predecessor
				// of the proposed state.
				commonAncestor = itemHistory.commonAncestor(newCurrent, proposedCurrent);
				if (commonAncestor == null) {
				    commonAncestor = oldCommon;
				    if (preflight && commonAncestor == null && collector != null) {
					if (collector.isApproximateCommonAncestor()) {
					    boolean isAccept = true;
					    if (isAccept)
						commonAncestor = itemHistory.getEarliestPredecessor(proposedCurrent);
					    else
						commonAncestor = itemHistory.getEarliestPredecessor(newCurrent);
					}
				    }
				    // With no ancestor found at all, the update fails; when no path is known, the
				    // unknown path is logged before the throw.
				    if (commonAncestor == null) {
					ConfigurationHandle config = rtc.getConfigForChangeHistory(history);
					String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
					if (pathOrNull != null) {
					    throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.4"), pathOrNull), itemHandle); //$NON-NLS-1$
					}
					else {
					    TeamRepositoryException tre = IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(Messages.getString("ChangeHistoryUpdateUtil.6"), //$NON-NLS-1$
						    itemHandle);
					    ConfigurationUtils.logUnknownPath(tre, config, itemHandle, rtc);
					    throw tre;
					}
				    }
				}
			    }
			    // We could not pick down the previously selected branch
			    // But, we may have been able to pick down the previously proposed
			    // branch, even though we found a conflict.  Special case
			    // for an incidental conflict.  If the proposed path _is_ the
			    // path we are on, we don't consider it a conflict (we can stay
			    // on the same branch, when we aren't in conflict after all...
			    // One thing to keep in mind here, is that we're not really trying
			    // to find out if we're in conflict.  We know we're in conflict,
			    // because the point of update is to give up a branch for another
			    // choice; we need to figure out which one we can take, if there
			    // is a choice.  If there isn't a choice, the conflicts fail and we
			    // don't proceed at all.
			    // So, in this snippet, we will stay on the percieved conflict choice
			    // only if it means not picking the conflict branch.
			    //
			    UUID selected = newCurrent.getStateUUID();
			    UUID proposed = proposedCurrent.getStateUUID();
			    
			    itemUpdateReportPieces.setNewCurrent(itemId, selected);
			    itemUpdateReportPieces.setOriginalSelected(itemId, originalSelected.getStateUUID());
			    itemUpdateReportPieces.setProposedCurrent(itemId, proposed);
			    // commonAncestor is non-null here: the one-end-state case falls back to oldCurrent
			    // and the two-way case throws when none is found.
			    itemUpdateReportPieces.setCommonAncestor(itemId, commonAncestor.getStateUUID());
			    itemUpdateReportPieces.setMergeState(itemId, merge.getStateUUID());
			}
		    // The configuration changes only when the chosen state differs from the current one; a
		    // null new state id carries no parent or name.
		    if (!newCurrent.equals(oldCurrent)) {
			UUID newStateId = newCurrent.getStateUUID();
			UUID newParent= null;
			String newName= null;
			if (newStateId != null) {	
			    newParent = stateProperties.getParent(newStateId);
			    newName = stateProperties.getName(newStateId);
			}
			ScmServiceInternal.updateConfiguration(modifiedStateSelections, itemHandle, newStateId,
						    newParent, newName,
						    currentStateSelections); 
		    }
		}
		itemUpdateReportPieces.markAsActiveConflicted(activeConflicts);
		itemUpdateReportPieces.markAsIncidentalConflicted(incidentalConflicts);
	}
    
	//TODO: should (can only?) be called when conflicts is only for items who will be touched
	   public static EndStateMapping createEndStateMap(ItemHistoryMap itemHistories,
		   ItemReportStore itemReportPieces,
		    SelectionTable currentStateSelections,
		    Map<UUID, Conflict> existingConflicts) {
		    EndStateMapping result = new EndStateMapping();
		    // everybody in our current configuration has their current position and proposed position
		    for (Map.Entry<UUID, StateSelection> e: currentStateSelections.entrySet()) {
			UUID itemId = e.getKey();
			Set<UUID> endStates = new HashSet<UUID>(2);
			Conflict c = existingConflicts.get(itemId);
			VItemHistory itemHistory = itemHistories.get(itemId);
			// select the position we'll end up on, plus the proposed position of the other branch
			if (itemReportPieces.containsKey(itemId)) {
			    // Items already handled by this update map to their chosen state alone.
			    endStates.add(itemReportPieces.getSelectedCurrent(itemId));
			}
			else
			if (c != null) {
			    endStates.add(c.getSelectedContributorStateId());
			    // An incidental conflict keeps both its selected state and the proposal of the
			    // other branch as end states.
			    if (c.isIncidental()) {
				endStates.add(ConflictUtils.getProposedStateForIncidental(c));
			    }
			}
			else {
			    endStates.add(e.getValue().getState());
			}
			// An item counts as merged only if it was in conflict, was handled here, and its
			// history is unambiguous.
			if (itemHistory != null && c != null && itemReportPieces.containsKey(itemId) && !itemHistory.isAmbiguous())
			{
			    result.setMerged(itemId);
			}
			result.put(itemId, endStates);
		    }
		    // we may also have an incidential conflict, whose originating change is
		    // out of scope for this operation but still is pending
		    for (Conflict c: existingConflicts.values()) {
			UUID itemId = c.getVersionable().getItemId();
			if (c.isIncidental()) {
			    if (!result.containsKey(itemId)) {
				Set<UUID> endStates = new HashSet<UUID>(2);
				endStates.add(c.getSelectedContributorStateId());
				endStates.add(ConflictUtils.getProposedStateForIncidental(c));
				result.put(itemId, endStates);
			    }
			}
		    }
		    return result;
		}

	   public static IExceptionFactory getNWayForkFactory() {
	       return NWAY_FORK_UNSUPPORTED;
	   }
	   /**
	    * This factory accepts only IItemInfoData as exception data.
	    */
	   private static final IExceptionFactory NWAY_FORK_UNSUPPORTED = new IExceptionFactory.AbstractExceptionFactory() {
			@Override
			public TeamRepositoryException createException(String message) {
				return new NWayConflictUnsupportedException(message);
			}

		    @Override
		    protected boolean assertData(Object data) {
				if (data instanceof IItemInfoData) {
					return true;
				}
				return false;
			}
		};
}
