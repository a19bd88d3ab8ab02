/*
 * Checks that the stored history of a workspace component agrees with itself and with the
 * configuration it produces, and checks change sets and history graph nodes created in a
 * transaction. The public entry points find the component entry or entries and hand each one to
 * validateAllHistories. That method walks the entry's history graph nodes in list order and
 * fetches each change set. For each node it tracks, per item, the set of "head" states that no
 * later change has used as a before or merge state. It then calls validateFinalStates to compare
 * those heads with the node's configuration, and validateChangeSet to check the change set on its
 * own. The state records (parent and name) needed by these checks are cached per node and carried
 * forward from the previous node's cache, so only new states are fetched. Problems are never
 * thrown; each one is appended as a newline-terminated line to a shared StringBuilder, and the
 * caller gets the text back.
 */
package com.ibm.team.scm.service.internal.validation;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.providers.InTransactionItemProvider;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import com.ibm.team.scm.service.internal.utils.ServerSideItemProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A static-only utility: every method takes its collaborators as arguments, and no instance state
 * is kept, so calls do not depend on one another.
 */
public class HistoryValidator {

    /**
     * Used in place of a null monitor, so that code below can call beginTask, isCanceled and done
     * without null checks.
     */
    private static final IProgressMonitor NULL_MONITOR = new NullProgressMonitor();
	/**
	 * Printed in messages wherever a state id is null or is the item-id marker for "no state".
	 */
	private static final String NULL = "null";
	private static final String EMPTY_STRING = "";

	/**
	 * Moves a state's record from the previous node's cache into the new per-node cache when it is
	 * already known; otherwise queues the handle for fetching. Both maps are keyed by state id, so
	 * a state used by several changes is fetched once.
	 */
	private static void addToCacheOrFetch(IVersionableHandle handle, Map<UUID, ItemProvider.VRecord> stateCache,
			Map<UUID, IVersionableHandle> toFetch, Map<UUID, ItemProvider.VRecord> cache) {
		UUID stateId = handle.getStateId();
		ItemProvider.VRecord existing = cache.get(stateId);
		if (existing != null) {
			stateCache.put(stateId, existing);
		} else {
			toFetch.put(stateId, handle);
		}
	}

    /**
     * Follows each selected item's parent chain until it reaches the root folder, an item already
     * proven to reach the root, a null parent, or an item already on the current route. Every item
     * on a route that reaches the root is remembered, so later walks stop there. Example: with
     * A→B→root, the walk from A marks {A, B, root}, and B is then skipped. With C→D→C, the walk
     * adds D, moves to D, finds its parent C already on the route, and reports D as part of a
     * cycle. A chain that ends at a null parent is not reported here; the orphan check in
     * validateFinalStates covers it.
     */
    private static void checkForCycles(Map<UUID, UUID> stateSelections, Map<UUID, UUID> parentMap, UUID rootFolderId, Map<UUID, IItemType> itemToItemType, StringBuilder errors) {
        Set<UUID> itemsWhichLeadToRoot = new HashSet<UUID>(stateSelections.size());
        for (UUID id : stateSelections.keySet()) {
            if (id.equals(rootFolderId) || itemsWhichLeadToRoot.contains(id)) {
                continue;
            }
            Set<UUID> routeToRoot = new HashSet<UUID>();
            routeToRoot.add(id);
            UUID parent;
            while ((parent = parentMap.get(id)) != null) {
                if (routeToRoot.contains(parent)) {
                    logError(errors, MessageFormat.format("The {0} {1} is part of a cycle in history", itemToItemType.get(id).getName(), id));
                    break;
                }
                routeToRoot.add(parent);
                if (parent.equals(rootFolderId) || itemsWhichLeadToRoot.contains(parent)) {
                    itemsWhichLeadToRoot.addAll(routeToRoot);
                    break;
                }
                id = parent;
            }
        }
    }


    /**
     * Null-safe equality: two nulls count as equal.
     */
    private static boolean equal(UUID id1, UUID id2) {
        return id1 == null ? id2 == null : id1.equals(id2);
    }

	/**
	 * Single-item form of fetchItems; the result is the first and only element of the returned
	 * list.
	 */
	private static IManagedItem fetchItem(IManagedItemHandle item, ServerSideItemProvider provider, IProgressMonitor monitor) throws TeamRepositoryException {
		return fetchItems(Collections.singletonList(item), provider, monitor).get(0);
	}
    /**
     * Fetches items in batches of at most maxItemsPerRequest and appends each batch in request
     * order. Cancellation is checked before every request. Example: with 250 handles and a limit
     * of 100, it sends requests of 100, 100 and 50 and gives each request progress equal to its
     * size. When everything fits in one request, the caller's monitor is passed on unchanged.
     */
    private static List<IManagedItem> fetchItems(List<? extends IManagedItemHandle> items, ItemProvider provider, IProgressMonitor monitor)
            throws TeamRepositoryException {
        int increment = provider.maxItemsPerRequest();
        if (increment >= items.size()) {
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            return provider.fetchItems(items, monitor);
        }
        SubMonitor progress = SubMonitor.convert(monitor, items.size());
        List<IManagedItem> result = new ArrayList<IManagedItem>(items.size());
        for (int i = 0; i < items.size();) {
            int size = Math.min(items.size() - i, increment);
            List<? extends IManagedItemHandle> subList = items.subList(i, i + size);
            i += size;
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            List<IManagedItem> part = provider.fetchItems(subList, progress.newChild(size));
            result.addAll(part);
        }
        return result;
    }

    /**
     * Reads every node reachable from the given hash through the provider's history iterator. Each
     * node is prepended, so the returned list is in the reverse of the iterator's order.
     * validateAllHistories relies on this order when it checks ranks.
     */
    private static List<HistoryGraphNode> fetchHistoryForHash(IScmHistoryGraphNodeService service, String nodeHash, ServerSideItemProvider provider,
                    SubProgressMonitor monitor) throws TeamRepositoryException {
          LinkedList<HistoryGraphNode> allNodes = new LinkedList<HistoryGraphNode>();
          Merger.ScmIterator<HistoryGraphNode> iterator = provider.getHistoryGraphNodeIterator(nodeHash);

          try
          {
           while (iterator.hasNext(2048)) 
           {
              allNodes.addFirst(iterator.next(2048));
           }

           return allNodes;
          }
          finally
          {
           // Closes the iterator even when reading fails or is cancelled part way.
           iterator.close();
          }
        }

    /**
     * Fetches the queued versionable states in batches of maxVersionablesPerRequest and stores
     * each returned record under its own stateId, so the keys of toFetchMap are never used. It
     * checks for cancellation before each batch and returns at once when nothing is queued.
     */
    private static void fetchStatesForCache(Map<UUID, ItemProvider.VRecord> stateCache, Map<UUID, IVersionableHandle> toFetchMap, ItemProvider provider, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (toFetchMap.isEmpty()) {
            return;
        }
        int increment = provider.maxVersionablesPerRequest();
        SubMonitor progress = SubMonitor.convert(monitor, toFetchMap.size());
        List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>(toFetchMap.values());
        for (int i = 0; i < handles.size();) {
            int size = Math.min(handles.size() - i, increment);
            List<IVersionableHandle> subList = handles.subList(i, i + size);
            i += size;
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            List<ItemProvider.VRecord> part = provider.fetchVersionables(subList, progress.newChild(size));

            for (ItemProvider.VRecord v : part) {
                stateCache.put(v.stateId, v);
            }
        }
    }

    /**
     * Looks in the current node's cache first. On a miss it falls back to the previous node's
     * cache and copies any hit forward, so the record stays available to the next node. It returns
     * null only when neither cache holds the state.
     */
    private static ItemProvider.VRecord getCachedRecord(UUID stateId, Map<UUID, ItemProvider.VRecord> oldCache, Map<UUID, ItemProvider.VRecord> stateCache) {
        ItemProvider.VRecord existing = stateCache.get(stateId);
        if (existing != null) {
            return existing;
        }
        existing = oldCache.get(stateId);
        if (existing != null) {
            stateCache.put(stateId, existing);
        }
        return existing;
    }

    /**
     * Indexes conflicts by the id of the versionable they concern; if two conflicts name the same
     * item, the later one wins. The capacity is size / 0.75 so that the default load factor does
     * not force a rehash while filling.
     */
    private static Map<UUID, Conflict> getConflictMap(Collection<Conflict> conflicts) {
        Map<UUID, Conflict> result = new HashMap<UUID, Conflict>((int) (conflicts.size() / 0.75));
        for (Conflict c : conflicts) {
            result.put(c.getVersionable().getItemId(), c);
        }
        return result;
    }

