/*
 * Holds the change-set and baseline history that local and remote sides of one component share
 * during a compare. fetchDistinctGraphNodes must run first: it asks the subclass for the graph
 * nodes and fills the node list and the change-set list and id set that getDistinctChangeSets and
 * containsChangeSet read. getNextBaselines is meant to be called repeatedly. Each call walks one
 * page of up to 512 graph nodes back from the position kept in nextNodeHash, turns the basis
 * entries of those nodes into BaselineWrapper objects, and returns false once the walk has passed
 * the oldest node.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parts of IChangeHistoryData that are common to Local and Remote. 
 */
public abstract class AbstractChangeHistoryData implements IChangeHistoryData {

	/**
	 * Sentinel stored in nextNodeHash once the ancestor walk has passed the last node; after that,
	 * getHistoricBasisIterator returns null.
	 */
	protected static String ABORT_NODE = "ABORT_NODE_HASH"; //$NON-NLS-1$

	/**
	 * Hash where the next page of the ancestor walk starts. It is null before the first page,
	 * which then starts from the latest component entry's graph node.
	 */
	private String nextNodeHash; 
	/**
	 * Service to talk with this era
	 */
	protected ScmTransactionContext rtc;
	/**
	 * Set by fetchDistinctGraphNodes or a subclass override; the change-set collections below stay
	 * null until then, so containsChangeSet and getDistinctChangeSets need that call first.
	 */
	protected List<HistoryGraphNode> distinctGraphNodes;
	protected List<ChangeSetHandle> distinctChangeSets;
	/**
	 * Item ids of the change sets in distinctChangeSets, so containsChangeSet can look them up in
	 * constant time.
	 */
	protected Set<UUID> distinctChangeSetsSet;
	private HistoryGraphNode commonNode;

	public AbstractChangeHistoryData(ScmTransactionContext rtc) {
		this.rtc = rtc;
	}

	public void fetchDistinctGraphNodes(List<String> graphNodeIds,
			EraTracker tracker, int eraType, int flags, IChangeHistoryData localComponentData, String commonGraphNode) throws TeamRepositoryException {
		this.distinctGraphNodes = fetchGraphNodes(graphNodeIds, tracker, eraType, flags, localComponentData, commonGraphNode);            
		distinctChangeSets = new ArrayList<ChangeSetHandle>(distinctGraphNodes.size());
		// A capacity of size * 4/3 lets the set hold one id per node under the default 0.75 load
		// factor without rehashing; for example, 300 nodes give 400 buckets.
		distinctChangeSetsSet = new HashSet<UUID>(distinctGraphNodes.size() * 4/3);		
		for (HistoryGraphNode gn : distinctGraphNodes) {
			// The list gets one entry per node, in node order, and the set keys the same change
			// sets by item id.
			if (distinctChangeSets.add(gn.getChangeSetHandle())) {
				distinctChangeSetsSet.add(gn.getChangeSetId());
			}
		}
	}
	
	public boolean isLocal() {
		return false;
	}
	
	protected void setCommonGraphNode(HistoryGraphNode node) {
		this.commonNode = node;
	}
	
	public abstract IComponentHandle getComponentHandle() throws TeamRepositoryException;
	public abstract ComponentEntryHandle getComponentEntry();
		
	/**
	 * Convert change history to list of graph nodes
	 * 
	 * @param graphNodeIds list of graphNodeIds to fetch
	 * @param tracker tracker to populate
	 * @param eraType era type used when populating the tracker
	 * @param flags optional flags
	 * @param localComponentData A convenience object
	 * @param commonGraphNode a shortcut to the common graph node
	 * @return List<HistoryGraphNode>
	 * 
	 * @throws TeamRepositoryException
	 */
	protected abstract List<HistoryGraphNode> fetchGraphNodes(
			List<String> graphNodeIds, EraTracker tracker, int eraType, int flags, IChangeHistoryData localComponentData, String commonGraphNode)
			throws TeamRepositoryException;

	protected abstract String getInitialGraphNode() throws TeamRepositoryException;
	
	public Merger.ScmIterator<String> getGraphNodeIterator()
			throws TeamRepositoryException {
			// The wrapper maps each node from the context's iterator, which begins at the
			// subclass's initial node, to its hash identifier; desiredMax and close pass straight
			// through.
			final String startingNode = getInitialGraphNode();
			final ScmIterator<HistoryGraphNode> gnIt = rtc.getHistoryGraphNodeIterator(startingNode);
			return new ScmIterator<String>(){

				public boolean hasNext(int desiredMax)
						throws TeamRepositoryException {
					return gnIt.hasNext(desiredMax);
				}

				public String next(int desiredMax)
						throws TeamRepositoryException {
					return gnIt.next(desiredMax).getHashIdentifier();
				}

				public void close() throws TeamRepositoryException {
					gnIt.close();
				}				
			};
	}

	/**
	 * Keeps, in their original order, the change sets whose ids are absent from otherHistory's id
	 * set, that is, those only this side has.
	 */
	public List<ChangeSetHandle> getDistinctChangeSets(IChangeHistoryData otherHistory) {
		List<ChangeSetHandle> result = new ArrayList<ChangeSetHandle>(distinctChangeSets.size());
		for(ChangeSetHandle cs : distinctChangeSets) {			
			if (otherHistory.containsChangeSet(cs)) {
				continue;
			}
			result.add(cs);			
		}
		return result;
	}

	public ScmTransactionContext getRtc() {
		return rtc;
	}

	public boolean containsChangeSet(IChangeSetHandle cs) {
		return distinctChangeSetsSet.contains(cs.getItemId());
	}

	public List<HistoryGraphNode> getDistinctGraphNodes() {
		return distinctGraphNodes;
	}
	
