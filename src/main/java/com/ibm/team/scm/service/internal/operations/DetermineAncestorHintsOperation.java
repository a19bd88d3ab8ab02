package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.FolderHandle;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class DetermineAncestorHintsOperation extends ScmServiceOperation {

	public enum HistorySource {
		COMPONENT_ENTRY,
		HISTORY_GRAPH_NODE;
	}

	public static class HistoryTriple {
		public String hgnValue;
		public HistorySource source;
		public ConfigurationHandle config;

		public HistoryTriple(final String h, final HistorySource src, final ConfigurationHandle config) {
			hgnValue = h;
			source = src;
			this.config = config;
		}
	}

	/**
	 * Picks the history source in a fixed order: change history handle, then graph node id, then
	 * baseline, then workspace/component pair. The first non-null one wins and the rest are
	 * ignored.
	 */
	public static HistoryTriple getHistoryTriple(final ScmTransactionContext rtc, final ServiceConfigurationProvider provider) throws TeamRepositoryException {
		final ConfigurationProvider configProvider = (ConfigurationProvider) provider;
		final ConfigurationHandle configHandle = configProvider.getConfiguration();
		if (configHandle != null) {
			throw new IllegalArgumentException();
		}
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		final ChangeHistoryHandle changeHistory = configProvider.getChangeHistory();
		if (changeHistory != null) {
			// The change history id must map to a stored graph node. A missing node is logged and
			// thrown as an IllegalStateException rather than treated as "no history".
			final HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(changeHistory.getItemId());
			if (hgn == null) {
				final IllegalStateException ise = new IllegalStateException("We should find a history graph node for this uuid");
				rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise;
			}

			final String hgnId = hgn.getHashIdentifier();
			return new HistoryTriple(hgnId, HistorySource.HISTORY_GRAPH_NODE, rtc.getConfigForHistoryGraphNode(hgnId));
		}
		final String hgnId = configProvider.getGraphNodeId();
		if (hgnId != null) {
			return new HistoryTriple(hgnId, HistorySource.HISTORY_GRAPH_NODE, rtc.getConfigForHistoryGraphNode(hgnId));
		}
		final IBaselineHandle baseline = configProvider.getBaseline();
		if (baseline != null) {
			// Read access is checked on the baseline before it is fetched.
			validator.checkReadAccess(baseline);
			final Baseline b = rtc.fetchLatest(baseline);
			return new HistoryTriple(b.getHistoryGraphNode(), HistorySource.HISTORY_GRAPH_NODE, rtc.getConfigForHistoryGraphNode(b.getHistoryGraphNode()));
		}
		final WorkspaceComponentPair workspaceComponentPair = configProvider.getWorkspaceComponentPair();
		if (workspaceComponentPair == null) {
			final IllegalStateException ise = new IllegalStateException("Should not be reachable : invalid historyProvider");
			rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		final IWorkspaceHandle ws = workspaceComponentPair.getWorkspace();
		final IComponentHandle comp = workspaceComponentPair.getComponent();
		// Read access is checked on the workspace and component before the entry lookup.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(ws, comp);
		final ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, comp, rtc);
		if (entry == null) {
			ComponentUtils.throwNotInWorkspaceException(comp, rtc);
		}
		// Records a time dependency on the component entry, since its graph node is what the
		// returned triple points at.
		rtc.addChangeHistoryTimeDependency(entry);
		return new HistoryTriple(entry.getHistoryGraphNode(), HistorySource.COMPONENT_ENTRY, rtc.getConfigForComponentEntry(ws, comp));
	}

    // the config handle that was passed through from the original call
    private final ConfigurationHandle configHandle;
    // the map to keep track of each UUID's folder parent and name in that folder...
    private final Map<UUID, ParentDuple> parentMap;
    private final IVersionableHandle[] items;
    private final HistoryTriple triple;

    // Parent folder of an item and the item's name in that folder
    private static class ParentDuple {
    	public final FolderHandle parent;
    	public final String name;
    	public ParentDuple(final FolderHandle folder, final String key) {
    		parent = folder;
    		name = key;
    	}
    }

    /**
     * configHandle and the handle array are required. The triple is stored as given and only its
     * hgnValue is used, when history is searched.
     */
    public DetermineAncestorHintsOperation(final ScmTransactionContext rtc, final ConfigurationHandle configHandle, final HistoryTriple triple, final IVersionableHandle[] versionableItemHandles) {
        super(rtc);
        if (configHandle == null || versionableItemHandles == null) {
            throw new IllegalArgumentException();
        }
        this.configHandle = configHandle;
        this.triple = triple;
        items = versionableItemHandles;
        parentMap = new HashMap<UUID, ParentDuple>();
    }

	@Override
	public IAncestorReport[] run(final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	operationStart();
    	// Keyed by item id, so duplicate handles in items are resolved only once. The report array
    	// still has one entry per input position.
    	final Map<UUID,IVersionableHandle> toResolve = new HashMap<UUID,IVersionableHandle>(ConfigUtil.tableForItemsTolerateDuplicates(Arrays.asList(items)));
    	final Set<UUID> unresolved = new HashSet<UUID>();
    	FolderHandle rootFolderHandle = null;

		while (!toResolve.isEmpty()) {
			// basic locate ancestors for just these UUIDs, filling in anything we can
			final IVersionableHandle[] items = toResolve.values().toArray(new IVersionableHandle[toResolve.size()]);
			final AncestorReport[] reports = ConfigurationUtils.basicLocateAncestors(configHandle, items, rtc);
			// record everything we find in this first pass
			for (int i = 0; i < reports.length; i++) {
				final List<INameItemPair> parents = reports[i].getNameItemPairs();
				if (!parents.isEmpty()) {
					// The iterator starts at the end of the list. The first previous() is the item
					// itself, and each further step moves one folder up, so the list runs from the
					// root down to the item.
					ListIterator<INameItemPair> it = reports[i].getNameItemPairs().listIterator(reports[i].getNameItemPairs().size());
					INameItemPair last = it.previous();
					// might have more generations up, but getting rid of twice removed folders
					// will now be someone else's problem, due to changing overall problem into
					// "determine parent of each item and record it locally"
					toResolve.remove(last.getItem().getItemId());
					while (it.hasPrevious()) {
						final INameItemPair parent = it.previous();
						// Each entry stores the child's name within its direct parent. The walk
						// ends with last holding the topmost folder.
						parentMap.put(last.getItem().getItemId(), new ParentDuple((FolderHandle)parent.getItem(), last.getName()));
						last = parent;
					}
					// Only the first root seen is kept. Its null parent is the terminator that
					// getResult relies on to finish a chain.
					if (rootFolderHandle == null) {
						rootFolderHandle = (FolderHandle)last.getItem();
						parentMap.put(rootFolderHandle.getItemId(), new ParentDuple(null,null));
					}
				}
			}
			if (toResolve.isEmpty()) {
				break;
			}
			// still had items we couldn't resolve, find folder ancestor parent info from history...
			// but first we succeeded in finding one ancestor for everything
			// s.t. rename could only have happened to one of the remaining ancestors of each remaining item
			final IVersionableHandle[] batch = new IVersionableHandle[toResolve.size()];
			// UUIDs to resolve this time (we'll move unresolved ones to "unresolved" at the end)
			final Set<UUID> unresolvedBatchItems = new HashSet<UUID>();
			// build our batch of items to try to find rename history for...
			int idx = 0;
			for (final IVersionableHandle item : toResolve.values()) {
				// A skipped item leaves a null slot at the end of batch, because the array was
				// sized before filtering.
				if (parentMap.containsKey(item.getItemId())) {
					continue; // another item's resolution may have resolved it after we generated the toResolve list
				}
				batch[idx++] = item;
				unresolvedBatchItems.add(item.getItemId());
			}
			// find which change sets affect these items, continue while we still need to find something
			// and there is something to find...
			final Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> changeSets = getHistoryChangeSets(batch);
			try {
				// Paging continues while batch items remain. For items left unresolved by earlier
				// passes, it only continues within the current page, so they never force extra
				// pages to be fetched.
				while ( (unresolvedBatchItems.size() > 0 && changeSets.hasNext(2048)) || (unresolved.size()>0 && changeSets.pageHasNext(2048))) {
					final Map.Entry<HistoryGraphNode, ChangeSet> affecting = changeSets.next(2048);
					// determine which of our batch items and/or previously unresolved items can be found in this changeset. If any, remove from both sets
					final Set<UUID> newlyResolved = resolveItemsInChangeSet(unresolvedBatchItems, unresolved, affecting.getValue());
					if (!newlyResolved.isEmpty()) {
						unresolved.removeAll(newlyResolved);
						unresolvedBatchItems.removeAll(newlyResolved);
						// any folder parents of unresolved may have been too-old
						// we'll resolve them now, or in a future batch...
					}
				}
				// Whatever history did not explain is marked unresolved so no later pass queues it
				// again. Together with the parentMap check below, this keeps the outer loop
				// finite.
				unresolved.addAll(unresolvedBatchItems); // mark the rest as unresolved for this configuration
			} finally {
				changeSets.close();
			}

			// work with the just-resolved items to build the toResolve list for the next pass...
			toResolve.clear();
			for (final Map.Entry<UUID,ParentDuple> e : parentMap.entrySet()) {
				final ParentDuple p=e.getValue();
				if(p.parent == null ) {
					// shouldn't be possible after the first pass (we save a root as soon as we see it)
					if (rootFolderHandle == null) {
						rootFolderHandle = (FolderHandle)IFolder.ITEM_TYPE.createItemHandle(e.getKey(), null);
					}
					continue;
				}
				// Only parents not yet known and not given up on are queued. toResolve therefore
				// empties once every chain reaches a known folder or an unresolved one.
				if (!unresolved.contains(p.parent.getItemId()) && !parentMap.containsKey(p.parent.getItemId())) {
					// repeat for this folder as well, if not already resolved or noted as unresolvable
					toResolve.put(p.parent.getItemId(), p.parent);
				}
			}
		}
		return getResult();
	}

    /**
     * Determine which items of toResolve or unresolved are changed in this change set,
     * and record their parent folder and name.
     * @param toResolve
     * @param unresolved
     * @param cs
     * @return the resolved items' UUIDs from this change set (to be removed from the toResolve or unresolved lists)
     * @throws TeamRepositoryException
     */
   private Set<UUID> resolveItemsInChangeSet(final Set<UUID> toResolve, Set<UUID> unresolved, final ChangeSet cs) throws TeamRepositoryException {
        // Collects the ids that received a parentMap entry from this change set, so the caller can
        // remove them from both sets.
        final Set<UUID> resolved = new HashSet<UUID>();
		for (final IChange change : cs.changes()) {
			final UUID id = change.item().getItemId();
			// An id already handled in this change set, or one in neither set, is skipped. Later
			// changes to the same item in the same set therefore do not overwrite the first.
			if (resolved.contains(id) || !( toResolve.contains(id) || unresolved.contains(id)) ) {
				continue; // known or unwanted
			}
			// The after state is preferred, then the before state, then the first non-null merge
			// state. A change with none of these resolves nothing and leaves the id in place.
			IVersionableHandle state = change.afterState();
			if (state == null) {
				state = change.beforeState();
			}
			if (state == null) {
				final Iterator iterator = change.mergeStates().iterator();
				while (iterator.hasNext()) {
					final IVersionableHandle h = (IVersionableHandle) iterator.next();
					if (h != null) {
						state = h;
						break;
					}
				}
			}
			if (state != null) {
				resolveState(state);
				resolved.add(id);
			}
		}
		return resolved;
	}

    private void resolveState(final IVersionableHandle state) throws TeamRepositoryException {
    	final IVersionable full = rtc.scmItemService().fetchStateTrusted(state, null);
    	// Overwrites any earlier entry for this item with the parent and name taken from the
    	// chosen state.
    	parentMap.put(full.getItemId(), new ParentDuple((FolderHandle)full.getParent(), full.getName()));
	}

	private Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> getHistoryChangeSets(final IVersionableHandle[] handles) throws TeamRepositoryException {
		return rtc.getChangeSetsAffectingVersionableItemsIterator(triple.hgnValue, handles, false, false);
	}

    private IAncestorReport[] getResult() throws TeamRepositoryException {
    	// One report per original input position, duplicates included, in the same order as items.
    	final IAncestorReport[] reports = new IAncestorReport[items.length];
    	for (int i=0; i<items.length; i++) {
    		final IAncestorReport report = ScmDtoFactory.eINSTANCE.createAncestorReport();
    		// get the ancestors for items[i]
    		final List<INameItemPair> pairs = new ArrayList<INameItemPair>();
    		Object o = items[i];
    		while (true) {
    			// The walk climbs parentMap from the item. A missing entry stops it and leaves the
    			// report empty, so partial chains are never returned.
    			final ParentDuple p = parentMap.get(((IVersionableHandle)o).getItemId());
    			if (p == null) {
    				break;
    			}
    			final NameItemPair pair = ScmDtoFactory.eINSTANCE.createNameItemPair();
    			CompatibilityUtil.checkItems((IVersionableHandle)o);
    			pair.setItem((IVersionableHandle)o);
    			// This is the item's name inside its parent. The root's entry has a null name.
    			pair.setName(p.name);
    			pairs.add(pair);
    			o = p.parent;
				// Reaching a null parent means the chain ended at the recorded root. The pairs
				// were gathered item-first, so they are reversed to read from the root down,
				// matching the order basicLocateAncestors uses.
				if (o==null) {
					// The last parent recorded when walking up the entire ancestry of the item
					Collections.reverse(pairs);
					report.getNameItemPairs().addAll(pairs);
					// we're done, break out.
					break;
				}
    		}
    		reports[i] = report;
    	}
    	return reports;
	}
}
