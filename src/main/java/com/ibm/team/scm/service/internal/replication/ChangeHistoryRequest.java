/*
 * Answers a change history request on the server by resolving the provider's history graph node
 * and collecting the nodes that lead up to it. Normal mode returns every graph node hash id from a
 * LocalChangeHistoryData walk. Compatibility mode, set through setCompatibilityMode before
 * handling, returns change history handles sampled about one per era. Either way, the answer is a
 * ChangeHistoryResult holding the component and the collected list.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.LocalChangeHistoryData;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.ArrayList;
import java.util.List;

/**
 * Request changeset history up to a specific version.
 */
public class ChangeHistoryRequest extends AbstractReplicationRequest {

	private final ServiceHistoryProvider historyProvider;
	private boolean compatibility = false;

	public ChangeHistoryRequest(ServiceHistoryProvider historyProvider) {
		this.historyProvider = historyProvider;
	}

	@Override
	public IRemoteReplicationResponse handleRequest(ScmTransactionContext rtc) throws TeamRepositoryException {
		
		if(compatibility)
			return getCompatibilityResult(rtc);
		
		String graphNode = getHistoryGraphNode(rtc);

		LocalChangeHistoryData localData = new LocalChangeHistoryData(graphNode, null, rtc);
		
		List<String> graphNodes = new ArrayList<String>();
		
		// The iterator is closed in finally, so it is released even if hasNext or next throws.
		Merger.ScmIterator<String> it = localData.getGraphNodeIterator();
		
		try {
			while(it.hasNext(1))
				graphNodes.add(it.next(1));
		} finally {
			it.close();
		}
		
		return new ChangeHistoryResult(localData.getComponentHandle(), graphNodes);
	}
	
	private String getHistoryGraphNode(ScmTransactionContext rtc) throws TeamRepositoryException {
		HistoryGraphNode graphNode = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		
		return graphNode.getHashIdentifier();
	}
	
	/**
	 * Walks through changes returning one node per era.
	 * @throws TeamRepositoryException 
	 */
	private ChangeHistoryResult getCompatibilityResult(ScmTransactionContext rtc) throws TeamRepositoryException {
		HistoryGraphNode graphNode = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		List<ChangeHistoryHandle> changes = new ArrayList<ChangeHistoryHandle>();
		long rank = graphNode.getRank();
		
		//Small history, only the head node is sent
		if(rank <= 100) {
			ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
			chh.setItemId(graphNode.getId());
			changes.add(chh);
		} else {
			Merger.ScmIterator<HistoryGraphNode> iterator = null;
			try {
				iterator = rtc.getHistoryGraphNodeIterator(graphNode.getHashIdentifier());
				
				/* One greater than the last era size */
				int eraSize = HistoryGraphUtil.getEraSize(rank) + 1;
				// Each pass advances up to eraSize nodes and keeps the last one reached. Its id is
				// recorded, and the next era size is computed from that node's rank. For example,
				// if getEraSize returns 9, ten nodes are consumed before one handle is added.
				while(iterator.hasNext(eraSize)) {
					for(int i = 0; i < eraSize; i++) {
						if(iterator.hasNext(eraSize - 1))
							graphNode = iterator.next(eraSize - i);
						else
							break;
					}
					
					// Only the item id is set, so these handles carry no state id.
					ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
					chh.setItemId(graphNode.getId());
					changes.add(chh);
	
					eraSize = HistoryGraphUtil.getEraSize(graphNode.getRank()) + 1;
				}
			} finally {
				if(iterator != null)
					iterator.close();
			}
		}
		
		// The component comes from the last node reached, found by fetching its change set.
		IComponentHandle component = getComponent(rtc, graphNode);

		return new ChangeHistoryResult(component, changes);
	}

	private IComponentHandle getComponent(ScmTransactionContext rtc, HistoryGraphNode node) throws TeamRepositoryException {
		return rtc.fetchLatest(node.getChangeSetHandle()).getComponent();
	}
	
	@Override
	public int getType() {
		return ReplicationMarshaller.CHANGE_HISTORY_REQUEST;
	}
	
	/**
	 * Returns the same provider given to the constructor, cast to HistoryProvider.
	 */
	public HistoryProvider getHistoryProvider() {
		return (HistoryProvider)historyProvider;
	}

	public void setCompatibilityMode(boolean compatibilityMode) {
		compatibility = compatibilityMode;
	}
	
}
