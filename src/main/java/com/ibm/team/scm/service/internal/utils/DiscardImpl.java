/*
 * Discards a list of change sets from one component of a workspace and rebuilds what remains. The
 * public entry walks the component's history graph node by node from its current head and removes
 * each discarded change set from the lookup table as it is met. Meanwhile it builds two histories
 * for every affected item, one without the discarded changes and one with all of them, until each
 * item's 'before-state' is resolved from history or from the configuration at the next baseline.
 * Unless in preflight, it then re-chains the retained change sets onto the first node below the
 * discarded ones and may move the basis. Finally it computes new state selections, rejects forks,
 * fills the update report and, when not in preflight, writes conflicts and finalized selections.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.DiscardInitialBaselineException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.DiscardOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.BaselineWrapper;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry.OperationKind;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.operations.FinalizeStateSelectionsOperation;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Holder of static methods only; the unchecked suppression covers the raw Iterator, List, Set and
 * Map.Entry uses in the helpers.
 */
@SuppressWarnings("unchecked")
public class DiscardImpl {

	/**
	 * The history walk must run before any write, because it decides the new head node and throws
	 * on unknown change sets, gaps or forks. In preflight the same analysis and update report are
	 * produced, but the component entry, conflicts and configuration are left untouched. The
	 * component is taken from the first change set, so an empty list fails on get(0).
	 */
	public static void internalDiscardComponentChangeSets(IWorkspaceHandle workspace, boolean preflight,
			List<ChangeSet> changeSets, UpdateReport updateReport, OperationKind operationKind,
			ScmTransactionContext txContext) throws TeamRepositoryException, InternalRepositoryException {
		ComponentHandle component = (ComponentHandle) changeSets.get(0).getComponent();
		ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, txContext);
		// The component of the first change set must be present in the workspace, otherwise there
		// is no history to discard from.
		if (ce == null)
			throw ChangeSetUtils.NOT_IN_HISTORY_FACTORY.createException(Messages.getString("DiscardImpl.0"), changeSets.get(0)); //$NON-NLS-1$

		txContext.addChangeHistoryTimeDependency(ce);
		ConfigurationHandle configHandle = txContext.getConfigForComponentEntry(ce);

		// Keyed by change set item ID; entries are removed as the walk meets them, so an entry
		// left when the history ends means that change set is not in this component's history.
		Map<UUID, ChangeSet> changeSetsToDiscard = ConfigUtil.tableForItems(changeSets);
		IChangeSetHandle currentChangeSet = ce.getCurrentChangeSet();
		// Evaluated before the walk empties the table, so it still reflects the caller's full
		// list.
		boolean currentChangeSetIsDiscarded = currentChangeSet != null && changeSetsToDiscard.containsKey(currentChangeSet.getItemId());
		Map<UUID, IVersionableHandle> affectedItemHandles = ConfigUtil.affectedItemsMap(changeSetsToDiscard.values());
		Map<UUID, Conflict> existingConflicts = ConflictUtils.createConflictMap(ce);
		// itemHistories drops the discarded changes while unchangedItemHistories keeps all of
		// them; comparing their start states shows which start states the discard introduces.
		ItemHistoryMap itemHistories = new ItemHistoryMap();
		ItemHistoryMap unchangedItemHistories = new ItemHistoryMap();
		// Both history maps are created with the same LCA setting so their start and end states
		// can be compared.
		boolean useLca = txContext.service(IInternalScmService.class).isLcaEnabled();
		for (Map.Entry<UUID, IVersionableHandle> entry : affectedItemHandles.entrySet()) {
			UUID itemId = entry.getKey();
			VItemHistory suffix = VItemHistory.create(useLca);
			itemHistories.put(itemId, suffix);
			unchangedItemHistories.put(itemId, VItemHistory.create(useLca));
		}

		Baseline basis = txContext.fetchLatest(ce.getBasis());
		// nextBaseline and nextBaselineNode are looked up only once all discarded change sets have
		// been met, and stay fixed afterwards.
		BaselineHandle nextBaseline = null;
		String nextBaselineNode = null;
		boolean reachedBasis = false;
		boolean reachedNextBaseline = false;
		Map<UUID, Change> activeChanges = new HashMap<UUID, Change>();

		/* Set of affected item IDs which do not yet have a resolved 'before-state'. */
		Map<UUID, IVersionableHandle> looseBeginnings = new HashMap<UUID, IVersionableHandle>(affectedItemHandles);

		// Stays null until the next baseline node is reached; then it holds the items to look up
		// in that node's configuration.
		Set<UUID> resolveInNextConfiguration = null;