	/**
	 * Turns a change kind into a label for messages. Any combination of MODIFY, RENAME and
	 * REPARENT gets its own label; values not listed become UNKNOWN.
	 */
	private static String getKindStr(int kind) {
    	switch (kind) {
    	case IChange.NONE:
    		return "NONE";
    	case IChange.ADD:
    		return "ADD";
    	case IChange.MODIFY:
    		return "MODIFY";
    	case IChange.RENAME:
    		return "RENAME";
    	case IChange.RENAME|IChange.MODIFY:
    		return "MODIFY/RENAME";
    	case IChange.REPARENT:
    		return "REPARENT";
    	case IChange.MODIFY|IChange.REPARENT:
    		return "MODIFY/REPARENT";
    	case IChange.RENAME|IChange.REPARENT:
    		return "RENAME/REPARENT";
    	case IChange.MODIFY|IChange.RENAME|IChange.REPARENT:
    		return "MODIFY/RENAME/REPARENT";
    	case IChange.DELETE:
    		return "DELETE";
    	default:
    		return "UNKNOWN";
    	}
	}
    /**
     * Works out which state a conflict proposes, taking into account the item's active change
     * (which may be null). With no active change, or when the change's after state already equals
     * the selected state, the merge state is proposed; otherwise the change's after state is
     * proposed. While doing so it logs conflicts whose states contradict that change. The first
     * two checks below run only when errors is non-null.
     */
    private static UUID getProposed(Conflict c, IChange activeChange, StringBuilder errors) {
        Change change = (Change) activeChange;
    	// The change and the conflict must describe the same item; a mismatch is a caller error,
    	// not a history error, so it throws.
    	if ((change != null) && !c.getVersionable().sameItemId(change.getItem())) {
    		throw new IllegalArgumentException("Change and conflict must be for the same item");
    	}

        // An incidental conflict whose selected, merge and proposed states are all equal has
        // nothing left to reconcile, so it is reported.
        if (errors != null && c.isIncidental()) {
            if (equal(c.getSelectedContributorStateId(), c.getMergeStateId()) && equal(c.getSelectedContributorStateId(), c.getProposedContributorStateId())) {
                logError(errors, 
                    MessageFormat.format("Cannot have incidental conflict on {0} {1} with all states {2}",
                        c.getVersionable().getItemType().getName(), c.getVersionable().getItemId().getUuidValue(), c.getSelectedContributorStateId() == null ? NULL : c
                            .getSelectedContributorStateId().getUuidValue()));
            }
        }
		// Without an active change, the merge state must differ from the selected state.
		if (change == null) {
		    if (errors != null && equal(c.getSelectedContributorStateId(), c.getMergeStateId())) {
                logError(errors, MessageFormat.format("{0} conflict on {1} {2} cannot exist with no active change and selected == merge == {3}", c.isIncidental() ? "Incidental"
                    : "Real", c.getVersionable().getItemType().getName(), c.getVersionable().getItemId().getUuidValue(), c.getSelectedContributorStateId() == null ? NULL : c
                    .getSelectedContributorStateId().getUuidValue()));
		    }
			return c.getMergeStateId();
		}
		// The active change already produces the selected state, so the merge state is the
		// proposal. An incidental conflict cannot exist in this case.
		if (equal(change.getAfter(), c.getSelectedContributorStateId())) {
		    if (c.isIncidental()) {
                logError(errors, MessageFormat.format("Incidental conflict on {0} {1} cannot exist with selected == after state == {2}", 
                    c.getVersionable().getItemType().getName(), c.getVersionable().getItemId().getUuidValue(), c.getSelectedContributorStateId() == null ? NULL : c
                        .getSelectedContributorStateId().getUuidValue()));
		    }
			return c.getMergeStateId();
		}
        // From here on, the active change's after state is the proposal. For that to hold,
        // selected must equal merge and proposed must equal after; each check below reports one
        // side.
        if (!equal(c.getSelectedContributorStateId(), c.getMergeStateId())) {
            logError(errors, MessageFormat.format(
                "Active conflict on {0} {1} with after state {2} but merge {3} doesn''t equal selected {4}",
                c.getVersionable().getItemType().getName(), 
                c.getVersionable().getItemId().getUuidValue(),
                change.getAfter() == null ? NULL : change.getAfter().getUuidValue(),
                c.getMergeStateId() == null ? NULL : c.getMergeStateId().getUuidValue(),
                c.getSelectedContributorStateId() == null ? NULL : c.getSelectedContributorStateId().getUuidValue())
            );
        }
        if (!equal(change.getAfter(), c.getProposedContributorStateId())) {
            logError(errors, MessageFormat.format("Active conflict on {0} {1} with after state {2} but proposed is {3}",
                c.getVersionable().getItemType().getName(),
                c.getVersionable().getItemId().getUuidValue(),
                change.getAfter() == null ? NULL : change.getAfter().getUuidValue(),
                c.getProposedContributorStateId() == null ? NULL : c.getProposedContributorStateId().getUuidValue()
                )
            );
        }
		// The change's after state may be null, for example for a delete.
		return change.getAfter();
	}

	/**
	 * Chooses the one state history says an item should have, or null when it should have none.
	 * One head is the answer unless it is the item-id marker that getState uses for "no state".
	 * Several heads are resolved through finalStates, which holds the most recent after state
	 * recorded while heads diverged. A missing or empty set yields null. Example: heads {S7} gives
	 * S7; heads {itemId} gives null; heads {S3, S7} with finalStates S7 gives S7.
	 */
	private static UUID getSelectedState(UUID id, Map<UUID, Set<UUID>> selectedStates, Map<UUID, UUID> finalStates) {
		Set<UUID> selected = selectedStates.get(id);
        if (selected == null) {
            return null;
        }
		if (selected.size() == 1) {
			UUID stateId = selected.iterator().next();
			return id.equals(stateId) ? null : stateId;
		} else if (selected.isEmpty()) {
			return null;
		}
		UUID stateId = finalStates.get(id);
		return (stateId == null || stateId.equals(id)) ? null : stateId;
	}
	/**
	 * Maps a null handle to the item's own id. That id serves as a non-null marker for "no state"
	 * (before an add, after a delete), so absent states can be kept in the UUID sets and compared
	 * like any other state. A handle that is present must carry a state id.
	 */
	private static UUID getState(IVersionableHandle versionableHandle, IVersionableHandle item) {
		if (versionableHandle == null) {
			return item.getItemId();
		} else if (versionableHandle.getStateId() == null) {
			throw new IllegalArgumentException("State must not have null stateid");
		}
		return versionableHandle.getStateId();
	}

    /**
     * Same as the handle form above, for a bare state id.
     */
    private static UUID getState(UUID stateId, IVersionableHandle item) {
        if (stateId == null) {
            return item.getItemId();
        }
        return stateId;
    }


    /**
     * Collects every id a conflict refers to: the item itself and each non-null ancestor,
     * selected, proposed and merge state. validateAllHistories removes ids as history produces
     * them, and whatever remains is reported by processStatesInConflict.
     */
    private static Set<UUID> getStatesInConflict(Collection<Conflict> conflicts) {
        Set<UUID> statesInConflict = new HashSet<UUID>();
		for (Conflict conflict : conflicts) {
			statesInConflict.add(conflict.getVersionable().getItemId());
			if (conflict.getCommonAncestorStateId() != null) {
				statesInConflict.add(conflict.getCommonAncestorStateId());
			}
			if (conflict.getSelectedContributorStateId() != null) {
				statesInConflict.add(conflict.getSelectedContributorStateId());
			}
			if (conflict.getProposedContributorStateId() != null) {
				statesInConflict.add(conflict.getProposedContributorStateId());
			}
			if (conflict.getMergeStateId()!= null) {
				statesInConflict.add(conflict.getMergeStateId());
			}
		}
        return statesInConflict;
    }

    /**
     * Reports, for each conflict, which of its item id, common ancestor, selected state and
     * proposed state never appeared in history. The proposed state is recomputed through
     * getProposed, which can add its own consistency messages.
     */
    private static void processStatesInConflict(Set<UUID> unseenStates, Collection<Conflict> conflicts, Map<UUID, IChange> activeChanges, StringBuilder errors) {
        for (Conflict conflict : conflicts) {
			if (unseenStates.contains(conflict.getVersionable().getItemId())) {
				logError(errors, MessageFormat.format("The {0} {1} has not been found in any change set",
					conflict.getVersionable().getItemType().getName(), conflict.getVersionable().getItemId().getUuidValue()));
			}

			if (conflict.getCommonAncestorStateId() != null && unseenStates.contains(conflict.getCommonAncestorStateId())) {
				logError(errors, "The common ancestor state (" + conflict.getCommonAncestorStateId().getUuidValue() + ") of " +
					conflict.getVersionable().getItemType().getName() + " " + conflict.getVersionable().getItemId().getUuidValue() +
					" has not been found in any change set"
				);
			}

			if (conflict.getSelectedContributorStateId() != null && unseenStates.contains(conflict.getSelectedContributorStateId())) {
				logError(errors, "The selected state (" + conflict.getSelectedContributorStateId().getUuidValue() + ") of " +
					conflict.getVersionable().getItemType().getName() + " " + conflict.getVersionable().getItemId().getUuidValue() +
					" has not been found in any change set"
				);
			}

            UUID proposed = getProposed(conflict, activeChanges.get(conflict.getVersionable().getItemId()), errors);
			if ((proposed != null) && unseenStates.contains(proposed)) {
				logError(errors, "The proposed merge state (" + proposed.getUuidValue() + ") of " +
					conflict.getVersionable().getItemType().getName() + " " + conflict.getVersionable().getItemId().getUuidValue() +
					" has not been found in any change set"
				);
			}
		}
    }