	public void dispose() {
		// do nothing
	}
	
	protected void setNextNodeHash(String nextHash) {
		this.nextNodeHash = nextHash;
	}
	
	protected String getNextNodeHash() {
		return nextNodeHash;
	}
	
	/**
	 * 
	 * @return ScmIterator<HistoricBasisEntry>, can be null
	 * @throws TeamRepositoryException
	 */
	protected ScmIterator<HistoricBasisEntry> getHistoricBasisIterator()
			throws TeamRepositoryException {
		ComponentEntryHandle componentEntryHandle = getComponentEntry();
		// With no component entry there is no history to page through, and this is reported as
		// null, the same as an exhausted walk.
		if (componentEntryHandle == null) {
			return null;
		}
		// Limit the size of this results set to keep effective memory use down
		// on large compares.  
		Set<String> hashes = new HashSet<String>();
		// On the first call the walk is seeded with the graph node that the latest component entry
		// points to.
		if (getNextNodeHash() == null) {
			// fetch latest from componentEntry
			ComponentEntry entry = rtc.fetchLatest(componentEntryHandle);
			setNextNodeHash(entry.getHistoryGraphNode());
		} else if (ABORT_NODE.equals(getNextNodeHash())) {
			return null;
		}
		ScmIterator<HistoryGraphNode> iterator = rtc
				.getHistoryGraphNodeIterator(getNextNodeHash());
		try {
			// index starts at 512 and is tested before each decrement, so at most 512 nodes are
			// read per page, while hasNext is asked for 511, 510 and so on down to 0. Each node
			// moves nextNodeHash to its ancestor, so the next page resumes just past the last node
			// read.
			int index = 512;
			while (index-- > 0 && iterator.hasNext(index)) {
				HistoryGraphNode node = iterator.next(index);
				hashes.add(node.getHashIdentifier());
				setNextNodeHash(node.getAncestorHash());				
			}
		} finally {
			iterator.close();
		}
		// A null ancestor means the root was reached; the sentinel makes the following call return
		// null.
		if (getNextNodeHash() == null) {
			setNextNodeHash(ABORT_NODE);
		}
		if (hashes.isEmpty()) {
			return null;
		}
		ComponentEntryHandle[] componentEntryHandles = new ComponentEntryHandle[] { componentEntryHandle };
		// Looks up basis entries only for this page's hashes and only within this component entry.
		return rtc.getHistoricBasisForNodes(hashes, componentEntryHandles);
	}

	public boolean getNextBaselines(Set<BaselineWrapper> baselines)
			throws TeamRepositoryException {
		
		ScmIterator<HistoricBasisEntry> basisIterator = getHistoricBasisIterator();
		if (basisIterator == null) {
			return false; // No more baselines
		}
		// One entry is held back in previous so that the entry after it can decide whether the
		// held entry is kept.
		HistoricBasisEntry previousEntry = null;
		BaselineWrapper previous = null;
		try {
			while (basisIterator.hasNext(2048)) {
				final HistoricBasisEntry current = basisIterator.next(2048);
				String graphNodeHash = current.getBasisHash();
				UUID basisId = current.getBasisId();
				BaselineWrapper wrapper = new BaselineWrapper(basisId, graphNodeHash, current.getIndex(), current.getBasisRank());
				if (previousEntry == null) {
					previousEntry = current;
					previous = wrapper;
					continue;
				}
				// Example: entries A (REPLACE_COMPONENT), then B (CREATE_BASELINE, same date and
				// contributor as A), then C. A is held. B matches A and is dropped, and A stays
				// held. C does not match, so A is added and C is held. After the loop C is added,
				// giving A and C.
				if (previousEntry != null
						&& previousEntry.getOperation().equals(
								HistoricEntry.OperationKind.REPLACE_COMPONENT)
						&& current.getOperation().equals(
								HistoricEntry.OperationKind.CREATE_BASELINE)
						&& current.getDate() == previousEntry.getDate()
						&& current.getContributorId().equals(
								previousEntry.getContributorId())) {
					// Skip a baseline created together with a component
					// replacement.
					continue;
				} else {
					baselines.add(previous);
					previous = wrapper;
					previousEntry = current;
				}
			}
		} finally {
			basisIterator.close();
		}

		// Adds the entry still held when the page ends.
		if (previous != null) {
			baselines.add(previous);
		}
		// The walk is exhausted, so this is the last page. The component's initial baseline is
		// added with index -1 and rank 0 unless it was the last wrapper kept, and false stops
		// further calls.
		if (ABORT_NODE.equals(getNextNodeHash())) {
			// Modern history supresses creation of initial baseline, so for
			// modern compatiblity mode we should manufacture this baseline
			// if we have a component and if it was the last baseline processed.
			if (getComponentHandle() != null) {
				Component component =  rtc.fetchLatest(getComponentHandle());
				IBaselineHandle initialBaselineHandle = component.getInitialBaseline();
				if (previous == null || !previous.getHandle().sameItemId(initialBaselineHandle)) {
					Baseline baseline = rtc.fetchLatest(initialBaselineHandle);
					baselines.add(new BaselineWrapper(baseline.getItemId(), baseline.getHistoryGraphNode(), -1, 0L));
				}
			}
			return false;
		}
		// More history remains, so the caller should call again for the next page.
		return true;
	
	}

	public boolean isBasisCreatedByCurrentUser(IBaselineHandle handle)
			throws TeamRepositoryException {
		Baseline b = rtc.fetchLatest(handle);
		// True only when the baseline's creator has the same item id as the contributor logged in
		// to this context.
		return b.getCreator().sameItemId(rtc.getLoggedInContributorHandle());		
	}
	
	public HistoryGraphNode getCommonHistoryGraphNode() {
		return commonNode;
	}

}
