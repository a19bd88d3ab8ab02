/*
 * Comparison data for a locally bound component, tied to a history graph node, a basis baseline, a
 * transaction context and an optional component entry. Its queries walk baseline, history graph
 * and historic basis iterators obtained from the context, and close each one in a finally block.
 * Calls about change sets are handed to a LocalChangeSetData that is created on first use and then
 * shared, so its change set cache serves every later call.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;
import com.ibm.team.scm.service.internal.utils.ItemHistoryMap;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.NameParentInfoCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link IComponentData} for a locally-bound component.
 *
 */
public class LocalComponentData extends LocalChangeHistoryData implements IComponentData {

	/**
	 * Fixed at construction, either from the entry's basis or passed in directly.
	 */
	private final BaselineHandle basis;
	private LocalChangeSetData changeSetData;
	
	public LocalComponentData(ComponentEntry entry, ScmTransactionContext rtc) {
		this(entry.getHistoryGraphNode(), (BaselineHandle) entry.getBasis(), rtc, entry);
	}
	
	/**
	 * Instances built here have no component entry, so getEntry returns null and isReplacedBasis
	 * refuses them.
	 */
	public LocalComponentData(String hgn, BaselineHandle basis, ScmTransactionContext rtc) {
		this(hgn, basis, rtc, null);
	}

	/**
	 * @param entry may be null
	 */
	private LocalComponentData(String hgn, BaselineHandle basis, ScmTransactionContext rtc, ComponentEntry entry) {
		super(hgn, entry, rtc);
		this.basis = basis;
	}
	
	public BaselineHandle getBasis() {
		return basis;
	}

	/**
	 * Returns the first baseline from the mediator's iterator for the given graph node whose item
	 * id is not in excludes, or null once the iterator runs out; excludes must be non-null.
	 */
	public BaselineHandle findBaselineOfGraphNode(String historyGraphNode, Set/*<UUID>*/ excludes) throws TeamRepositoryException {

		Merger.ScmIterator/*<BaselineWrapper>*/ baselineIterator = getRtc().getScmMediator().getBaselineIterator(historyGraphNode);
		try {
			while (baselineIterator.hasNext(2048)) {
				BaselineWrapper wrapper = (BaselineWrapper) baselineIterator.next(2048);
				if (excludes.contains(wrapper.getHandle().getItemId())) continue;
				return wrapper.getHandle();
			}
		}
		finally {
			baselineIterator.close();
		}
		return null;
	}

	public List/*<String>*/ getRecentHistoryGraphNodes() throws TeamRepositoryException {
		int max = 2048;
		List/*<String>*/ result = new ArrayList(max);
		
		// Same iterator source that LocalChangeSetData uses, here started from this data's own
		// graph node.
		Merger.ScmIterator/*<HistoryGraphNode>*/ nodeIterator = getRtc().getHistoryGraphNodeIterator(getGraphNode());
		try {
			// max drops by one per node, so at most 2048 hash identifiers are gathered, and the
			// value passed to next shrinks as the list grows: 2048 on the first call, 2047 on the
			// second, and so on.
			while (nodeIterator.hasNext(max) && max > 0) {
				HistoryGraphNode graphNode = (HistoryGraphNode) nodeIterator.next(max--);
				result.add(graphNode.getHashIdentifier());
			}
		}
		finally {
			nodeIterator.close();
		}
		return result;
	}
	
	public List/*<HistoricBasisEntry>*/ getRecentHistoricEntries() throws TeamRepositoryException {
		int max = 512;
		List/*<HistoricBasisEntry>*/ result = new ArrayList(max);
		
		// Iterates the historic basis entries of this data's component entry.
		Merger.ScmIterator/*<HistoricBasisEntry>*/ nodeIterator = getRtc().getHistoricBasisIterator(getComponentEntry());
		try {
			// Same countdown as above, capped at 512 entries.
			while (nodeIterator.hasNext(max) && max > 0) {
				HistoricBasisEntry next = (HistoricBasisEntry) nodeIterator.next(max--);
				result.add(next);
			}
		}
		finally {
			nodeIterator.close();
		}
		return result;
	}