    /**
     * Builds a fresh cache holding only the records for the before and after states of one change
     * set's changes that the previous cache already had. Missing states go into toFetch, keyed by
     * state id. The previous cache is left unchanged.
     */
    private static Map<UUID, ItemProvider.VRecord> updateStateCacheWithCS(IChangeSet cs, Map<UUID, ItemProvider.VRecord> cache, Map<UUID, IVersionableHandle> toFetch)
            throws TeamRepositoryException {
        Map<UUID, ItemProvider.VRecord> stateCache = new HashMap<UUID, ItemProvider.VRecord>();
        for (IChange ch : cs.changes()) {
			if (ch.beforeState() != null) {
				addToCacheOrFetch(ch.beforeState(), stateCache, toFetch, cache);
			}
			if (ch.afterState() != null) {
				addToCacheOrFetch(ch.afterState(), stateCache, toFetch, cache);
			}
		}
        return stateCache;
    }

    /**
     * Same as the single change set form, but for many change sets at once, so that every missing
     * state can be fetched in one batched pass.
     */
    private static Map<UUID, ItemProvider.VRecord> updateStateCacheWithCS(List<IChangeSet> cs, Map<UUID, ItemProvider.VRecord> cache, Map<UUID, IVersionableHandle> toFetch)
            throws TeamRepositoryException {
        Map<UUID, ItemProvider.VRecord> stateCache = new HashMap<UUID, ItemProvider.VRecord>();
        for (IChangeSet c : cs) {
            for (IChange ch : c.changes()) {
                IVersionableHandle beforeState = ch.beforeState();
                if (beforeState != null) {
                    addToCacheOrFetch(beforeState, stateCache, toFetch, cache);
                }
                IVersionableHandle afterState = ch.afterState();
                if (afterState != null) {
                    addToCacheOrFetch(afterState, stateCache, toFetch, cache);
                }
            }
        }
        return stateCache;
    }

	/**
	 * Replays the history one node at a time. Each node's change set is checked for duplicates,
	 * rank order, active-after-closed order and component membership. Each of its changes is
	 * checked for gaps and unresolved heads. After the last node the workspace conflicts are
	 * applied to the heads. Then, for every node, the heads are compared with that node's
	 * configuration, and the change set is validated against the state cache. Conflict states that
	 * no change set ever produced are reported at the end.
	 */
	private static void validateAllHistories(IScmHistoryGraphNodeService service, 
                                             ServerSideItemProvider provider, 
                                             List<HistoryGraphNode> graphNodes, 
                                             IComponent component,
			                                 Collection<Conflict> conflicts, 
                                             StringBuilder errors, 
                                             SubProgressMonitor monitor) throws TeamRepositoryException {
		// All of this method's work goes into subProgress, which gives 100 of its 1000 ticks to
		// each node.
		monitor.beginTask("", 100);
		Set<UUID> statesInConflict = getStatesInConflict(conflicts);
		IProgressMonitor subProgress = new SubProgressMonitor(monitor, 100);
		int ticks = 1000;
		subProgress.beginTask("", ticks);
		// Maps each item to its change in an active change set, so that conflicts can be matched
		// with the change that is still open.
		Map<UUID, IChange> activeChanges = new HashMap<UUID, IChange>();

		// Starts as an empty read-only map because the first node has no previous cache. Each node
		// replaces it with a new mutable map from updateStateCacheWithCS.
		Map<UUID, ItemProvider.VRecord> stateCache = Collections.EMPTY_MAP;
        // Per item, the "heads": after states that no later change has named as a before or merge
        // state. One head means a linear history; several mean the history has diverged.
        Map<UUID, Set<UUID>> latestStates = new HashMap<UUID, Set<UUID>>();
		// Per item, the after state recorded whenever the heads numbered other than one.
		// getSelectedState consults it only while there are several heads, so an older entry does
		// no harm once they collapse back to one.
		Map<UUID, UUID> finalStates = new HashMap<UUID, UUID>();
		Map<UUID, IVersionableHandle> items = new HashMap<UUID, IVersionableHandle>();
        // Every after state produced so far, with the item-id marker standing in for deletes. Used
        // to spot before and merge states that appear from nowhere.
        Set<UUID> resolvedStates = new HashSet<UUID>();

        Map<UUID, Conflict> conflictMap = getConflictMap(conflicts);
        Set<UUID> allChangeSetsIds = new HashSet<UUID>();
		// -1 means no node has been seen yet.
		long rank = -1L;
		// Becomes true at the first node that has a change-set state id. Any later node without
		// one is reported, because closed change sets must not follow active ones.
		boolean canContainsActiveCS = false;
		int max = graphNodes.size();

		for (int i = 0; i < max; i++) {
			HistoryGraphNode currentNode = graphNodes.get(i);
			IProgressMonitor subSubProgress = new SubProgressMonitor(subProgress, 100);
			subSubProgress.beginTask("", 10);
			// Set.add returns false when the change set id was already seen earlier in the
			// history.
			if (!allChangeSetsIds.add(currentNode.getChangeSetId())) {
				logError(errors, MessageFormat.format("history contains multiple references to change set {0}", currentNode.getChangeSetId().getUuidValue()));
			}

			if (currentNode.getChangeSetStateId() != null) {
				canContainsActiveCS = true;
			} else {
				if (canContainsActiveCS) {
					logError(errors, "history contains close changesets after active change sets");
				}
			}
			if (rank == -1L) {
				rank = currentNode.getRank();
			} else {
				// Ranks must strictly increase along the list. After an out-of-order node the last
				// good rank is kept. Example: ranks 5, 3, 7 give one error at 3, and 7 is then
				// compared with 5 and accepted.
				if (rank >= currentNode.getRank()) {
					logError(errors, "history graph node ranks are not properly ordered");
				} else {
					rank = currentNode.getRank();
				}
			}

			IChangeSet cs = (IChangeSet) fetchItem(currentNode.getChangeSetHandle(), provider, new SubProgressMonitor(subSubProgress, 1));
			// The other component is fetched only to name it in the message; if it cannot be
			// fetched, its id is shown instead.
			if (!cs.getComponent().sameItemId(component)) {
				IComponent otherComponent = (IComponent) fetchItem(cs.getComponent(), provider, new SubProgressMonitor(subSubProgress, 1));
				String name;
				if (otherComponent == null) {
					name = cs.getComponent().getItemId().getUuidValue();
				} else {
					name = new StringBuilder(String.valueOf(otherComponent.getName())).append(" (")
					.append(otherComponent.getItemId().getUuidValue()).append(")").toString();
				}
				logError(errors, MessageFormat.format("The change set {0} in history is in component {1} ({2}) but claims to be in {3}", cs.getItemId().getUuidValue(), component.getName(), component.getItemId().getUuidValue(), name));
			}

			// Detects an item that is changed more than once within the same change set.
			Set<UUID> itemsInChangeset = new HashSet<UUID>();
			for (IChange change : cs.changes()) {
				UUID changeItemId = change.item().getItemId();
				// Keeps one handle per item so that later messages can name its type and folder
				// handles can be recognised.
				items.put(changeItemId, change.item());
				// The item occurs in history, so its id is no longer an unseen conflict id.
				statesInConflict.remove(changeItemId);
				if (!itemsInChangeset.add(changeItemId)) {
					logError(errors, MessageFormat.format("The {0} {1} is modified in more than 1 change in change set {2} in history", change.item().getItemType().getName(), changeItemId.getUuidValue(), cs.getItemId().getUuidValue()));
				}
            	// Only one active change set may touch an item; put returns the previous change if
            	// there was one.
            	if (cs.isActive()) {
            		if (activeChanges.put(changeItemId, change) != null) {
                		logError(errors, MessageFormat.format("The {0} {1} is modified in multiple active change sets", change.item().getItemType().getName(), changeItemId.getUuidValue()));
            		}
            	}
            	Set<UUID> latest = latestStates.get(changeItemId);
            	if (latest == null) {
            		latest = new HashSet<UUID>();
            		latestStates.put(changeItemId, latest);
            	}

                //Record non sequential versions
                UUID before = getState(change.beforeState(), change.item());
                
            	//Verify that before state in chg exists as an after state in previous change
            	if ((change.beforeState() != null) && !resolvedStates.contains(before)) {
					// Gap check: a real before state must be an after state of some earlier
					// change, whether in an earlier change set or earlier in this one.
					logError(errors, MessageFormat.format("Gap detected: before state {0} of {1} {2} in change set {3} in history does not appear as an after state in any previous change set", before.getUuidValue(), change.item().getItemType().getName(), changeItemId.getUuidValue(), cs.getItemId().getUuidValue()));
            	}
            	// The before state is superseded by this change. For an add, the before state is
            	// the item-id marker, so a delete followed by a re-add leaves a single head.
            	latest.remove(before);

                // Merge states are superseded as well, and they get the same gap check. A null
                // merge handle maps to the marker and is not checked.
                for (IVersionableHandle h : change.mergeStates()) {
                    before = getState(h, change.item());
                    if (h != null && !resolvedStates.contains(before)) {
						logError(errors, MessageFormat.format("Gap detected: merge state {0} of {1} {2} in changeset {3} in history does not appear as an after state in any previous change set", before.getUuidValue(), change.item().getItemType().getName(), changeItemId.getUuidValue(), cs.getItemId().getUuidValue()));
                    }
                    latest.remove(before);
				}
                // In an active change set, heads that this change neither replaces nor merges are
                // unresolved unless the item's conflict accounts for them. With a conflict, the
                // selected and proposed states count as resolved, except that whichever one equals
                // this change's after state is left in the set. Example: remaining heads {B},
                // selected B and proposed C (the change's after state): B is removed, C is not in
                // the set, so nothing is reported.
                if (!latest.isEmpty() && cs.isActive()) {
                    Conflict c = conflictMap.get(changeItemId);
                    Set<UUID> unresolved = null;
                    if (c == null) {
                        unresolved = latest; 
                    } else {
                        unresolved = new HashSet<UUID>(latest);
                        UUID selected = getState(c.getSelectedContributorStateId(), c.getVersionable());
                        UUID proposed = getState(getProposed(c, change, errors), c.getVersionable());
                        if (selected.equals(proposed)) {
                            unresolved.remove(selected);
                        } else {
                            UUID after = getState(change.afterState(), change.item());
                            if (!after.equals(selected)) {
                                unresolved.remove(selected);
                            }
                            if (!after.equals(proposed)) {
                                unresolved.remove(proposed);
                            }
                        }
                    }
                    // An empty leftover means everything was covered, so no message is built.
                    if (unresolved.isEmpty()) {
                        unresolved = null;
                    }
                    if (unresolved != null) {
                        IVersionableHandle item = change.item();
                        StringBuilder error = new StringBuilder();
                        error.append("The ")
                            .append(item.getItemType().getName())
                            .append(" ")
                            .append(item.getItemId().getUuidValue())
                            .append(" is not resolved due to active changes in history (Unresolved states: ");
                        boolean first = true;
                        for(UUID id : unresolved) {
                            if (!first) {
                                error.append(", ");
                            }
                            // The item-id marker is shown as null, because it means "no state".
                            error.append(id.equals(item.getItemId()) ? NULL : id.getUuidValue());
                            first = false;
                        }
                        error.append(')');
                        logError(errors, error.toString());
                    }
                }
                // A delete records the item-id marker, so a later re-add can supersede it.
                UUID after = getState(change.afterState(), change.item());
                resolvedStates.add(after);
                statesInConflict.remove(after);

                //Record last version
            	latest.add(after);
            	// Several heads means diverged history; this after state is remembered as the one
            	// the configuration should select.
            	if (latest.size() != 1) {
            		finalStates.put(changeItemId, after);
            	}
			}

			// After the last node's changes, each workspace conflict is applied to the heads. The
			// proposed state is dropped and the selected state added, because the configuration
			// shows the selected side. Items that appear only in a conflict also get a handle in
			// items.
			if (i == max - 1) {
            	//Handle final conflicts
	           	for (Conflict conflict : conflicts) {
                    IVersionableHandle versionable = conflict.getVersionable();
                    UUID itemId = versionable.getItemId();
	           		UUID trueProposed = getState(getProposed(conflict, activeChanges.get(itemId), errors), versionable);
	           		UUID selected = getState(conflict.getSelectedContributorStateId(), versionable);
	            	Set<UUID> latest = latestStates.get(itemId);
	            	if (latest == null) {
	            		latest = new HashSet<UUID>();
	            		latestStates.put(itemId, latest);
	            	}
	            	items.put(itemId, versionable);
	            	latest.remove(trueProposed);
	            	latest.add(selected);
	            	if (latest.size() != 1) {
	            		finalStates.put(itemId, selected);
	            	}
	           	}
			}

			// The previous node's cache becomes oldCache, and the new cache starts with only the
			// states this change set touches. validateFinalStates can copy further records across
			// from oldCache.
			Map<UUID, ItemProvider.VRecord> oldCache = stateCache;
			Map<UUID, IVersionableHandle> toFetchMap = new HashMap<UUID, IVersionableHandle>();
            stateCache = updateStateCacheWithCS(cs, oldCache, toFetchMap);

            // validateFinalStates may itself fetch and clear toFetchMap; whatever is still queued
            // afterwards is fetched here. This ensures that validateChangeSet finds a record for
            // every before and after state of cs.
            validateFinalStates(service, currentNode.getHashIdentifier(), component, latestStates, finalStates, items, oldCache, stateCache, toFetchMap, provider, errors, new SubProgressMonitor(subSubProgress, 1));
			if (!toFetchMap.isEmpty()) {
				fetchStatesForCache(stateCache, toFetchMap, provider, new SubProgressMonitor(subSubProgress, 1));
			}
			toFetchMap = null;
			oldCache = null;

            //Now validate changeset itself.
            errors.append(validateChangeSet(cs, component, stateCache));
			subSubProgress.done();
		}
		subProgress.done();

        // Anything still in the set is a conflict item or state that no change set in history
        // produced.
        if (! statesInConflict.isEmpty()) {
            processStatesInConflict(statesInConflict, conflicts, activeChanges, errors);
        }

        monitor.done();
	}

