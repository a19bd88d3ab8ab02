/*
 * Pages through the history graph for one component entry. Each call walks up to 512 nodes from
 * the starting hash and gathers their hashes. It then fetches the historic basis entries of those
 * nodes for that entry and returns them with the entry's component. The ancestor hash of the last
 * node visited is returned as the next starting hash. A null starting hash gives an empty page
 * with a null next hash.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HistoricBasisEntryRequest extends AbstractReplicationRequest {

	private final String startingNodeHash;
	private final ComponentEntryHandle componentEntryHandle;

	
	public HistoricBasisEntryRequest(String startingHash, ComponentEntryHandle componentEntryHandle) {
		this.startingNodeHash = startingHash;
		this.componentEntryHandle = componentEntryHandle;
	}


	public IRemoteReplicationResponse handleRequest(ScmTransactionContext rtc) throws TeamRepositoryException {
		// The latest component entry is fetched first, even for a null start, so the result always
		// carries the component.
		ComponentEntry componentEntry = rtc.fetchLatest(componentEntryHandle);
		if (startingNodeHash == null) {
			return new HistoricBasisEntryResult(componentEntry.getComponent(), Collections.EMPTY_LIST, null);
		}
		List<HistoricBasisEntry> historicEntryWrappers = new ArrayList<HistoricBasisEntry>();
		int nodeCount = 512;
		int maxCount = 2048;
		Merger.ScmIterator<HistoryGraphNode> nodeIterator = rtc.getHistoryGraphNodeIterator(startingNodeHash);
		String nextNode = null;
		Set<String> hashes = new HashSet<String>(nodeCount * 4 / 3);
		try {
			// The post-decrement allows 512 passes: the count checked at 512 becomes 511 before
			// hasNext, and the pass checked at 1 calls hasNext(0). When no node is read, nextNode
			// stays null.
			while(nodeCount-- > 0 && nodeIterator.hasNext(nodeCount)) {
				HistoryGraphNode node = nodeIterator.next(1);
				hashes.add(node.getHashIdentifier());
				nextNode = node.getAncestorHash();
			}
		} finally {
			// Closed in finally so the node iterator is released even if reading a node throws.
			nodeIterator.close();
		}

		// Only the hashes gathered in this page are queried, and only for the one requested
		// component entry.
		Merger.ScmIterator<HistoricBasisEntry> iterator = rtc.getHistoricBasisForNodes(hashes, new ComponentEntryHandle[] { componentEntryHandle });

		try {
			// maxCount of 2048 is passed only as the batch hint to hasNext and next, and the loop
			// drains every entry.
			while (iterator.hasNext(maxCount)) {
				historicEntryWrappers.add(iterator.next(maxCount));
			}
		} finally {
			iterator.close();
		}
		
		return new HistoricBasisEntryResult(componentEntry.getComponent(), historicEntryWrappers, nextNode);
		
	}

	public ComponentEntryHandle getComponentEntryHandle() {
		return componentEntryHandle;
	}

	public String getStartingNode() {
		return startingNodeHash;
	}

	public int getType() {
		return ReplicationMarshaller.HISTORIC_ENTRY_WRAPPER_REQUEST;
	}

}