	public EraTracker getEraTracker() {
		return new EraTracker(getRtc().getLog());
	}
	
	/**
	 * Lists the change sets after the basis, oldest first. Each node yielded from the current
	 * graph node is prepended until the basis node appears. For nodes C3, C2, C1, then the basis,
	 * the result is [C1, C2, C3]. If the basis node never appears, everything walked is returned.
	 */
	public List/*<ChangeSetHandle>*/ getChangeSetsAfterBasis() throws TeamRepositoryException {
		Baseline baseline = getRtc().fetchLatest(getBasis());
		String startingHash = getGraphNode();
		String basisHash = baseline.getHistoryGraphNode();
		// If the current node is the basis node, nothing lies after the basis, and the shared
		// immutable empty list is returned.
		if (basisHash.equals(startingHash)) return Collections.EMPTY_LIST;
		
		LinkedList/*<ChangeSetHandle>*/ results = new LinkedList();
		
		// The inherited distinctChangeSets size, or 10 when that field is null, is the value
		// passed to the iterator's hasNext and next.
		int sizeGuess = (distinctChangeSets != null)? distinctChangeSets.size(): 10;
		Merger.ScmIterator/*<HistoryGraphNode>*/ iterator = getRtc().getHistoryGraphNodeIterator(startingHash);
		try {
			while (iterator.hasNext(sizeGuess)) {
				HistoryGraphNode node = (HistoryGraphNode) iterator.next(sizeGuess);
				if (node.getHashIdentifier().equals(basisHash)) return results;
				results.addFirst(node.getChangeSetHandle());
			}
		}
		finally {
			iterator.close();
		}
		return results;
	}

	public boolean isReplacedBasis(BaselineHandle localBasisHandle, List outgoingChangeSets, List outgoingAfterBasis) throws TeamRepositoryException {
		ComponentEntry entry = getEntry();
		// A component entry is needed here; instances from the three-argument public constructor
		// have none.
		if (entry == null) throw new IllegalStateException("Data must have a component entry to determine if a replace occurred");
		return ChangeHistoryUtils.isReplacedBasis(entry, localBasisHandle, outgoingChangeSets, outgoingAfterBasis, getRtc());
	}
	
	public ComponentEntry getEntry() {
		return getComponentEntry();
	}

	public Map/*<UUID, Change>*/ getActiveChanges() throws TeamRepositoryException {
		return getChangeSetData().getActiveChanges();
	}
	
	public void populateItemHistory(List/*<ChangeSetHandle>*/ changeSetHandles, ItemHistoryMap itemHistories, IVersionablePropertyCache cache, Map/*<UUID,IVersionableHandle>*/ affectedItems) throws TeamRepositoryException {
		getChangeSetData().populateItemHistory(changeSetHandles, itemHistories, cache, affectedItems);
	}

	public Set/*<UUID>*/ getAffectedItemIds(List/*<ChangeSetHandle>*/ changeSetHandles) throws TeamRepositoryException {
		return getChangeSetData().getAffectedItemIds(changeSetHandles);
	}

	/**
	 * Synchronized, so concurrent first calls create one LocalChangeSetData, and every caller
	 * shares its cache.
	 */
	private synchronized LocalChangeSetData getChangeSetData() {
		if (changeSetData == null) changeSetData = new LocalChangeSetData(this);
		return changeSetData;
	}

	/**
	 * Bulk loads a list of change set handles
	 * @param changeSetHandles
	 * @return list of items loaded
	 */
	public List/*<Item>*/ fetchChangeSets(List/*<ChangeSetHandle>*/ changeSetHandles) throws TeamRepositoryException {
		return getChangeSetData().fetchChangeSets(changeSetHandles);
	}
	
	public void updateStateCache(List/*<IVersionableHandle>*/ states, NameParentInfoCache cache) throws TeamRepositoryException {
		getChangeSetData().updateStateCache(states, cache);
	}
	
}
