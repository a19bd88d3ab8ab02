/*
 * Adds remote-repository access to the history data: graph nodes for the other side are fetched
 * over HTTP with a FetchErasRequest. If the remote answers with string items, its graph nodes are
 * used as they are. Otherwise its eras are migrated into graph nodes here and indexed by hash and
 * by id, which puts the object in compatibility mode. In that mode fetchDistinctGraphNodes
 * resolves nodes from those maps instead of the inherited path and then hands off to the
 * subclass's fetchComponentHistory, so fetchEras has to run first for the mode to take effect. The
 * HTTP client is created lazily, and its idle connections are closed on dispose.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.migration.ChangeHistoryTypeHandler;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.replication.FetchErasRequest;
import com.ibm.team.scm.service.internal.replication.FetchErasResult;
import com.ibm.team.scm.service.internal.replication.ReplicationMarshaller;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;

/**
 * Base class for change history data held in a remote repository.
 */
public abstract class AbstractRemoteHistoryData extends AbstractChangeHistoryData {
	
	private final RemoteRepoDescriptor repositoryDescriptor;
	private HttpClient httpClient;
	/**
	 * Both maps stay null until fetchEras migrates eras; isCompatibilityMode tests whether they
	 * have been set.
	 */
	private Map<String, HistoryGraphNode> compatibilityNodeMap;
	private Map<UUID, HistoryGraphNode> compatibilityIdMap;
	
	public AbstractRemoteHistoryData(ScmTransactionContext rtc, RemoteRepoDescriptor repositoryDescriptor, HttpClient httpClient) {
		super(rtc);
		this.repositoryDescriptor = repositoryDescriptor;
		this.httpClient = httpClient;
	}

	public AbstractRemoteHistoryData(ScmTransactionContext rtc, RemoteRepoDescriptor repositoryDescriptor) {
		super(rtc);
		this.repositoryDescriptor = repositoryDescriptor;
	}
	
	/**
	 * Fetch the component history relative to the common node.
	 * 
	 * @param localComponentData [input] optional component data
	 * @param commonNode common history node
	 * @param flags [input] optional configuration flag
	 * @throws TeamRepositoryException
	 */
	protected abstract void fetchComponentHistory(IChangeHistoryData localComponentData, HistoryGraphNode commonNode, int flags) throws TeamRepositoryException;
	
	/**
	 * 
	 * @return RemoteRepoDescriptor
	 */
    protected RemoteRepoDescriptor getRepositoryDescriptor() {
		return repositoryDescriptor;
	}
    
    /**
     * 
     * @return true if using migrated eras
     */
    protected boolean isCompatibilityMode() {
    	if (compatibilityNodeMap != null) {
    		return true;
    	}
    	return false;
    }
    
    protected HistoryGraphNode getHistoryGraphNode(ChangeHistoryHandle history) {
    	if (this.compatibilityIdMap == null) {
    		// Only valid after a migrating fetchEras; an id not among the migrated nodes yields
    		// null.
    		throw new IllegalStateException();
    	}
    	return compatibilityIdMap.get(history.getItemId());
    }
    
    protected HttpClient getHttpClient() throws TeamRepositoryException {
    	// With the two-argument constructor, the client is built on first use from the repository
    	// descriptor and then reused.
    	if (httpClient == null) {
    		ScmTransactionContext rtc = this.getRtc();
    		httpClient = ReplicationUtil.createHttpClient(rtc.service(IInternalScmService.class), getRepositoryDescriptor());    		
    	}
    	return httpClient;
    }
    
