/*
 * Change history of a component read from a remote repository through HTTP requests built from a
 * history provider. The first call to getComponentHandle or getGraphNodeIterator posts one
 * ChangeHistoryRequest and keeps the result for later calls. Graph nodes themselves come from
 * separate FetchErasRequest posts. Several members return fixed answers: a null component entry, a
 * null historic basis iterator, and an empty copies map. getInitialGraphNode throws
 * IllegalSelectorException.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.replication.ChangeHistoryRequest;
import com.ibm.team.scm.service.internal.replication.ChangeHistoryResult;
import com.ibm.team.scm.service.internal.replication.FetchErasRequest;
import com.ibm.team.scm.service.internal.replication.FetchErasResult;
import com.ibm.team.scm.service.internal.replication.ReplicationMarshaller;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.nio.channels.IllegalSelectorException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Change history data of a component that is fetched from a remote repository.
 *
 */
public class RemoteChangeHistoryData extends AbstractRemoteHistoryData {

	private final ServiceHistoryProvider historyProvider;
	/**
	 * Null until fetchChangeHistory first runs; every later call reuses it.
	 */
	private ChangeHistoryResult changeHistory;

	public RemoteChangeHistoryData(ServiceHistoryProvider historyProvider, RemoteRepoDescriptor repositoryDescriptor,
			ScmTransactionContext rtc) {
			super(rtc, repositoryDescriptor);
			this.historyProvider = historyProvider;
	}

	public IComponentHandle getComponentHandle() throws TeamRepositoryException {
		fetchChangeHistory();
		return changeHistory.getComponentHandle();
	}

	public ComponentEntryHandle getComponentEntry() {
		return null;
	}

	protected void fetchChangeHistory() throws TeamRepositoryException {
		// The request is posted only when no result is held yet, so one round trip serves every
		// later caller.
		if (changeHistory == null) {
			ChangeHistoryRequest request = new ChangeHistoryRequest(historyProvider);
			changeHistory = (ChangeHistoryResult) request.postRequest(getRepositoryDescriptor(), getHttpClient());
		}
	}

	protected String getInitialGraphNode() throws TeamRepositoryException {
		throw new IllegalSelectorException();
	}

	public Merger.ScmIterator/*<String>*/ getGraphNodeIterator() throws TeamRepositoryException {
		fetchChangeHistory();
		// the string item type means the history is given as graph nodes
		if (changeHistory.getItemType() == ReplicationMarshaller.STRING) {
			return changeHistory.getGraphNodeIterator();
		}
		// Otherwise the result's changes are read as change history handles, and the inherited
		// getChangeHistoryIterator turns them into an iterator.
		return getChangeHistoryIterator((List<ChangeHistoryHandle>)changeHistory.getChanges());
	}
	
	protected List/*<HistoryGraphNode>*/ fetchGraphNodes(List/*<String>*/ graphNodeIds, EraTracker tracker, int eraType, int flags, IChangeHistoryData localComponentData, String commonGraphNode) throws TeamRepositoryException {
		// Given a common node hash, a separate request for that hash is posted first, and the
		// first node it returns is stored through setCommonGraphNode.
		if (commonGraphNode != null) {
			FetchErasRequest request = new FetchErasRequest(Collections.singletonList(commonGraphNode));
			FetchErasResult response = (FetchErasResult) request.postRequest(getRepositoryDescriptor(), getHttpClient());
			setCommonGraphNode(response.getHistoryGraphNodes().get(0));
		}
		// The requested nodes come back in a second request.
		FetchErasRequest request = new FetchErasRequest(graphNodeIds);
		FetchErasResult response = (FetchErasResult) request.postRequest(getRepositoryDescriptor(), getHttpClient());
		List/*<HistoryGraphNode>*/ nodes = response.getHistoryGraphNodes();
		// With a tracker, each returned node is added to it under eraType before the list is
		// returned; the same list is returned either way.
		if (tracker != null) {
			for (Iterator iter = nodes.iterator(); iter.hasNext();) {
				HistoryGraphNode node = (HistoryGraphNode) iter.next();
				tracker.addElement(node, eraType);
			}
			return nodes;
		}
		return nodes;
	}

	protected void fetchComponentHistory(IChangeHistoryData localComponentData, HistoryGraphNode commonNode, int flags) throws TeamRepositoryException {
	}

	public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNode(String nodeHash) throws TeamRepositoryException {
		return null;
	}

	public ChangeSetsWithCopies fetchCopies(List<ChangeSetHandle> changeSets)
			throws TeamRepositoryException {
		// An empty map, so no change set is reported as having copies.
		return new ChangeSetsWithCopies(new HashMap());
	}
	
}