		Merger.ScmIterator<HistoryGraphNode> iterator = txContext.getHistoryGraphNodeIterator(ce
				.getHistoryGraphNode());
		HistoryGraphNode startNode = null;
		List<ChangeSet> retainedChangeSets = new ArrayList<ChangeSet>();
		try {
			while (iterator.hasNext(2048)) {
				HistoryGraphNode node = iterator.next(2048);
				ChangeSet changeSet = txContext.fetchLatest(node.getChangeSetHandle());
				// Example with head C3, then C2 (discarded), then C1: C3 is retained while the
				// table is not yet empty and goes to retainedChangeSets; C2 empties the table at
				// the end of its iteration; C1 is then the first retained node and becomes
				// startNode.
				boolean needsToBeRetained = !changeSetsToDiscard.containsKey(node.getChangeSetId());
				if (needsToBeRetained) {
					if (changeSetsToDiscard.isEmpty())
						startNode = startNode == null ? node : startNode;
					else
						retainedChangeSets.add(changeSet);
				}
				// The first baseline reachable from the node where the table became empty bounds
				// how far back items must be traced; the baseline iterator is closed even if the
				// lookup throws.
				if (nextBaseline == null && changeSetsToDiscard.isEmpty()) {
					Merger.ScmIterator<BaselineWrapper> baselineIterator = txContext.getScmMediator()
							.getBaselineIterator(node.getHashIdentifier());
					try {
						if (baselineIterator.hasNext(2048)) {
							BaselineWrapper wrapper = baselineIterator.next(1);
							nextBaseline = wrapper.getHandle();
							nextBaselineNode = wrapper.getNodeHash();
						}
					} finally {
						baselineIterator.close();
					}
				}
				// Records whether the walk passed the node of the entry's current basis, which
				// decides below whether the basis must be replaced.
				if (!reachedBasis && node.getHashIdentifier().equals(basis.getHistoryGraphNode())) {
					reachedBasis = true;
				}
				if (!reachedNextBaseline && nextBaselineNode != null && node.getHashIdentifier().equals(nextBaselineNode)) {
					reachedNextBaseline = true;
				}
				if (reachedNextBaseline) {
					// Computed lazily the first time the baseline node is reached; on later nodes
					// the set returned by processItemsFromGraphNode is used instead.
					if (resolveInNextConfiguration == null)
						resolveInNextConfiguration = collectItemsToResolve(itemHistories, unchangedItemHistories,
								looseBeginnings);
					if (!resolveInNextConfiguration.isEmpty())
						resolveItemsInConfiguration(txContext, ce, affectedItemHandles, existingConflicts,
								itemHistories, unchangedItemHistories, looseBeginnings, resolveInNextConfiguration,
								node);
					if (looseBeginnings.isEmpty()) {
						// If every item is resolved before a start node was recorded, the next
						// node in the history is taken as the start node.
						if (startNode == null && iterator.hasNext(2048))
							startNode = iterator.next(2048);
						break;
					}
				}
				// Called before the table entry is removed below, so the helper still sees this
				// node's change set as discarded.
				resolveInNextConfiguration = processItemsFromGraphNode(ce, node, changeSetsToDiscard,
						affectedItemHandles, existingConflicts, itemHistories, unchangedItemHistories, activeChanges,
						looseBeginnings, resolveInNextConfiguration, reachedNextBaseline, txContext);

				// Both conditions are needed to stop early: all discarded change sets found and
				// every affected item has a resolved 'before-state'.
				if (changeSetsToDiscard.isEmpty() && looseBeginnings.isEmpty()) {
					if (startNode == null && iterator.hasNext(2048))
						startNode = iterator.next(2048);
					break;
				}
				if (!needsToBeRetained)
					changeSetsToDiscard.keySet().remove(node.getChangeSetId());
				// End of history: unfound discarded change sets win over gaps. throwGapException
				// only throws when some item has a real gap; otherwise it empties looseBeginnings
				// and the loop ends normally.
				if (!iterator.hasNext(1)) {
					if (!changeSetsToDiscard.isEmpty()) {
						throw ChangeSetUtils.NOT_IN_HISTORY_FACTORY.createException(Messages
								.getString("DiscardImpl.2"), changeSetsToDiscard.values().iterator().next()); //$NON-NLS-1$
					} else {
						throwGapException(ce, changeSets, affectedItemHandles, itemHistories, looseBeginnings);
					}
				}
			}
		} finally {
			iterator.close();
		}
		// No node below the discarded change sets means the discard would remove the initial
		// baseline of the component.
		if (startNode == null) {
			throw new DiscardInitialBaselineException(Messages.getString("DiscardImpl.1")); //$NON-NLS-1$
		}
		if (!preflight) {
			ce = txContext.getWorkingCopy(ce, operationKind);
			if (currentChangeSetIsDiscarded)
				ce.setCurrentChangeSet(null);
			// retainedChangeSets is in head-first order, so walking it backwards re-chains the
			// oldest retained change set first; with [C3, C2] the node for C2 is created on
			// startNode and C3 on top of that.
			for (int i = retainedChangeSets.size(); i != 0;) {
				ChangeSet changeSet = retainedChangeSets.get(--i);
				startNode = txContext.createGraphNode(changeSet, startNode);
			}
			// The new head and the change history handle both come from the final rebuilt node.
			ce.setHistoryGraphNode(startNode.getHashIdentifier());
			ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
			chh.setItemId(startNode.getId());
			ce.setChangehistory(chh);
			// The basis moves only when the walk passed the current basis and the next baseline
			// sits on a different node than that basis.
			if (reachedBasis && nextBaseline != null && !nextBaselineNode.equals(basis.getHistoryGraphNode())) {
				nextBaseline = getNextBaseline(workspace, component, nextBaseline, nextBaselineNode, txContext);
				ce.setLastOperation(OperationKind.DISCARD_BASIS.ordinal());
				WorkspaceUtils.replaceComponentBasis(ce, nextBaseline, false, txContext, OperationKind.DISCARD_BASIS);
			}
		}