    /**
     * Checks that a change's before and after states fit its kind. NONE needs either both null or
     * equal states; ADD needs no before state and an after state; DELETE needs a before state and
     * no after state; any mix of MODIFY, RENAME and REPARENT needs both. For a merge, beforeState
     * is the merge state and kind is the merge's own kind, checked against the change's after
     * state, and the message gets a prefix naming the merge state.
     */
    private static void validateChange(IChangeSet cs, IChange chg, UUID beforeState, int kind, boolean isMerge, StringBuilder errors) {
    	UUID afterState = chg.afterState() == null ? null : chg.afterState().getStateId();
    	switch (kind) {
    	case IChange.NONE:
    		if ((beforeState == null) && (afterState != null)) {
                logError(errors, 
                    MessageFormat.format("The {0}change for {1} {2} in change set {3} in history is of type NONE but has null before state and non-null after state",
                        isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING, 
                        chg.item().getItemType().getName(), 
                        chg.item().getItemId().getUuidValue(), 
                        cs.getItemId().getUuidValue())
                    );
    		} else if ((beforeState != null) && !beforeState.equals(afterState)) {
                logError(errors, 
                    MessageFormat.format(
                        "The {0}change for {1} {2} in change set {3} in history is of type NONE but has non-equivalent before state {4} and after state {5}",
                        isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING, 
                        chg.item().getItemType().getName(), 
                        chg.item().getItemId().getUuidValue(), 
                        cs.getItemId().getUuidValue(), 
                        beforeState.getUuidValue(),
                        afterState == null ? NULL : afterState.getUuidValue())
                    );
    		}
    		break;
    	case IChange.ADD:
    		if (beforeState != null) {
                logError(errors, 
                    MessageFormat.format(
                        "The {0}change for {1} {2} in change set {3} in history is of type ADD but has before state {4}",
                        isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING, 
                        chg.item().getItemType().getName(), 
                        chg.item().getItemId().getUuidValue(), 
                        cs.getItemId().getUuidValue(),
                        beforeState.getUuidValue())
                    );
    		}
    		if (afterState == null) {
                logError(errors, 
                    MessageFormat.format(
                        "The {0}change for {1} {2} in change set {3} in history is of type ADD but has null after state",
                        isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING, 
                        chg.item().getItemType().getName(), 
                        chg.item().getItemId().getUuidValue(), 
                        cs.getItemId().getUuidValue())
                    );
    		}
    		break;
    	case IChange.DELETE:
    		if (afterState != null) {
                logError(errors, 
                    MessageFormat.format(
                        "The {0}change for {1} {2} in change set {3} in history is of type DELETE but has after state {4}",
                        isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING, 
                        chg.item().getItemType().getName(), 
                        chg.item().getItemId().getUuidValue(), 
                        cs.getItemId().getUuidValue(),
                        afterState.getUuidValue())
                    );
    		}
    		if (beforeState == null) {
                logError(errors, 
                    MessageFormat.format(
                       "The {0}change for {1} {2} in change set {3} in history is of type DELETE but has null before state",
                       isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING,
                       chg.item().getItemType().getName(), 
                       chg.item().getItemId().getUuidValue(), 
                       cs.getItemId().getUuidValue())
                    );
    		}
    		break;
    	default:
    		// True when kind has no bits besides MODIFY, RENAME and REPARENT; for example
    		// MODIFY|RENAME passes, and any other bit falls through to "Unknown change type".
    		if ((kind & ~(IChange.MODIFY | IChange.RENAME | IChange.REPARENT)) == 0) {
    			if (beforeState == null) {
                    logError(errors, 
                        MessageFormat.format(
                            "The {0}change for {1} {2} in change set {3} in history is of type {4} but has null before state",
                            isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING,
                            chg.item().getItemType().getName(), 
                            chg.item().getItemId().getUuidValue(), 
                            cs.getItemId().getUuidValue(),
                            getKindStr(kind))
                        );
    			}
    			if (afterState == null) {
                    logError(errors, 
                        MessageFormat.format(
                            "The {0}change for {1} {2} in change set {3} in history is of type {4} but has null after state",
                            isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING,
                            chg.item().getItemType().getName(), 
                            chg.item().getItemId().getUuidValue(), 
                            cs.getItemId().getUuidValue(),
                            getKindStr(kind))
                        );
    			}
    			break;
    		} else {
                logError(errors, 
                    MessageFormat.format(
                        "Unknown change type {0} for {1} {2} {3} in change set {4} in history",
                        kind,
                        isMerge ? mergeStatePrefix(beforeState) : EMPTY_STRING,
                        chg.item().getItemType().getName(), 
                        chg.item().getItemId().getUuidValue(), 
                        cs.getItemId().getUuidValue())
                    );
    			break;
    		}
    	}
    }