    public void dispose() {
    	if (httpClient != null) {
    		// An idle timeout of 0 closes every connection the manager holds idle; the client
    		// itself stays usable.
    		httpClient.getHttpConnectionManager().closeIdleConnections(0);
    	}
    }

    
	public ChangeSetsWithCopies fetchCopies(List<ChangeSetHandle> changeSets) throws TeamRepositoryException {
		return null;
	}
    
	
	protected ScmIterator<String> getChangeHistoryIterator(List<ChangeHistoryHandle> histories)        
			throws TeamRepositoryException {
		// Histories are taken in order until the first one that already has a locally migrated
		// hash. Only those before it are requested remotely, and that hash becomes the start of
		// the local walk. Example: for h1, h2, h3 with only h3 migrated, h1 and h2 are requested
		// and the local walk starts at h3's hash.
		List<ChangeHistoryHandle> toRequest = new ArrayList<ChangeHistoryHandle>(histories.size());
		Map<UUID, String> migratedHistoryHashes = rtc.getScmMediator().getMigratedHistoryHashes(histories);	        
		String commonEraHash = null;
		for (ChangeHistoryHandle history : histories) {
			commonEraHash = migratedHistoryHashes.get(history.getItemId());
			if (commonEraHash != null) {
			break;
			}
			toRequest.add(history);
		}
		// The first history is already migrated, so the whole walk is local.
		if (toRequest.size() == 0) {
			LocalChangeHistoryData localData = new LocalChangeHistoryData(commonEraHash, null, rtc);
			return localData.getGraphNodeIterator();
		}
		final List<HistoryGraphNode> nodes = fetchEras(toRequest, commonEraHash);
		final String startingLocalHash = commonEraHash;
		// Yields the remote nodes' hashes first, then opens a local iterator from
		// startingLocalHash the first time the remote list runs out. The local side always reads
		// with a desiredMax of 2048, whatever the caller passes.
		return new ScmIterator<String>() {
			private Iterator<HistoryGraphNode> iterator = nodes.iterator();
			private ScmIterator<String> local = null;

			public boolean hasNext(int desiredMax)
					throws TeamRepositoryException {
				if (this.iterator != null) {
					if (iterator.hasNext()) {
						return true;
					} else {
						// Dropping the list iterator marks the switch to the local phase, so later
						// calls go straight to the local iterator.
						this.iterator = null;
					}
				}
				if (local != null) {
					return this.local.hasNext(2048);
				}
				LocalChangeHistoryData localData = new LocalChangeHistoryData(startingLocalHash, null, rtc);
				this.local = localData.getGraphNodeIterator();
				return local.hasNext(2048);
			}

			public String next(int desiredMax) throws TeamRepositoryException {
				if (this.iterator != null) {
					return iterator.next().getHashIdentifier();
				}
				return local.next(2048);
			}

			public void close() throws TeamRepositoryException {
				// Only the local iterator needs closing, and it is null if the remote list was
				// never exhausted.
				if (this.local != null) {
					this.local.close();
				}
			}
		};
	}
	
	
	/**
	 * Fetch eras.  The ancestor hash is passed on to the era migration.
	 * 
	 * @param eras
	 * @param ancestorHash (can be null)
	 * @return the fetched or migrated graph nodes
	 * @throws TeamRepositoryException
	 */
	protected List<HistoryGraphNode> fetchEras(List<?> eras, String ancestorHash) throws TeamRepositoryException {			
		FetchErasRequest request = new FetchErasRequest(eras);				
		FetchErasResult response = (FetchErasResult)request.postRequest(this.getRepositoryDescriptor(), this.getHttpClient());
		// String items mean the remote already returned graph nodes, so no migration happens and
		// compatibility mode stays off.
		if (request.getItemType() == ReplicationMarshaller.STRING) {                				
			return response.getHistoryGraphNodes();
		}
		// Migrate the returned eras into graph nodes
		
		ChangeHistoryTypeHandler handler = new ChangeHistoryTypeHandler((AbstractScmService) rtc.getServiceCalled());
		// Migrated nodes are linked from ancestorHash onward. Both maps are rebuilt from scratch
		// on each migrating call, sized by 4/3 to avoid rehashing.
		List<HistoryGraphNode> nodes = handler.migrateEras((List<Era>) response.getEras(), ancestorHash, 0);
		compatibilityNodeMap = new HashMap<String, HistoryGraphNode>(nodes.size() * 4/3);
		compatibilityIdMap = new HashMap<UUID, HistoryGraphNode>(nodes.size() * 4/3);
		for (HistoryGraphNode node : nodes) {
			compatibilityNodeMap.put(node.getHashIdentifier(), node);
			compatibilityIdMap.put(node.getId(), node);
		}
		return nodes;
	}	
	
	public void fetchDistinctGraphNodes(List<String> graphNodeIds,
			EraTracker tracker, int eraType, int flags,
			IChangeHistoryData localComponentData, String commonGraphNode)
			throws TeamRepositoryException {
		if (!isCompatibilityMode()) {
			super.fetchDistinctGraphNodes(graphNodeIds, tracker, eraType, flags,localComponentData, commonGraphNode);
		} else {
			// On the compatibility path, the common node comes from the local data when that is a
			// LocalChangeHistoryData. Otherwise it comes from the migrated nodes, and it stays
			// null if commonGraphNode is not among them.
			HistoryGraphNode commonNode = null;
			// figure out the common ancestor, taking it from the local data
			// if available, otherwise from the migrated nodes.
			if (localComponentData instanceof LocalChangeHistoryData) {
				LocalChangeHistoryData lchd = (LocalChangeHistoryData)localComponentData;
				commonNode = lchd.getCommonHistoryGraphNode();
			} else {
				if (compatibilityNodeMap.containsKey(commonGraphNode)) {
					commonNode = compatibilityNodeMap.get(commonGraphNode);
				}				
			}
			this.setCommonGraphNode(commonNode);
			this.distinctGraphNodes = new ArrayList<HistoryGraphNode>(graphNodeIds.size());
			this.distinctChangeSets = new ArrayList<ChangeSetHandle>(distinctGraphNodes.size());
			this.distinctChangeSetsSet = new HashSet<UUID>(distinctGraphNodes.size() * 4/3);
			for (String hash: graphNodeIds) {
				// The migrated node is preferred; hashes outside the migrated set are read through
				// the transaction context.
				HistoryGraphNode historyGraphNode = compatibilityNodeMap.get(hash);
				if (historyGraphNode == null) {
					// not among the migrated nodes, fetch from rtc
					historyGraphNode = rtc.fetchHistoryGraphNode(hash);	
					
				}
				distinctGraphNodes.add(historyGraphNode);
				if (this.distinctChangeSets.add(historyGraphNode.getChangeSetHandle())) {
					distinctChangeSetsSet.add(historyGraphNode.getChangeSetId());
				}
			}
			if (tracker != null) {
				// The tracker gets every migrated node, not only the distinct ones requested.
				for (HistoryGraphNode node : compatibilityNodeMap.values()) {
					tracker.addElement(node, eraType);
				}
			}
			// fetch the component history relative to the common node
			fetchComponentHistory(localComponentData, commonNode, flags);
		}
	}

}
