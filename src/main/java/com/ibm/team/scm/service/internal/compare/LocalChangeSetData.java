/*
 * Supplies change set data for a locally bound component, reading through the transaction context
 * of the owning LocalComponentData. getActiveChanges walks the component's history graph from its
 * current node while nodes hold active change sets. It batch-loads those change sets into a
 * per-instance cache through ensureCached, then merges their changes into one map keyed by item
 * id. fetchChangeSet, getChanges and isActive read from that cache and fetch a single change set
 * on a miss. fetchChangeSets loads handles in slices of at most 2048.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.service.internal.ScmAtomicityException;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.StateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link AbstractChangeSetData} for a locally-bound component.
 *
 */
public class LocalChangeSetData extends AbstractChangeSetData {
	
	/**
	 * Fetched change sets keyed by change set item id; only ensureCached adds entries and nothing
	 * removes them, so they last as long as this instance.
	 */
	private final Map/*<UUID, ChangeSet>*/ changeSetCache = new HashMap();
	private final LocalComponentData localComponentData;
	
	public LocalChangeSetData(LocalComponentData localComponentData) {
		this.localComponentData = localComponentData;
	}

	/**
	 * Return a map of changes across all active change sets of the component involved in this comparison.
	 */
	public Map/*<UUID, Change>*/ getActiveChanges() throws TeamRepositoryException {
		ArrayList/*<ChangeSetHandle>*/ active = new ArrayList();
		// The walk starts at the history graph node of the component entry; the 5 given to hasNext
		// and next is passed through to the iterator on each call.
		Merger.ScmIterator/*<HistoryGraphNode>*/ it = localComponentData.getRtc().getHistoryGraphNodeIterator(localComponentData.getEntry().getHistoryGraphNode());
		try {
			while (it.hasNext(5)) {
				HistoryGraphNode gn = (HistoryGraphNode) it.next(5);
				// The walk stops at the first node without an active change set, so only the
				// unbroken run at the head is collected: nodes A active, B active, C closed, D
				// active yield A and B only.
				if (!gn.containsActiveChangeSet()) break;
				active.add(gn.getChangeSetHandle());
			}
		}
		finally {
			// Closing in finally releases the iterator even when reading a node throws.
			it.close();
		}
		/*
		 * If there are no active change sets, then there is nothing to do.
		 */
		Map/*<UUID,Change>*/ result = new HashMap();
		if (active.isEmpty()) return result;

		/*
		 * Fetch all the active change sets in one batch and cache them. For each
		 * change set record all of its changes in the map, keyed by item id.
		 */
		ensureCached(active);
		for (Iterator iter = active.iterator(); iter.hasNext();) {
			ChangeSetHandle changeSetHandle = (ChangeSetHandle) iter.next();
			// The cache holds the latest state, so a change set the graph showed as active but now
			// closed means history changed during the walk; the method aborts rather than mix the
			// two views.
			if (!isActive(changeSetHandle)) throw new ScmAtomicityException("Active change set has been concurrently closed");
			Collection changes = getChanges(changeSetHandle);
			
			for (Iterator iterator2 = changes.iterator(); iterator2.hasNext();) {
				Change change = (Change) iterator2.next();
				// Keyed by item id, so a change set later in the list replaces an earlier change
				// set's change for the same item.
				result.put(change.getItem().getItemId(), change);
			}
		}
		return result;
	}
	
	protected Collection/*<Change>*/ getChanges(ChangeSetHandle csh) throws TeamRepositoryException {
		ChangeSet changeSet = fetchChangeSet(csh);
		return changeSet.getChanges();
	}
	
	public void updateStateCache(List/*<IVersionableHandle>*/ states, IVersionablePropertyCache cache) throws TeamRepositoryException {
		StateUtils.fetchVersionableProperties(states, localComponentData.getRtc(), cache);
	}

	/**
	 * Only handles whose item id is not yet cached are fetched; if the input repeats an uncached
	 * handle, it is fetched twice and the later put wins.
	 */
	protected void ensureCached(List/*<ChangeSetHandle>*/ changeSetHandles) throws TeamRepositoryException {
		List/*<ChangeSetHandle>*/ toFetch = new ArrayList(changeSetHandles.size());
		for (Iterator iter = changeSetHandles.iterator(); iter.hasNext();) {
			ChangeSetHandle changeSetHandle = (ChangeSetHandle) iter.next();
			if (!changeSetCache.containsKey(changeSetHandle.getItemId())) {
				toFetch.add(changeSetHandle);
			}
		}
		if (!toFetch.isEmpty()) {
			List/*<Item>*/ fetchChangeSets = fetchChangeSets(toFetch);
			for (Iterator iter = fetchChangeSets.iterator(); iter.hasNext();) {
				Item item = (Item) iter.next();
				// Each fetched item is cast to ChangeSet and stored under its own item id.
				changeSetCache.put(item.getItemId(), (ChangeSet) item);
			}
		}
	}
	
	/**
	 * Fetches in slices of 2048: for 5000 handles, slice 0 covers 0 to 2048, slice 1 covers 2048
	 * to 4096, and slice 2 covers 4096 to 5000; results are appended in slice order, and an empty
	 * list makes no fetch.
	 */
	public List/*<Item>*/ fetchChangeSets(List/*<ChangeSetHandle>*/ changeSetHandles) throws TeamRepositoryException {
		int left = changeSetHandles.size();
		List/*<Item>*/ result = new ArrayList(left);
		for (int i = 0; left > 0; ++i) {
			int from = 2048 * i;
			int size = Math.min(2048, left);
			List fetched = localComponentData.getRtc().fetchLatest(changeSetHandles.subList(from, from + size));
			result.addAll(fetched);
			left -= size;
		}
		return result;
	}

	/**
	 * A cache miss fetches the change set directly but does not store it, so repeated misses for
	 * the same handle fetch it again.
	 */
	protected ChangeSet fetchChangeSet(ChangeSetHandle csh) throws TeamRepositoryException {
		ChangeSet changeSet = (ChangeSet) changeSetCache.get(csh.getItemId());
		if (changeSet == null) {
			changeSet = localComponentData.getRtc().fetchLatest(csh);
		}
		return changeSet;
	}

	protected List/*<ChangeSetHandle>*/ getChangeSetsAfterBasis() throws TeamRepositoryException {
		return localComponentData.getChangeSetsAfterBasis();
	}
	
	protected boolean isActive(ChangeSetHandle csh) throws TeamRepositoryException {
		ChangeSet changeSet = fetchChangeSet(csh);
		return changeSet.isActive();
	}
	
}