    /**
     * Builds the "merge state X of " prefix that goes in front of "change" in messages; a null
     * state prints as null.
     */
    private static String mergeStatePrefix(UUID beforeState) {
        return new StringBuilder("merge state ")
        .append(beforeState == null ? NULL : beforeState.getUuidValue()).append(" of ").toString();
    }

    /**
     * Validates one change set on its own and returns its messages rather than appending them.
     * cache must hold a record for every before and after state of cs, because records are
     * dereferenced without null checks. It checks the author, each change and merge, the
     * uniqueness of parent and name among before states and among after states, the root folder's
     * parentage, and items placed under a parent that this same change set deletes.
     */
    private static String validateChangeSet(IChangeSet cs, IComponent component, Map<UUID, ItemProvider.VRecord> cache) throws TeamRepositoryException {
    	StringBuilder errors = new StringBuilder();
    	if (cs.getAuthor() == null) {
    		logError(errors, MessageFormat.format("The change set {0} has a null author in history", cs.getItemId().getUuidValue()));
    	}
    	IFolderHandle rootFolder = component.getRootFolder();
    	Set<UUID> deleted = new HashSet<UUID>();
    	Map<UUID, UUID> newParents = new HashMap<UUID, UUID>();
		Map<UUID, Set<String>> oldMappings = new HashMap<UUID, Set<String>>();
		Map<UUID, Set<String>> newMappings = new HashMap<UUID, Set<String>>();

    	for (Change chg : cs.changes()) {
    		// The main change is checked with its own before state; each merge is then checked
    		// with that merge's state and kind.
    		validateChange(cs, chg, chg.beforeState() == null ? null : chg.beforeState().getStateId(), chg.kind(), false, errors);
    		for (MergeState ms : chg.getMerges()) {
    			validateChange(cs, chg, ms.getState(), ms.getKind(), true, errors);
    		}

    		UUID itemId = chg.item().getItemId();
    		// Deleted items are collected, and every other non-root item's new parent is read from
    		// its after state's record, for the second pass below.
    		if (chg.afterState() == null) {
    			deleted.add(itemId);
    		} else if (!rootFolder.sameItemId(chg.item())) {
                IVersionableHandle afterState = chg.afterState();
                ItemProvider.VRecord v = cache.get(afterState.getStateId());
    			newParents.put(itemId, v.parentId);
    		}

    		//Metadata uniqueness check
            errors.append(addToUniquenessLog(cs, chg, BEFORE_STATE_SELECTOR, oldMappings, //$NON-NLS-1$
                "The {0} {3} ({1}) has a before state whose parentage & name conflicts with another item''s before state in change set {2} in history", cache));
            // As with the before states just above, each after state's parent and name is added to
            // its own map, so clashes within the final layout of this change set are found
            // separately from clashes among the starting states.
            errors.append(addToUniquenessLog(cs, chg, AFTER_STATE_SELECTOR, newMappings, //$NON-NLS-1$
                "The {0} {3} ({1}) has an after state whose parentage & name conflicts with another item''s after state in change set {2} in history", cache));
    		//Root folder parentage check.
    		if (rootFolder.sameItemId(chg.item())) {
                if (chg.beforeState() != null && chg.afterState() == null) {
                    logError(errors, 
                        MessageFormat.format("The root folder {0} is deleted in change set {1} in history", 
                        rootFolder.getItemId(),
                        cs.getItemId().getUuidValue())
                    );
                } else if (chg.beforeState() != null && chg.afterState() != null) {
                    ItemProvider.VRecord before = cache.get(chg.beforeState().getStateId());
                    ItemProvider.VRecord after = cache.get(chg.afterState().getStateId());
                    if (before.parentId != null && after.parentId == null) {
                        logError(errors,
                            MessageFormat.format("The root folder {0} initially had a parent in change set {1} in history",
                            rootFolder.getItemId().getUuidValue(),
                            cs.getItemId().getUuidValue())
                        );
                    } else if (before.parentId == null && after.parentId != null) {
                        logError(errors,
                            MessageFormat.format("The root folder {0} had a parent set in change set {1} in history",
                            rootFolder.getItemId().getUuidValue(),
                            cs.getItemId().getUuidValue())
                        );
                    } else if (before.parentId != null && after.parentId != null){
                        logError(errors,
                            MessageFormat.format("The root folder {0} has parents in change set {1} in history",
                            rootFolder.getItemId().getUuidValue(),
                            cs.getItemId().getUuidValue())
                        );
                    }
                }
			}
    	}
    	// Second pass, run once deleted and newParents are complete, so the order of changes
    	// inside the change set does not matter. Deleted items have no entry in newParents and are
    	// skipped.
    	for (IChange chg : cs.changes()) {
    		UUID itemId = chg.item().getItemId();
    		UUID newParent = newParents.get(itemId);
    		if (deleted.contains(newParent)) {
    			ItemProvider.VRecord v = cache.get(chg.afterState().getStateId());
                logError(errors, 
                    MessageFormat.format("The {0} {3} ({1}) has an after state with a parent deleted in this change set {2} in history",
                    chg.item().getItemType().getName(), itemId.getUuidValue(), cs.getItemId().getUuidValue(), v.name)
                );
    		}
    	}
        return errors.toString();
	}

	/**
	 * Records the selected state's name under its parent. If the name is already there, it reports
	 * the clash and lists every change in cs whose chosen state has the same parent and name.
	 * States with no parent are not checked. Because this runs once per change, a clash among k
	 * states is reported k−1 times, each with all k entries. Example: two changes both put "a.txt"
	 * under folder F; the second add fails and the message lists both item and state id pairs.
	 */
	private static String addToUniquenessLog(IChangeSet cs, 
                                             IChange chg, 
                                             StateSelector stateSelector, 
                                             Map<UUID, Set<String>> previouslySeen,
		                                     String errorFormat, 
                                             Map<UUID, ItemProvider.VRecord> cache) {
		IVersionableHandle state = stateSelector.getState(chg);
		if (state == null) {
			return EMPTY_STRING;
		}
		StringBuilder errors = new StringBuilder();
		ItemProvider.VRecord v = cache.get(state.getStateId());
		if (v.parentId != null) {
			Set<String> children = previouslySeen.get(v.parentId);
			if (children == null) {
				children = new HashSet<String>();
				previouslySeen.put(v.parentId, children);
			}
			if (!children.add(v.name)) {
				Collection<ItemProvider.VRecord> conflicts = new ArrayList<ItemProvider.VRecord>();
				Collection<UUID> objectIds = new ArrayList<UUID>();
				for (IChange c : cs.changes()) {
					IVersionableHandle s = stateSelector.getState(c);
					if (s == null) {
						continue;
					}
					ItemProvider.VRecord v2 = cache.get(s.getStateId());
					if (v.parentId.equals(v2.parentId) && v2.name.equals(v.name)){
						conflicts.add(v2);
						objectIds.add(c.item().getItemId());
					}
				}
				logError(errors, MessageFormat.format(errorFormat,
					chg.item().getItemType().getName(), chg.item().getItemId().getUuidValue(), cs.getItemId().getUuidValue(), v.name));

				StringBuilder conflictMessage = new StringBuilder();
				conflictMessage.append("-- Conflicts: ");
				String delimiter = "";
				// conflicts and objectIds are filled in step, so walking them together pairs each
				// record with its item id.
				Iterator<UUID> objectIdIter = objectIds.iterator();
                for (ItemProvider.VRecord c : conflicts) {
                    UUID id = objectIdIter.next();
					conflictMessage.append(MessageFormat.format("{0}({1}, {2})", //$NON-NLS-1$
						delimiter, id.getUuidValue(), c.stateId.getUuidValue()));
					delimiter = ", ";
				}
				logError(errors, conflictMessage.toString());
			}
		}
		return errors.toString();
	}
    /**
     * Selects the before side of a change for the before-state uniqueness check.
     */
    private static final StateSelector BEFORE_STATE_SELECTOR = new StateSelector() {
        public IVersionableHandle getState(IChange c) {
            return c.beforeState();
        }
    };
    /**
     * Selects the after side of a change for the after-state uniqueness check.
     */
    private static final StateSelector AFTER_STATE_SELECTOR = new StateSelector() {
        public IVersionableHandle getState(IChange c) {
            return c.afterState();
        }
    };

	
	/**
	 * Finds the newest baseline (by creation date, descending) of the component that records the
	 * given history graph node hash, or returns null. The two query arguments are bound in the
	 * order they were declared: component id, then hash.
	 */
	private static IBaselineHandle getBaselineForNode(ServerSideItemProvider provider, IComponentHandle component, String nodeHash) throws TeamRepositoryException {
		BaseBaselineQueryModel.BaselineQueryModel queryModel = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate filter = queryModel.component().itemId()._eq(query.newUUIDArg());
		filter = filter._and(queryModel.historyGraphNode()._eq(query.newStringArg()));
		query.filter(filter);
		query.orderByDsc(queryModel.creationDate());

		IServerQueryService queryService = provider.getService(IServerQueryService.class);
		IItemQueryResult page = queryService.queryItems(query, new Object[] {
			component.getItemId(),nodeHash
		});
		try {
            if (page.hasNext()) {
                return (IBaselineHandle) page.nextHandle();
            }
        } finally {
            // Closes the result page whether or not a handle was returned.
            page.close();
        }
        return null;
	}

