/*
 * Replication request holding either string node hashes or change-history handles, with the kind
 * judged from the list's first element. A list of strings fetches local history graph nodes, and
 * anything else is cast to handles and fetches eras. Both are wrapped in a FetchErasResult, and an
 * empty list returns an empty result without any fetch.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.EraTracker;
import com.ibm.team.scm.service.internal.compare.LocalChangeHistoryData;

import java.util.Collections;
import java.util.List;

public class FetchErasRequest extends AbstractReplicationRequest  {
	
	private final List<?> nodes;
	
	public FetchErasRequest(List<?> eras) {
		this.nodes = eras;
	}
	
	public IRemoteReplicationResponse handleRequest(ScmTransactionContext rtc) throws TeamRepositoryException {
		if (nodes.size() == 0) {
			return new FetchErasResult(Collections.EMPTY_LIST);
		}
		List<?> result = null;
		// string hashes fetch graph nodes, handles fetch eras
		if (getItemType() == ReplicationMarshaller.STRING) {
			result = LocalChangeHistoryData.fetchGraphNodes((List<String>) nodes, null, EraTracker.LOCAL, rtc);
		} else {
			result = LocalChangeHistoryData.fetchEras((List<ChangeHistoryHandle>) nodes, rtc);
		}
		return new FetchErasResult(result);
	}

	public int getType() {
		return ReplicationMarshaller.FETCH_ERAS_REQUEST;
	}
	
	public List<?> getNodes() {
		return nodes;
	}

	/**
	 * Only element 0 is checked, so a mixed list is cast as a whole by its first entry, and an
	 * empty list reports STRING.
	 */
	public int getItemType() {
		if (nodes.size() == 0) {
			return ReplicationMarshaller.STRING;
		}
		Object testObject = nodes.get(0);
		if (testObject instanceof String) {
			return ReplicationMarshaller.STRING;
		}
		return ReplicationMarshaller.ITEM_HANDLE;
	}
	
}