		// Fetch the state -> parent map
		IVersionablePropertyCache stateMap = StateUtils
				.createVersionableMapping((int) (itemHistories.size() / .75));
		// Fills stateMap with the properties, including parents, of every non-absent end state of
		// the affected items.
		buildNewStateAndChildMaps(txContext, affectedItemHandles, itemHistories, stateMap);

		// retrieve state selections for all of the items
		SelectionTable currentStateSelections = new SelectionTable();
		txContext.retrieveStateSelections(configHandle, affectedItemHandles.values(), currentStateSelections,
				14);

		// Retrieve state selections for all of the parent folders
		Map<UUID, IVersionableHandle> toFetch = new HashMap<UUID, IVersionableHandle>(stateMap.size());
		// Parents of the new end states are collected so their selections are available when the
		// items are placed under them.
		for (UUID stateId : stateMap.stateIds()) {
			UUID parent = stateMap.getParent(stateId);
			if (parent != null)
				toFetch.put(parent, (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(parent, null));
		}
		if (!toFetch.isEmpty()) {
			txContext.retrieveStateSelections(configHandle, toFetch.values(), currentStateSelections,
					6);
		}
		// Now process the lists of changes in each
		// item to produce a final list for each effected item
		ItemReportStore itemReportPieces = new ItemReportStore(component, affectedItemHandles);
		Component fullComponent = txContext.fetchLatest(component);

		Map<UUID, ModifiedStateSelection> modifiedStateSelections = new HashMap<UUID, ModifiedStateSelection>();
		Set<UUID> groupConflictedItemIds = new HashSet<UUID>();
		// Merges the item histories with current selections into the report pieces, modified
		// selections and the set of items that end up in group conflicts.
		HistoryGraphUtil.processItemByItem(txContext, preflight, workspace, affectedItemHandles, itemHistories,
				itemReportPieces, currentStateSelections, existingConflicts, activeChanges,
				modifiedStateSelections, configHandle, stateMap, fullComponent, groupConflictedItemIds, null);

		// Incidental conflict resolution is analysed only when the component already had
		// conflicts.
		List<IVersionableHandle> resolutions = existingConflicts.isEmpty() ? Collections.EMPTY_LIST
				: ConflictUtils.analyzeIncidentalConflictsForResolution(txContext, configHandle, existingConflicts,
						HistoryGraphUtil.createEndStateMap(itemHistories, itemReportPieces, currentStateSelections,
								existingConflicts), stateMap, currentStateSelections, groupConflictedItemIds,
						fullComponent, modifiedStateSelections, itemReportPieces);
		// Items that already had a conflict may stay conflicted; any other group-conflicted item
		// is an N-way fork, reported for the first one found, with its path when one is known.
		Set<UUID> existingItems = new HashSet<UUID>(existingConflicts.keySet());
		groupConflictedItemIds.removeAll(existingItems);
		if (!groupConflictedItemIds.isEmpty()) {
			UUID itemId = groupConflictedItemIds.iterator().next();
			IVersionableHandle item = affectedItemHandles.get(itemId);
			String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, item, txContext);
			IItemInfoData data = IItemInfoData.FACTORY.create(ce.getWorkspace(), ce.getComponent(), item, pathOrNull);
			if (pathOrNull != null)
				throw HistoryGraphUtil.getNWayForkFactory().createException(
						NLS.bind(Messages.getString("DiscardImpl.3"), pathOrNull), data); //$NON-NLS-1$
			else
				throw HistoryGraphUtil.getNWayForkFactory().createException(Messages.getString("DiscardImpl.5"), data); //$NON-NLS-1$
		}
		// The report is filled in preflight as well, so callers can see the outcome before
		// committing.
		itemReportPieces.addToUpdateReport(updateReport);
		ScmServiceInternal.internalUpdateConfigurationStateSummaries(updateReport, ce, preflight, operationKind,
				txContext);
		if (preflight) {
			return;
		}
		// Only reached outside preflight: conflicts are rewritten first, then the modified
		// selections are finalized and registered as configuration changes.
		ConflictUtils.updateConflicts(ce, itemReportPieces, resolutions, txContext, OperationKind.DISCARD);
		FinalizeStateSelectionsOperation op = new FinalizeStateSelectionsOperation(fullComponent,
				modifiedStateSelections, configHandle, currentStateSelections, workspace, txContext);
		IFinalizedStateSelections finalizedSelections = op.run(null);
		txContext.addConfigurationChanges(configHandle, finalizedSelections);
	}

	/**
	 * Returns a newer basis when the history above nextBaselineNode records one. It reads up to
	 * 100 node hashes in walk order starting at nextBaselineNode, fetches their historic baseline
	 * operations except REMOVE_COMPONENT, and inspects the first hash that has entries. The basis
	 * ID of that set's last entry replaces nextBaseline when it is non-null and differs; otherwise
	 * nextBaseline is returned unchanged.
	 */
	private static BaselineHandle getNextBaseline(IWorkspaceHandle workspace, IComponentHandle component,
			BaselineHandle nextBaseline, String nextBaselineNode, ScmTransactionContext txContext) throws TeamRepositoryException {
		Merger.ScmIterator<HistoryGraphNode> graphNodeIterator = txContext.getScmMediator().getHistoryGraphNodeIterator(nextBaselineNode);
		try {
			List<String> hashes = new ArrayList<String>();
			// The 100-hash cap bounds the size of the historic entry query.
			while (graphNodeIterator.hasNext(100) && hashes.size() < 100) {
				HistoryGraphNode next = graphNodeIterator.next(100);
				hashes.add(next.getHashIdentifier());
			}
	
			WorkspaceComponentPair pair = ScmDtoFactory.eINSTANCE.createWorkspaceComponentPair();
			pair.setWorkspace(workspace);
			pair.setComponent(component);
			// The list is copied so removing REMOVE_COMPONENT changes only this local list.
			List<OperationKind> operations = new ArrayList<OperationKind>(HistoricEntry.getBaselineOperations());
			operations.remove(OperationKind.REMOVE_COMPONENT);
			Map<String, SortedSet<HistoricEntry>> historicEntries = txContext.getScmMediator().fetchHistoricEntries(hashes, pair, operations);
			// Every path that finds a non-empty entry set breaks, so only the first hash with
			// entries can change the result.
			for (String hash : hashes) {
				SortedSet<HistoricEntry> set = historicEntries.get(hash);
				if (set == null || set.isEmpty())
					continue;
				UUID id = set.last().getBasisId();
				if (id == null || id.equals(nextBaseline.getItemId()))
					break;
				nextBaseline = ScmFactory.eINSTANCE.createBaselineHandle();
				nextBaseline.setItemId(id);
				break;
			}
		} finally {
			graphNodeIterator.close();
		}
		return nextBaseline;
	}

	/**
	 * Adds the changes of the change set in the given history graph node to
	 * the item histories of the affected items that do not yet have a
	 * resolved 'before-state', and checks the updated items for forks. Once
	 * the next baseline has been reached, the items whose 'before-state' can
	 * be resolved in the next configuration are collected.
	 * 
	 * @param ce
	 *            the component entry
	 * @param graphNode
	 *            - the history node for this iteration.
	 * @param changeSetsToDiscard
	 *            <UUID ->ChangeSet>, the change sets to discard.
	 * @param affectedItemHandles
	 *            <UUID -> IVerionableHandle, All items affected by the
	 *            change sets to discard.
	 * @param existingConflicts
	 *            <UUID -> Conflict> set of items with pre-existing conflicts in
	 *            this component.
	 * @param itemHistories
	 *            <UUID -> VItemHistory> For each affected item, the history
	 *            without the changes of the discarded change sets.
	 * @param unchangedItemHistories
	 *            <UUID -> VItemHistory> For each affected item, the history
	 *            including all changes.
	 * @param activeChanges
	 *            <UUID -> Change> changes of the affected items found in
	 *            active change sets.
	 * @param affectedItemsWithLooseBeginnings
	 *            <UUID -> IVersionableHandle> The set of items which do not
	 *            yet have a resolved 'before-state'.
	 * @param resolveInNextConfiguration
	 *            the items to resolve in the next configuration, or
	 *            <code>null</code>
	 * @param reachedBaseline
	 *            whether the next baseline has been reached
	 * @param txContext
	 * 
	 * @return the set of affected item IDs which are modified, but do not yet
	 *         have a resolved 'before-state'.
	 * @throws TeamRepositoryException
	 */
	private static Set<UUID> processItemsFromGraphNode(ComponentEntry ce, HistoryGraphNode graphNode,
			Map<UUID, ChangeSet> changeSetsToDiscard, Map<UUID, IVersionableHandle> affectedItemHandles,
			Map<UUID, Conflict> existingConflicts, ItemHistoryMap itemHistories,
			ItemHistoryMap unchangedItemHistories, Map<UUID, Change> activeChanges,
			Map<UUID, IVersionableHandle> affectedItemsWithLooseBeginnings, Set<UUID> resolveInNextConfiguration,
			boolean reachedBaseline,
            ScmTransactionContext txContext
            ) throws TeamRepositoryException {
		// Re-fetches the change set itself; the caller has already removed nothing yet for this
		// node, so the discard check below still holds.
		ChangeSet changeSet = txContext.fetchLatest(graphNode.getChangeSetHandle());
		Map<UUID, IVersionableHandle> additionalItems = Collections.emptyMap();
		// Only the head node brings in the conflicted items, whose changes are then recorded as
		// active changes.
		if (ce.getHistoryGraphNode().equals(graphNode.getHashIdentifier())) {
			// At the current head of the history, items with existing
			// conflicts are taken into account as well.
			additionalItems = ConflictUtils.getConflictedItems(ce);
		}
		boolean needsToBeRetained = !changeSetsToDiscard.containsKey(changeSet.getItemId());
		Set<UUID> changedAffectedItems = internalComputeItemHistorySuffixesForDiscard(affectedItemsWithLooseBeginnings,
				additionalItems, itemHistories, unchangedItemHistories, changeSet, !needsToBeRetained, activeChanges,
				txContext);
		// Rejects any item whose reduced history now forks, before the resolution bookkeeping
		// below.
		validateNoForks(changedAffectedItems, itemHistories, affectedItemHandles, existingConflicts.keySet(), ce,
				txContext);

		if (reachedBaseline) {
			if (resolveInNextConfiguration == null) {
				resolveInNextConfiguration = new HashSet<UUID>();
			}
			for (Iterator i = changedAffectedItems.iterator(); i.hasNext();) {
				UUID itemId = (UUID) i.next();
				VItemHistory changedSuffix = itemHistories.get(itemId);
				VItemHistory unchangedSuffix = unchangedItemHistories.get(itemId);
				// The new start states are those that exist only once the discarded changes are
				// removed.
				Set oldStartStates = new HashSet(unchangedSuffix.startStates());
				Set newStartStates = new HashSet(changedSuffix.startStates());
				newStartStates.removeAll(oldStartStates);
				// The null state never counts as a new start state
				newStartStates.remove(UUState.NULL_STATE);
				if (newStartStates.isEmpty()) {
					// No new start state was introduced; the item is resolved
					// if its end states are continuous.
					List endStates = changedSuffix.endStates();
					// With two or more end states only the first two are compared; a common
					// ancestor means they are continuous.
					if (endStates.size() == 1
							|| changedSuffix.commonAncestor((IVState) endStates.get(0), (IVState) endStates.get(1)) != null) {
						affectedItemsWithLooseBeginnings.remove(itemId);
					}
					// The item either became resolved or needs no configuration lookup, so it is
					// dropped from the lookup set.
					resolveInNextConfiguration.remove(itemId);
				} else if (newStartStates.size() == 1) {
					// Exactly one new start state was introduced.
					List endStates = changedSuffix.endStates();
					// A single new start state may still be accounted for by the state selected in
					// the next configuration, provided the end states are continuous.
					if (endStates.size() == 1
							|| changedSuffix.commonAncestor((IVState) endStates.get(0), (IVState) endStates.get(1)) != null) {
						// The end states are continuous, so the item can be
						// checked in the next configuration.
						resolveInNextConfiguration.add(itemId);
					} else {
						resolveInNextConfiguration.remove(itemId);
					}
				} else {
					// Two or more new start states cannot be explained by one configuration state,
					// so the item stays loose and is not looked up.
					resolveInNextConfiguration.remove(itemId);
				}

			}
			return resolveInNextConfiguration;
		} else {
			return resolveInNextConfiguration;
		}
	}

	/**
	 * Sorts the remaining loose items into gaps and drains them. An item has a gap when it has
	 * more than one start state, or exactly one that is not absent. Items with no end states get
	 * the null state as their point state, every entry is removed from the loose map, and the
	 * exception is thrown only when at least one gap was found.
	 */
	private static void throwGapException(ComponentEntry ce, List<ChangeSet> changeSets, Map<UUID, IVersionableHandle> affectedItemHandles,
			ItemHistoryMap itemHistories, Map<UUID, IVersionableHandle> affectedItemsWithLooseBeginnings) throws GapException {
		Collection<IVersionableHandle> itemsWithGaps = new ArrayList<IVersionableHandle>();
		for (Iterator iter = affectedItemsWithLooseBeginnings.entrySet().iterator(); iter.hasNext();) {
			Map.Entry pair = (Map.Entry) iter.next();
			UUID itemId = (UUID) pair.getKey();
			VItemHistory suffix = itemHistories.get(itemId);
			List startStates = suffix.startStates();
			if (startStates.size() > 1
					|| (startStates.size() == 1 && !((IVState) startStates.get(0)).isAbsent())) {
				itemsWithGaps.add(affectedItemHandles.get(itemId));
			}
			List endStates = suffix.endStates();
			if (endStates.isEmpty()) {
				suffix.setPointState(UUState.NULL_STATE);
			}
			iter.remove();
		}
		throwGapException(ce.getWorkspace(), changeSets, (ComponentHandle) ce.getComponent(), itemsWithGaps);
	}

	/**
	 * Resolves loose items against the configuration recorded for the given node. When that node
	 * has no configuration it returns without clearing itemsToResolve, so the caller retries at
	 * the next node. An item is resolved when the configuration's state explains all its new start
	 * states and matches a point, before or end state. A mismatch is an N-way fork unless the item
	 * has exactly one end state and an existing conflict, in which case it stays loose.
	 */
	private static void resolveItemsInConfiguration(ScmTransactionContext txContext, ComponentEntry ce, Map<UUID, IVersionableHandle> affectedItemHandles,
			Map<UUID, Conflict> existingConflicts, ItemHistoryMap itemHistories,
			ItemHistoryMap unchangedItemHistories, Map<UUID, IVersionableHandle> affectedItemsWithLooseBeginnings,
			Set<UUID> itemsToResolve, HistoryGraphNode node)
			throws TeamRepositoryException {
		ConfigurationHandle cfg = txContext.getConfigForHistoryGraphNode(node.getHashIdentifier());
		if(cfg == null){
			return;
		}
        ConfigurationHandle ceConfig = txContext.getConfigForComponentEntry(ce);
		ArrayList<IVersionableHandle> itemHandles = new ArrayList<IVersionableHandle>(itemsToResolve.size());
		for (Iterator i = itemsToResolve.iterator(); i.hasNext();) {
			UUID itemId = (UUID) i.next();
			itemHandles.add(affectedItemHandles.get(itemId));
		}
		Map<UUID, StateSelection> selections = txContext.retrieveStateSelections(cfg, itemHandles, null,
				2);
		for (Iterator i = selections.values().iterator(); i.hasNext();) {
			StateSelection sel = (StateSelection) i.next();
			UUID itemId = sel.getItem().getItemId();
			UUID stateId = sel.getState();
			// An item with no selected state in the configuration is treated as the null state.
			IVState state = stateId == null ? UUState.NULL_STATE : new UUState(stateId);
			VItemHistory changedSuffix = itemHistories.get(itemId);
			VItemHistory unchangedSuffix = unchangedItemHistories.get(itemId);
			List endStates = changedSuffix.endStates();
			// Only items with at most two continuous end states are ever added to the lookup set,
			// so anything else breaks the caller's invariant.
			if (!(endStates.isEmpty() || endStates.size() == 1 || (endStates.size() == 2 && changedSuffix
					.commonAncestor((IVState) endStates.get(0), (IVState) endStates.get(1)) != null))) {
				throw new IllegalStateException();
			}
			Set oldStartStates = new HashSet(unchangedSuffix.startStates());

			List startStates = changedSuffix.startStates();
			Set newStartStates = new HashSet(startStates);
			newStartStates.removeAll(oldStartStates);
			newStartStates.remove(UUState.NULL_STATE);
			// The state found in the configuration counts as a legitimate start, so it is excluded
			// along with the null state.
			newStartStates.remove(state);
			if (newStartStates.isEmpty()) {
				// An item with no end states takes the configuration state as its single point
				// state.
				if (endStates.isEmpty()) {
					changedSuffix.setPointState(state);
					affectedItemsWithLooseBeginnings.remove(itemId);
				} else if (changedSuffix.containsBeforeState(state) || endStates.contains(state)) {
					affectedItemsWithLooseBeginnings.remove(itemId);
				} else if (endStates.size() > 1 || !existingConflicts.containsKey(itemId)) {
					IVersionableHandle item = affectedItemHandles.get(itemId);
					String pathOrNull = ConfigurationUtils.getPathOrNull(ceConfig,
							item, txContext);
					IItemInfoData data = IItemInfoData.FACTORY.create(ce.getWorkspace(), ce.getComponent(), item,
							pathOrNull);
					if (pathOrNull != null)
						throw HistoryGraphUtil.getNWayForkFactory().createException(
								NLS.bind(Messages.getString("DiscardImpl.4"), pathOrNull), data); //$NON-NLS-1$
					else {
						// Without a known path the exception carries a generic message and the
						// unknown path is logged before throwing.
						TeamRepositoryException tre = HistoryGraphUtil.getNWayForkFactory().createException(Messages.getString("DiscardImpl.5"), data); //$NON-NLS-1$
						ConfigurationUtils.logUnknownPath(tre, ceConfig, item, txContext);
						throw tre;
					}
				}
			}
		}
		// The set is the caller's resolveInNextConfiguration object, so clearing it makes the
		// caller skip lookups until new items are added.
		itemsToResolve.clear();
	}

	/**
	 * Collects the items without a resolved 'before-state' that can be
	 * resolved in the next configuration. These are the items which introduce
	 * at most one new start state in the changed history and whose end states
	 * are a single state or have a common ancestor.
	 * 
	 * @param itemHistories
	 *            the map containing the item histories without the changes of
	 *            the change sets to be discarded
	 * @param unchangedItemHistories
	 *            the map containing the item histories including all changes
	 * @param affectedItemsWithLooseBeginning
	 *            the items which do not yet have a resolved 'before-state'
	 * @return the set of items that can be resolved in the next configuration.
	 */
	private static HashSet<UUID> collectItemsToResolve(ItemHistoryMap itemHistories,
			ItemHistoryMap unchangedItemHistories, Map<UUID, IVersionableHandle> affectedItemsWithLooseBeginning) {
		// Capacity of size * 4 / 3 keeps the set below the default load factor; for 6 loose items
		// it starts at 8.
		HashSet<UUID> itemsThatCanBeResolvedInNextConfiguration = new HashSet<UUID>(affectedItemsWithLooseBeginning
				.size()
				* 4 / 3);
		for (Iterator i = affectedItemsWithLooseBeginning.keySet().iterator(); i.hasNext();) {
			UUID itemId = (UUID) i.next();
			VItemHistory changedSuffix = itemHistories.get(itemId);
			VItemHistory unchangedSuffix = unchangedItemHistories.get(itemId);
			Set oldStartStates = new HashSet(unchangedSuffix.startStates());
			Set newStartStates = new HashSet(changedSuffix.startStates());
			newStartStates.removeAll(oldStartStates);
			newStartStates.remove(UUState.NULL_STATE);
			// Unlike processItemsFromGraphNode, an item with no end states also qualifies here,
			// because endStates.size() <= 1 covers zero.
			if (newStartStates.size() <= 1) {
				// At most one new start state was introduced.
				List endStates = changedSuffix.endStates();
				if (endStates.size() <= 1
						|| changedSuffix.commonAncestor((IVState) endStates.get(0), (IVState) endStates.get(1)) != null) {
					itemsThatCanBeResolvedInNextConfiguration.add(itemId);
				}
			}
		}
		return itemsThatCanBeResolvedInNextConfiguration;
	}

	/**
	 * Throws only for a non-empty collection; the descriptor records the workspace, component and
	 * requested change sets so the exception describes the whole discard.
	 */
	private static void throwGapException(IWorkspaceHandle workspace, List<ChangeSet> changeSets, ComponentHandle component,
				Collection<IVersionableHandle> itemsWithGaps) throws GapException {
		if (!itemsWithGaps.isEmpty()) {
			DiscardOperationDescriptor operation = ScmDtoFactory.eINSTANCE.createDiscardOperationDescriptor();
			operation.setWorkspace(workspace);
			operation.setComponents(component);
			operation.getChangeSets().addAll(changeSets);
			throw GapUtil.createGapException(itemsWithGaps, component, operation);
		}
	}

	/**
	 * @param itemHandleTable
	 *            the affected items which do not yet have a resolved
	 *            'before-state'
	 * @param additionalItems
	 *            further items whose changes are recorded as active changes
	 * @param itemHistoryTable
	 *            table for all item histories of items that exist in
	 *            <code>itemHandleTable</code>; the history suffix of this
	 *            table item is updated
	 * @param unchangedItemHistoryTable
	 *            table for the item histories including all changes
	 * @param changeSet
	 *            is the change set to be handled
	 * @param toBeDiscarded
	 *            if <code>true</code> then the discarded change will be removed
	 * @param activeChanges
	 *            the changes found in active change sets
	 * @param txContext
	 * @return the set of items that were updated. Items which were affected,
	 *         but did not appear in the change set will not be added to the
	 *         set.
	 * @throws TeamRepositoryException
	 */
	private static Set<UUID> internalComputeItemHistorySuffixesForDiscard(Map<UUID, IVersionableHandle> itemHandleTable,
			Map<UUID, IVersionableHandle> additionalItems, Map<UUID, VItemHistory> itemHistoryTable,
			Map<UUID, VItemHistory> unchangedItemHistoryTable, ChangeSet changeSet,
			boolean toBeDiscarded, Map<UUID, Change> activeChanges, ScmTransactionContext txContext) throws TeamRepositoryException {
		// Nothing to track once no item is loose and there are no conflicted items, so the change
		// set is skipped.
		if (itemHandleTable.isEmpty() && additionalItems.isEmpty())
			return Collections.emptySet();
		// Changes are first added to both histories and then removed from the reduced one when
		// discarded, so unchangedItemHistories always keeps them.
		Set<UUID> result = internalPrependEraToHistorySuffixForDiscard(changeSet, itemHistoryTable,
				unchangedItemHistoryTable, activeChanges, itemHandleTable, additionalItems, txContext);
		if (toBeDiscarded) {
			removeChangeSetChangesFromItemHistories(itemHistoryTable, changeSet);
		}
		return result;
	}

	/**
	 * Builds a state handle for every non-absent end state of each affected item, keyed by state
	 * ID so duplicate states collapse to one fetch, then fetches their properties into stateMap in
	 * one call.
	 */
	private static void buildNewStateAndChildMaps(ScmTransactionContext txContext, Map<UUID, IVersionableHandle> affectedItemHandles,
			Map<UUID, VItemHistory> itemHistories, IVersionablePropertyCache stateMap) throws TeamRepositoryException {
		Map<UUID, IVersionableHandle> toFetchMap = new HashMap<UUID, IVersionableHandle>();
		for (Iterator i = affectedItemHandles.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			UUID itemId = (UUID) e.getKey();
			IVersionableHandle sh = (IVersionableHandle) e.getValue();
			VItemHistory itemHistory = itemHistories.get(itemId);
			if (itemHistory.endStates().size() == 1) {
				UUState endState = (UUState) itemHistory.endState();
				if (!endState.isAbsent()) {
					VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle((VersionableHandle) sh, true);
					stateHandle.setStateId(endState.getStateUUID());
					toFetchMap.put(endState.getStateUUID(), stateHandle);
				}
			} else {
				for (Iterator j = itemHistory.endStates().iterator(); j.hasNext();) {
					UUState endState = (UUState) j.next();
					if (!endState.isAbsent()) {
						VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle((VersionableHandle) sh, true);
						stateHandle.setStateId(endState.getStateUUID());
						toFetchMap.put(endState.getStateUUID(), stateHandle);
					}
				}
			}
		}
		StateUtils.fetchVersionableProperties(toFetchMap.values(), txContext, stateMap);
	}


	/**
	 * Allows at most one end state per item, or two when the item already had a conflict; three or
	 * more end states always raise an N-way fork, with the item's path in the message when it can
	 * be found.
	 */
	private static void validateNoForks(Set<UUID> affectedItemIds, Map<UUID, VItemHistory> itemHistories, Map<UUID, IVersionableHandle> affectedItemHandles,
			Set<UUID> allowedConflicts, ComponentEntry ce, ScmTransactionContext txContext) throws TeamRepositoryException {
		for (Iterator iter = affectedItemIds.iterator(); iter.hasNext();) {
			UUID itemId = (UUID) iter.next();
			VItemHistory itemHistory = itemHistories.get(itemId);
			List endStates = itemHistory.endStates();
			if (endStates.size() <= 2 && (endStates.size() != 2 || allowedConflicts.contains(itemId))) {
				continue;
			}
			IVersionableHandle item = affectedItemHandles.get(itemId);
			// The configuration is looked up only when an exception is about to be built, so valid
			// items cost no extra lookup.
			ConfigurationHandle configHandle = txContext.getConfigForComponentEntry(ce);
			String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, item,
					txContext);
			IItemInfoData data = IItemInfoData.FACTORY.create(ce.getWorkspace(), ce.getComponent(), item,
					pathOrNull);
			if (pathOrNull != null) {
				throw HistoryGraphUtil.getNWayForkFactory().createException(
						NLS.bind(Messages.getString("DiscardImpl.4"), pathOrNull), data); //$NON-NLS-1$
			} else {
				throw HistoryGraphUtil.getNWayForkFactory().createException(Messages.getString("DiscardImpl.5"), data); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Changes to items without a history, which are not affected items, are skipped.
	 */
	private static void removeChangeSetChangesFromItemHistories(Map<UUID, VItemHistory> itemHistories, ChangeSet changeSetToDiscard) {
		for (Iterator i = changeSetToDiscard.changes().iterator(); i.hasNext();) {
			Change change = (Change) i.next();
			UUID itemID = change.getItem().getItemId();
			VItemHistory itemHistory = itemHistories.get(itemID);
			if (itemHistory != null) {
				itemHistory.removeChange(ScmServiceInternal.convertChange(changeSetToDiscard, change));
			}
		}
	}

	/**
	 * Adds this change set's changes to both histories of each unresolved item and records active
	 * changes for unresolved and additional items. Completed change sets are prepended while
	 * active ones are appended, since the walk moves away from the head. Returns only the
	 * unresolved item IDs that this change set actually touched.
	 */
	private static Set<UUID> internalPrependEraToHistorySuffixForDiscard(ChangeSet changeSet, Map<UUID, VItemHistory> itemHistoryTable,
			Map<UUID, VItemHistory> unchangedItemHistoryTable, Map<UUID, Change> activeChanges,
			Map<UUID, IVersionableHandle> unresolvedItemHandleTable, Map<UUID, IVersionableHandle> additionalItems,
			ScmTransactionContext txContext) throws TeamRepositoryException {
		// Combine both item tables only when both contain items
		Map<UUID, IVersionableHandle> allItems;
		// The tables are merged into a new map only when both have entries, avoiding a copy in the
		// common case.
		if (additionalItems.isEmpty())
			allItems = unresolvedItemHandleTable;
		else if (unresolvedItemHandleTable.isEmpty())
			allItems = additionalItems;
		else {
			allItems = new HashMap<UUID, IVersionableHandle>((int) ((unresolvedItemHandleTable.size() + additionalItems.size()) / .75));
			allItems.putAll(unresolvedItemHandleTable);
			allItems.putAll(additionalItems);
		}
		Set<UUID> itemsFound = new HashSet<UUID>();
		for (Iterator iter = changeSet.changes().iterator(); iter.hasNext();) {
			Change change = (Change) iter.next();
			UUID itemId = change.getItem().getItemId();
			if (!allItems.containsKey(itemId))
				continue;
			boolean isActive = changeSet.isActive();
			// put overwrites, so for an item changed in several active change sets the change from
			// the node visited last is kept.
			if (isActive)
				activeChanges.put(itemId, change);
			// Conflicted-only items get an active-change record but no history update.
			if (unresolvedItemHandleTable.containsKey(itemId)) {
				VItemHistory suffixHistory = itemHistoryTable.get(itemId);
				if (isActive)
					suffixHistory.appendActiveChange(ScmServiceInternal.convertChange(changeSet, change));
				else
					suffixHistory.prependChange(ScmServiceInternal.convertChange(changeSet, change));

				suffixHistory = unchangedItemHistoryTable.get(itemId);
				if (isActive)
					suffixHistory.appendActiveChange(ScmServiceInternal.convertChange(changeSet, change));
				else
					suffixHistory.prependChange(ScmServiceInternal.convertChange(changeSet, change));
				itemsFound.add(itemId);
			}
		}
		return itemsFound;
	}

}