	/**
	 * Compares the state each item should have after this node, as given by selectedStates and
	 * finalStates through getSelectedState, with the node's configuration, then checks the
	 * resulting folder tree. With a stored configuration, its state selections are compared with
	 * the heads. Without one but with a baseline for the node, the tree is built from the
	 * history's own selected states and their records. With neither, it only carries records
	 * forward and returns. The tree checks are: cycles, presence of the root, child names, shared
	 * children, missing children and orphans.
	 */
	private static void validateFinalStates(IScmHistoryGraphNodeService service, 
                                            String hash, 
                                            IComponent component, 
                                            Map<UUID, 
                                            Set<UUID>> selectedStates, 
                                            Map<UUID, UUID> finalStates, 
			                                Map<UUID, IVersionableHandle> items, 
                                            Map<UUID, ItemProvider.VRecord> oldCache, 
                                            Map<UUID, ItemProvider.VRecord> stateCache, 
                                            Map<UUID, IVersionableHandle> toFetchMap, ServerSideItemProvider provider, StringBuilder errors, IProgressMonitor monitor) throws TeamRepositoryException {
		int ticks = 100;
		monitor.beginTask("", ticks);

        Map<UUID, UUID> stateSelections = new HashMap<UUID, UUID>();
        Map<UUID, UUID> parentMap = new HashMap<UUID, UUID>();
        Map<UUID, Collection<UUID>> kidsTable = new HashMap<UUID, Collection<UUID>>();
        Map<UUID, String> nameTable = new HashMap<UUID, String>();
        Map<UUID, IItemType> itemToItemType = new HashMap<UUID, IItemType>();

        ConfigurationHandle config = provider.getConfiguration(hash);
		if (config == null)
		{
			IBaselineHandle baseline = getBaselineForNode(provider, component, hash);
			if (baseline == null)
			{
				// No configuration and no baseline: only carry the known states forward in the cache
				for (Object key : selectedStates.keySet())
				{
					UUID id = (UUID) key;
					UUID state = getSelectedState(id, selectedStates, finalStates);
					// The next node's cache is built only from this one, so the records for every
					// still-selected state are copied forward; otherwise they would be lost and
					// fetched again.
					if ((state != null) && !stateCache.containsKey(state)) {
						ItemProvider.VRecord existing = oldCache.get(state);
						if (existing != null) {
						stateCache.put(state, existing);
						}
					}
				}
                
				monitor.done();
				return;
			}
		}
		ticks--;
		if (config != null)
		{
			Set<UUID> missingItems = new HashSet<UUID>(selectedStates.keySet());
			// Fetching the selections takes 2/5 of the remaining ticks; for example 99 remaining
			// gives 39.
			int work = 2 * ticks / 5;
			Collection<StateSelection> selections = provider.fetchStateSelections(config, new SubProgressMonitor(monitor, work));
			ticks -= work;
			for (StateSelection ss : selections)
			{
				// The item type is recorded even for selections with no state, so that messages
				// about kids can name it.
				itemToItemType.put(ss.getItem().getItemId(), ss.getItem().getItemType());
				if (ss.getState() == null)
				{
					continue;
				}
                stateSelections.put(ss.getItem().getItemId(), ss.getState());
				UUID parent = ss.getParent();
                parentMap.put(ss.getItem().getItemId(), parent);
				if (parent != null)
				{
					Collection<UUID> kids = kidsTable.get(parent);
					if (kids == null)
					{
						kids = new ArrayList<UUID>();
						kidsTable.put(parent, kids);
					}
					kids.add(ss.getItem().getItemId());
				}
				nameTable.put(ss.getItem().getItemId(), ss.getName());

				Set<UUID> states = selectedStates.get(ss.getItem().getItemId());
				// The configured state must be one of the item's heads. If history never touched
				// the item, its handle is added to items so that later checks can name it. The
				// message shows the state history would select.
				if ((states == null) || !states.contains(ss.getState())) {
					if (states == null) {
					items.put(ss.getItem().getItemId(), ss.getItem());
					}
					UUID correct = getSelectedState(ss.getItem().getItemId(), selectedStates, finalStates);
					logError(errors, MessageFormat.format("The state selection for {0} {1} in history is {2} but should be {3}", ss.getItem().getItemType().getName(), ss.getItem().getItemId().getUuidValue(), ss.getState().getUuidValue(), correct == null ? NULL : correct.getUuidValue()));
				}
				// Whatever is left in missingItems after this loop has history but no selection in
				// the configuration.
				missingItems.remove(ss.getItem().getItemId());
			}

			// Check for missing parents in kidsTable.
			for (Map.Entry<UUID, Collection<UUID>> e : kidsTable.entrySet()) {
				UUID parentId = e.getKey();
				UUID parentState = stateSelections.get(parentId);
				if (parentState == null) {
					Collection<UUID> kids = e.getValue();
					if (kids != null) {
						for (UUID kid : kids) {
							logError(errors, MessageFormat.format("The {0} {1} is present in the configuration in history, but has a parent {2} that is not present in the configuration",
								itemToItemType.get(kid).getName(), kid.getUuidValue(), parentId)
							);
						}
					}
				}
			}

			// Report items that history produces but the configuration lacks
			for (UUID id : missingItems) {
				// A null result means history leaves the item absent or deleted, which matches its
				// absence from the configuration.
				UUID selected = getSelectedState(id, selectedStates, finalStates);
				if (selected != null) {
    				IVersionableHandle item = items.get(id);
                    logError(errors, MessageFormat.format("The{0} {1} is not present in the configuration in history, but change history produces {2} as its state",
    					item.getItemType().getName(), id.getUuidValue(), selected.getUuidValue()));
				}
			}
		} else {
            // No configuration but a baseline exists: the configuration is rebuilt from history.
            // Each item's selected state is looked up in the caches, and states not found are
            // queued with a handle built from the item's type, id and state.
            boolean mustFetch = false;
            for (UUID id : selectedStates.keySet()) {
                UUID state = getSelectedState(id, selectedStates, finalStates);
                if (state != null) {
                    stateSelections.put(id, state);
                    itemToItemType.put(id, items.get(id).getItemType());
                    ItemProvider.VRecord v = getCachedRecord(state, oldCache, stateCache);
                    if (v == null) {
                        IVersionableHandle stateHandle = (IVersionableHandle) items.get(id).getItemType().createItemHandle(id, state);
                        // Keyed by item id here, while updateStateCacheWithCS keys by state id;
                        // fetchStatesForCache uses only the values, so mixing the two is harmless.
                        toFetchMap.put(id, stateHandle);
                        mustFetch = true;
                    }
                }
            }
            if (mustFetch) {
                int work = ticks / 2;
                ticks -= work;
                fetchStatesForCache(stateCache, toFetchMap, provider, new SubProgressMonitor(monitor, work));
                // Cleared so that validateAllHistories does not fetch the same states again.
                toFetchMap.clear();
            }
            for (UUID id : selectedStates.keySet()) {
                UUID state = getSelectedState(id, selectedStates, finalStates);
                if (state != null) {
                    // After the fetch above, every selected state should have a record here,
                    // giving its parent and name.
                    ItemProvider.VRecord v = stateCache.get(state);
                    UUID parent = v.parentId;
                    parentMap.put(id, parent);
                    if (parent != null)
                    {
                        // In this branch a parent without a selection is reported per child, with
                        // the item's id.
                        if (stateSelections.get(parent) == null) {
                            logError(errors, MessageFormat.format("The item {0} is present in the configuration in history, but has a parent {1} that is not present in the configuration", id.getUuidValue(), parent));
                        }
                        Collection<UUID> kids = kidsTable.get(parent);
                        if (kids == null)
                        {
                            kids = new ArrayList<UUID>();
                            kidsTable.put(parent, kids);
                        }
                        kids.add(id);
                    }
                    nameTable.put(id, v.name);
                }
            }
        }
        // Runs on the completed selections before the loop below removes entries from
        // stateSelections.
        checkForCycles(stateSelections, parentMap, component.getRootFolder().getItemId(), itemToItemType, errors);

        if (stateSelections.get(component.getRootFolder().getItemId()) == null)
        {
			logError(errors, 
                MessageFormat.format("The root folder {0} is not present in the current configuration",
                component.getRootFolder().getItemId().getUuidValue())
            );
        }
        // Only items whose stored handle is a folder can have children. A folder handle carrying
        // the selected state is built for each one.
        List<IFolderHandle> folders = new ArrayList<IFolderHandle>();

        for (Map.Entry<UUID, UUID> entry : stateSelections.entrySet())
        {
            IVersionableHandle item = items.get(entry.getKey());
            if (item instanceof IFolderHandle) {
                IFolderHandle folder = (IFolderHandle) item.getItemType().createItemHandle(entry.getKey(), entry.getValue());
                folders.add(folder);
            }
        }
        Map<UUID, UUID> seenItems = new HashMap<UUID, UUID>();
        Map<UUID, List<UUID>> multipleReferences = new HashMap<UUID, List<UUID>>();
        // Walks every folder's children. Each child's name must be present and unique within the
        // folder. The first visit removes the child from stateSelections and remembers the folder.
        // A later visit from another folder counts as a shared child. A child that was never in
        // stateSelections is reported as missing from the configuration. Example: X under F1 and
        // F2 gives multipleReferences X → [F1, F2]. Items never reached stay in stateSelections
        // and are treated as orphans further down.
        for (IFolderHandle folder : folders) {
            Collection<UUID> kids = kidsTable.get(folder.getItemId());
            if (kids == null) {
                continue;
			}
            Set<String> childNames = new HashSet<String>(kids.size());
            for (UUID childId : kids) {
                String name = nameTable.get(childId);
                if ((name == null) || name.isEmpty()) {
                    logError(errors, 
                        MessageFormat.format("The {0} {1} is a child of {2} {3} but has no name in history", 
                        itemToItemType.get(childId).getName(), 
                        childId.getUuidValue(),
                        folder.getItemType().getName(), 
                        folder.getItemId().getUuidValue())
                        );
                }
                if (!childNames.add(name)) {
                    logError(errors, 
                        MessageFormat.format("The {0} {1} has multiple children with the name {2} in history", 
                        folder.getItemType().getName(), 
                        folder.getItemId().getUuidValue(), 
                        name));
                }
                if (stateSelections.remove(childId) != null) {
                    seenItems.put(childId, folder.getItemId());
                    // The root folder must not be anyone's child.
                    if (childId.equals(component.getRootFolder().getItemId())) {
                            logError(errors, 
                                MessageFormat.format("The root folder {0} is a child of {1} {2} in the current configuration",
                                childId.getUuidValue(),
                                folder.getItemType().getName(),
                                folder.getItemId().getUuidValue()));
                    }
                } else {
                    UUID otherParent = seenItems.get(childId);
                    if (otherParent != null)
                    {
                        // The list starts with the folder that claimed the child first, so the
                        // message names every parent.
                        List<UUID> parents = multipleReferences.get(childId);
                        if (parents == null)
                        {
                            parents = new ArrayList<UUID>();
                            parents.add(otherParent);
                            multipleReferences.put(childId, parents);
                        }
                        parents.add(folder.getItemId());
                    } else {
                        logError(errors, 
                            MessageFormat.format("The {0} {1} is a child of {2} {3} but is missing from the configuration in history", 
                            itemToItemType.get(childId).getName(),
                            childId.getUuidValue(),
                            folder.getItemType().getName(),
                            folder.getItemId().getUuidValue()));
                    }
                }
            }

        }
        for (Map.Entry<UUID, List<UUID>> entry : multipleReferences.entrySet()) {
            IVersionableHandle child = items.get(entry.getKey());
            List<UUID> parents = entry.getValue();
            StringBuilder error = new StringBuilder();
            error.append("The ")
                .append(child.getItemType().getName())
                .append(" ")
                .append(child.getItemId().getUuidValue())
                .append(" in history is referenced ")
                .append(parents.size())
                .append(" times in the configuration. Parents: ");
            boolean first = true;
            for(UUID id : parents) {
                if (!first) {
                    error.append(", ");
                }
                error.append(id.getUuidValue());
                first = false;
            }
            logError(errors, error.toString());
        }
        // Apart from the root, anything no folder claimed has no place in the tree.
        for (UUID id : stateSelections.keySet()) {
            if (!id.equals(component.getRootFolder().getItemId())) {
                IVersionableHandle item = items.get(id);
                logError(errors, MessageFormat.format("The {0} {1} is orphaned in history", item.getItemType().getName(), item.getItemId().getUuidValue()));
            }
        }
        monitor.done();
    }

