/*
 * Response holding the list built by FetchErasRequest, which may hold eras or history graph nodes.
 * The item type is judged from the first element. getHistoryGraphNodes gives the list back only
 * when that element is a HistoryGraphNode. It gives an empty list when there are no elements, and
 * null otherwise, for example for eras.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.scm.service.internal.compare.Era;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;

import java.util.Collections;
import java.util.List;

public class FetchErasResult extends AbstractReplicationResult implements IRemoteReplicationResponse {

	private final List<?> nodes;
	
	public FetchErasResult(List<?> eras) {
		super();
		this.nodes = eras;
	}

	public int getType() {
		return ReplicationMarshaller.FETCH_ERAS_RESULT;
	}

	/**
	 * An empty list reports HISTORY_GRAPH_NODE, and any first element that is not an Era does too.
	 */
	public int getItemType() {
		if (nodes.size() == 0) {
			return ReplicationMarshaller.HISTORY_GRAPH_NODE;
		}
		Object testObject = nodes.get(0);
		if (testObject instanceof Era) {
			return ReplicationMarshaller.ERA;
		}
		return ReplicationMarshaller.HISTORY_GRAPH_NODE;
	}
	
	public List<HistoryGraphNode> getHistoryGraphNodes() {
		if (nodes.size() == 0) {
			return Collections.<HistoryGraphNode>emptyList();
		}
		Object testObject = nodes.get(0);
		if (testObject instanceof HistoryGraphNode) {
			return (List<HistoryGraphNode>) nodes;
		}
		return null;
	}
	
	public List<?> getEras() {
		return nodes;
	}

	
}