    /**
     * Validates one component entry of a workspace. The entry must belong to both the given
     * workspace and the given component, otherwise the call is rejected. The workspace is fetched
     * again so that its stream flag and name come from the stored item. A stream may not carry
     * conflicts or an active change set on the first node of its history list. A missing cached
     * configuration is reported, but validation continues. Progress: 1 tick each for the
     * workspace, the history and the configuration, and 97 for validateAllHistories.
     */
    public static void validateHistory(IScmHistoryGraphNodeService service, ServerSideItemProvider provider, 
                                       Workspace workspace, 
                                       IComponent component, 
                                       ComponentEntry entry, 
                                       String owner, 
                                       StringBuilder errors, 
                                       IProgressMonitor monitor) throws TeamRepositoryException {
		if (monitor == null) {
			monitor = NULL_MONITOR;
		}
		if ((entry == null) || !entry.getComponent().sameItemId(component) || !entry.getWorkspace().sameItemId(workspace))
		{
			throw new IllegalArgumentException();
		}
		String taskName = MessageFormat.format("Validating history for {0} ({1}) - {2}", workspace.getName(), owner, component.getName());
		monitor.beginTask(taskName, 100);

		workspace = (Workspace) fetchItem(workspace, provider, new SubProgressMonitor(monitor, 1));

		List conflicts = entry.getConflicts();
		if (workspace.isStream() && !conflicts.isEmpty()) {
			logError(errors, MessageFormat.format("The workspace {0} is a stream, but contains conflicts", workspace.getName()));
		}
		String nodeHash = entry.getHistoryGraphNode();
		List<HistoryGraphNode> graphNodes = fetchHistoryForHash(service, nodeHash, provider, new SubProgressMonitor(monitor, 1));
		if (provider.getConfiguration(entry, new SubProgressMonitor(monitor, 1)) == null) {
			logError(errors, MessageFormat.format("The workspace {0} does not have a cached configuration", workspace.getName()));
		}
		// No history nodes means there is nothing further to check.
		if (graphNodes.size() == 0) {
			monitor.done();
			return;
		}
		if (workspace.isStream() && graphNodes.get(0).getChangeSetStateId() != null) {
			logError(errors, MessageFormat.format("The workspace {0} is a stream but contains active change sets for component {1}", workspace.getName(), component.getName()));
		}
		validateAllHistories(service, provider, graphNodes, component, conflicts, errors, new SubProgressMonitor(monitor, 97));
		monitor.done();
	}

    /**
     * Every message becomes one line of the shared error text.
     */
    private static void logError(StringBuilder builder, String message) {
        builder.append(message)
        .append("\n");
    }
	
	/**
	 * Validates every component entry of a workspace and returns all messages. Of 1000 ticks, 100
	 * go to reading the entries. The rest are split evenly, with rounding carried forward so that
	 * they sum exactly. Within each component's share, a tenth goes to fetching the component and
	 * the remainder to validateHistory. With no entries, it returns empty text.
	 */
	public static String validateWorkspace(IScmHistoryGraphNodeService service, ServerSideItemProvider provider, IWorkspaceHandle handle, String owner, IProgressMonitor monitor) throws TeamRepositoryException
	{
		if (monitor == null) {
			monitor = NULL_MONITOR;
		}
		Workspace workspace = (Workspace) provider.fetchItem(handle, monitor);
		int ticks = 1000;
		monitor.beginTask(new StringBuilder("Validating workspace ").append(workspace.getName()).toString(), ticks);
		StringBuilder errors = new StringBuilder();
		Collection<ComponentEntry> components = provider.fetchComponentEntriesFor(workspace, new SubProgressMonitor(monitor, 100));
		ticks -= 100;
		int numComponents = components.size();
		if (numComponents == 0) {
			return errors.toString();
		}
		Iterator<ComponentEntry> it = components.iterator();
		for (int i = 0; i < numComponents; i++) {
			// ticks − 1000 + 1000·(i+1)/n gives each component its share of what remains. Example:
			// 900 ticks and 3 components give 233, then 333, then 334, and ticks ends at 0.
			int work = ticks - 1000 + 1000 * (i + 1) / numComponents;
			ticks -= work;
			int subWork = work / 10;
			ComponentEntry entry = it.next();
			IComponent component = (IComponent) fetchItem(entry.getComponent(), provider, new SubProgressMonitor(monitor, subWork));
			validateHistory(service, provider, workspace, component, entry, owner, errors, new SubProgressMonitor(monitor, work - subWork));
		}
		monitor.done();
        return errors.toString();
	}

	
    /**
     * Same as the all-component form, except that only the entry for the given component is
     * validated. The component object is used as passed, so nothing is fetched for it.
     */
    public static String validateWorkspace(IScmHistoryGraphNodeService service, ServerSideItemProvider provider, IWorkspaceHandle handle, IComponent component, String owner, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (monitor == null) {
            monitor = NULL_MONITOR;
        }
        Workspace workspace = (Workspace) provider.fetchItem(handle, monitor);
        int ticks = 1000;
        monitor.beginTask(new StringBuilder("Validating workspace ").append(workspace.getName()).toString(), ticks);
        StringBuilder errors = new StringBuilder();
        Collection<ComponentEntry> components = provider.fetchComponentEntriesFor(workspace, new SubProgressMonitor(monitor, 100));
        ticks -= 100;
        int numComponents = components.size();
        if (numComponents == 0) {
            return errors.toString();
        }
        Iterator<ComponentEntry> it = components.iterator();
        for (int i = 0; i < numComponents; i++) {
            int work = ticks - 1000 + 1000 * (i + 1) / numComponents;
            ticks -= work;
            int subWork = work / 10;
            ComponentEntry entry = it.next();
            if (entry.getComponent().sameItemId(component)) {
                validateHistory(service, provider, workspace, component, entry, owner, errors, new SubProgressMonitor(monitor, work - subWork));
            }
        }
        monitor.done();
        return errors.toString();
    }

	/**
	 * Convenience form that collects the messages for one component into a new StringBuilder and
	 * returns its text.
	 */
	public static String validateHistory(IScmHistoryGraphNodeService service, ServerSideItemProvider provider, Workspace workspace, IComponent component, String owner, IProgressMonitor monitor) throws TeamRepositoryException
	{
		if (monitor == null) {
			monitor = NULL_MONITOR;
		}
        StringBuilder errors = new StringBuilder();
        validateHistory(service, provider, workspace, component, owner, errors, monitor);

		return errors.toString();
	}
	/**
	 * Finds the workspace's entry for the component, using 5 of 100 ticks, and validates it with
	 * the remaining 95. If several entries match, the last one is used. A missing entry is
	 * reported rather than thrown.
	 */
	public static void validateHistory(IScmHistoryGraphNodeService service, 
                                       ServerSideItemProvider provider, 
                                       Workspace workspace, 
                                       IComponent component, String owner, StringBuilder errors, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Collection<ComponentEntry> entries = provider.fetchComponentEntriesFor(workspace, progress.newChild(5));
		ComponentEntry entry = null;
		for (ComponentEntry e : entries) {
			if (e.getComponent().sameItemId(component)) {
				entry = e;
			}
		}
		entries = null;
		if (entry == null) {
			logError(errors, MessageFormat.format("The workspace {0} does not contain entry for component {1}", workspace.getName(), component.getName()));
		} else {
			validateHistory(service, provider, workspace, component, entry, owner, errors, progress.newChild(95));
		}
		progress.done();
	}

    /**
     * Standalone validation of one change set. It builds a cache by fetching every before and
     * after state of the change set, which validateChangeSet needs, then validates.
     */
    public static String validateChangeSet(IChangeSet cs, IComponent component, ServerSideItemProvider provider, IProgressMonitor monitor) throws TeamRepositoryException {
        Map<UUID, ItemProvider.VRecord> cache = new HashMap<UUID, ItemProvider.VRecord>();
        Map<UUID, IVersionableHandle> toFetch = new HashMap<UUID, IVersionableHandle>();
        cache = updateStateCacheWithCS(cs, cache, toFetch);
        fetchStatesForCache(cache, toFetch, provider, NULL_MONITOR);

        return validateChangeSet(cs, component, cache);
    }


    /**
     * Checks the items changed in the current transaction in three stages: components, then change
     * sets, then new history graph nodes. It stops at the first stage that produces any text, so
     * later stages run only when earlier ones are clean.
     */
    public static String validateModifiedItems(ScmTransactionContext context) throws TeamRepositoryException {
        StringBuilder errors = new StringBuilder();
        STCItemProvider provider = new STCItemProvider(context);

        validateModifiedComponents(errors, provider);
        if (errors.length() != 0) {
            return errors.toString();
        }
        validateModifiedChangesets(errors, provider);
        if (errors.length() != 0) {
            return errors.toString();
        }
        validateModifiedHistoryGraphNodes(errors, context);
        return errors.toString();
    }

    /**
     * Each new node must not rank below its ancestor (equal rank passes here), and an active
     * ancestor must not be followed by a closed node.
     */
    private static void validateModifiedHistoryGraphNodes(StringBuilder errors, ScmTransactionContext context) throws TeamRepositoryException {
        Collection<HistoryGraphNode> newNodes = context.getNewHistoryGraphNodes();
        for (HistoryGraphNode node : newNodes) {
            String ancestorHash = node.getAncestorHash();
            if (ancestorHash != null) {
                HistoryGraphNode ancestor = context.fetchHistoryGraphNode(ancestorHash);
                if (node.getRank() < ancestor.getRank()) {
                    logError(errors, "new graph nodes are not properly ranked");
                }
                if (ancestor.getChangeSetStateId() != null && node.getChangeSetStateId() == null) {
                    logError(errors, "Cannot have active change sets before closed change sets");
                }
            }
        }
    }


    /**
     * Every modified component needs an ownership record. Owners are matched to components by
     * position: a count mismatch is reported once, and each position whose owner is null or beyond
     * the end of the owners list is reported per component.
     */
    private static void validateModifiedComponents(StringBuilder errors, InTransactionItemProvider provider) throws TeamRepositoryException {
        Collection<IItemHandle> comps = provider.getModifiedItemsForType(IComponent.ITEM_TYPE);
        if (comps.isEmpty()) {
            return;
        }
        List<IComponentHandle> components = new ArrayList<IComponentHandle>();
        for (IItemHandle comp : comps) {
            components.add((IComponentHandle) comp);
        }
        List<IAuditableHandle> owners = provider.getComponentOwners(components, null);
        if (owners.size() != components.size()) {
            errors.append("Missing a component ownership record");
        }
        for (int i = 0; i < components.size(); i++) {
            IComponentHandle comp = components.get(i);
            IAuditableHandle owner = i < owners.size() ? owners.get(i) : null;
            if (owner == null) {
                errors.append(new StringBuilder("Missing component ownership record for IComponent ").append(comp.getItemId().getUuidValue()).toString());
            }
        }
    }


    /**
     * Fetches every modified change set and skips null results. It then fetches each distinct
     * component once, and all referenced states in one batched pass. Each change set is validated
     * against that shared cache, and the messages are appended in the order the change sets were
     * fetched.
     */
    @SuppressWarnings("unchecked")
    public static void validateModifiedChangesets(StringBuilder errors, InTransactionItemProvider provider) throws TeamRepositoryException {
        Collection modified = provider.getModifiedItemsForType(IChangeSet.ITEM_TYPE);
        List<IManagedItemHandle> modifiedL = new ArrayList<IManagedItemHandle>(modified);
        List<IManagedItem> items = fetchItems(modifiedL, provider, NULL_MONITOR);
        List<IChangeSet> cs = new ArrayList<IChangeSet>();
        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        for (IManagedItem i : items) {
            if (i != null) {
                IChangeSet c = (IChangeSet)i;
                cs.add(c);
                IComponentHandle cmp = c.getComponent();
                // Keyed by component id, so change sets in the same component share a single
                // component fetch.
                components.put(cmp.getItemId(), cmp);
            } 
        }
        List<IManagedItem> fComponents = fetchItems(new ArrayList<IComponentHandle>(components.values()), provider, NULL_MONITOR);
        components = null;
        // Capacity size / 0.75 fills the map without rehashing at the default load factor.
        Map<UUID, IComponent> comp = new HashMap<UUID, IComponent>((int)(fComponents.size() / 0.75));
        for (IManagedItem i : fComponents) {
            comp.put(i.getItemId(), (IComponent)i);
        }
        Map<UUID, ItemProvider.VRecord> cache = new HashMap<UUID, ItemProvider.VRecord>();
        Map<UUID, IVersionableHandle> toFetch = new HashMap<UUID, IVersionableHandle>();
        cache = updateStateCacheWithCS(cs, cache, toFetch);
        fetchStatesForCache(cache, toFetch, provider, NULL_MONITOR);
        for (IChangeSet c : cs) {
            errors.append(validateChangeSet(c, comp.get(c.getComponent().getItemId()) , cache));
        }
	}

	/**
	 * All members are static, so there is no need to create an instance.
	 */
	private HistoryValidator(){
        //Nothing
	}

    /**
     * Picks one side of a change, so that addToUniquenessLog can check before states and after
     * states with the same code.
     */
    private static interface StateSelector {
        IVersionableHandle getState(IChange change);
    }
}
