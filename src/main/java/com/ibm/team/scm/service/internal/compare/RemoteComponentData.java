/*
 * Supplies one component's history for a comparison against a remote repository, getting its data
 * by posting request objects over HTTP to the remote repository descriptor. The constructor seeds
 * the next node hash from the workspace description's recent graph nodes. fetchGraphNodes or
 * fetchComponentHistory stores the remote ComponentHistoryResult in componentDescription.
 * isReplacedBasis, fetchCopies and the inner change set cache read that field, so one of those
 * fetches must run before them. Iterators page through remote graph nodes and historic basis
 * entries; the basis iterator also records who created the starting basis.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.util.ISelectionTable;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.replication.ChangeHistoryRequest;
import com.ibm.team.scm.service.internal.replication.ChangeHistoryResult;
import com.ibm.team.scm.service.internal.replication.ComponentHistoryRequest;
import com.ibm.team.scm.service.internal.replication.ComponentHistoryResult;
import com.ibm.team.scm.service.internal.replication.HistoricBasisEntryRequest;
import com.ibm.team.scm.service.internal.replication.HistoricBasisEntryResult;
import com.ibm.team.scm.service.internal.replication.WorkspaceDescriptionResult;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;
import com.ibm.team.scm.service.internal.utils.ItemHistoryMap;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.StateUtils;

import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;

public class RemoteComponentData extends AbstractRemoteHistoryData implements IComponentData {

    /**
     * Key for every per-component lookup in workspaceDescription and for every request posted for
     * this component.
     */
    private final UUID componentId;
    private BaselineHandle basis;
    /**
     * Replaced by each call to fetchGraphNodes or fetchComponentHistory; null until one of them
     * has succeeded.
     */
    private ComponentHistoryResult componentDescription;
    private final WorkspaceDescriptionResult workspaceDescription;
    private final boolean isPreflightCompare;
    /**
     * Created on first use by getChangeSetData, so one cache serves every change set query on this
     * instance.
     */
    private RemoteChangeSetData changeSetData;
    /**
     * Filled in by the historic basis iterator once it meets the creation entry of the starting
     * basis; while it is null, isBasisCreatedByCurrentUser returns false.
     */
    private UUID basisCreatorId = null;

    /**
     * Serves change sets and their changes to the shared AbstractChangeSetData logic, mainly from
     * the remote result and, in compatibility mode, from the local repository.
     */
    private class RemoteChangeSetData extends AbstractChangeSetData {
        /**
         * Keyed by change set item id; the remote result's entry is kept when an id appears more
         * than once, while locally fetched sets are always put.
         */
        private final Map<UUID, RemoteChangeSet> changeSetCache = new HashMap<UUID, RemoteChangeSet>();

        private Set<UUID> localChangeSets; // The set of ChangeSets for which we were not able to obtain remote information

        @Override
        protected List<ChangeSetHandle> getChangeSetsAfterBasis()
                throws TeamRepositoryException {
            return RemoteComponentData.this.getChangeSetsAfterBasis();
        }

        @Override
        protected void ensureCached(List<ChangeSetHandle> changeSetHandles) throws TeamRepositoryException {
            // Reads componentDescription, so a component history fetch must already have stored a
            // result.
            List<RemoteChangeSet> changeSets = componentDescription.getChangeSets();
            for (RemoteChangeSet remoteChangeSet : changeSets) {
                if (!changeSetCache.containsKey(remoteChangeSet.getItemId())) {
                    changeSetCache.put(remoteChangeSet.getItemId(), remoteChangeSet);
                }
            }
            
            // A null list means every requested change set must come from the remote result; an
            // empty list turns on local fallback for compatibility mode.
            List<ChangeSetHandle> toCheckLocally = RemoteComponentData.this.isCompatibilityMode() ? new ArrayList<ChangeSetHandle>() : null;           
            // We may not get all the change sets we need from the component history.  The ones we are missing are listed in the
            // changeSetHandles list.  If we are in compatibility mode then we just assume that they come from a local repository.
            // Otherwise, we throw an exception.
            for (ChangeSetHandle handle : changeSetHandles) {
                if (!changeSetCache.containsKey(handle.getItemId())) {
                    if (toCheckLocally != null) {
                        toCheckLocally.add(handle);
                    } else {
                        // Outside of compatibility mode all of the change sets that we may ask for
                        // are expected to be contained in this map.
                        throw new IllegalStateException();
                    }
                }
            }
            if (toCheckLocally != null) {
                if (!toCheckLocally.isEmpty()) {
                    // Use a quick hash set so checking if a change set is local can be done more quickly
                    localChangeSets = new HashSet<UUID>(toCheckLocally.size() * 4/3);
                    // Fetches the missing change sets in batches of at most 2048; for example 5000
                    // handles give sublists [0,2048), [2048,4096) and [4096,5000).
                    int left = toCheckLocally.size();
                    int i = 0;
                    while (left > 0) {
                        int from = i * 2048;
                        int size = Math.min(2048, left);
                        List<ChangeSet> fetched = RemoteComponentData.this.getRtc().fetchLatest(toCheckLocally.subList(from, from + size));
                        for (ChangeSet changeSet : fetched) {
                            // Local change sets are wrapped like remote ones so getChanges and
                            // isActive treat both alike, and their ids are remembered so
                            // updateStateCache fetches their state properties locally.
                            changeSetCache.put(changeSet.getItemId(), RemoteChangeSet.createFor(changeSet));
                            localChangeSets.add(changeSet.getItemId());
                        }
                        left -= size;
                        i++;
                    }
                }
            }
        }
        @Override
        protected void updateStateCache(List<IVersionableHandle> states,
                IVersionablePropertyCache cache) throws TeamRepositoryException {
            // Properties shipped with the remote result are stored first; states from locally
            // fetched change sets are not covered by them and need the second step.
            cache.store(componentDescription.getVersionablePropertiesCache().getVersionableQueryRecords());
            if (localChangeSets != null) { // Fetch the properties of the states in the locally fetched change sets
                List<IVersionableHandle> localStates = new ArrayList<IVersionableHandle>(localChangeSets.size());
                for (UUID id : localChangeSets) {
                    RemoteChangeSet cs = changeSetCache.get(id);
                    Collection<Change> changes = cs.getChanges();
                    for (Change change : changes) {
                        // Gathers the before, after and merge states of each change; null states
                        // and merge entries that are not IVersionableHandle are skipped.
                        if (change.beforeState() != null) localStates.add(change.beforeState());
                        if (change.afterState() != null) localStates.add(change.afterState());
                        if (change.mergeStates() != null) {
                            for (Object o : change.mergeStates()) {
                                if (o instanceof IVersionableHandle) {
                                    IVersionableHandle state = (IVersionableHandle) o;
                                    localStates.add(state);
                                }
                            }
                        }
                    }
                }
                // One call fetches properties for all gathered local states through the
                // transaction context into the same cache.
                StateUtils.fetchVersionableProperties(localStates, RemoteComponentData.this.getRtc(), cache);
            }
        }

        @Override
        protected Collection<Change> getChanges(ChangeSetHandle csh)
                throws TeamRepositoryException {
            // Throws IllegalArgumentException for any id not cached, so ensureCached must have
            // covered the handle first; isActive follows the same rule.
            RemoteChangeSet cs = changeSetCache.get(csh.getItemId());
            if (cs == null) {
                throw new IllegalArgumentException();
            } else {
                return cs.getChanges();
            }         
        }

        @Override
        protected boolean isActive(ChangeSetHandle csh)
                throws TeamRepositoryException {
            RemoteChangeSet cs = changeSetCache.get(csh.getItemId());
            if (cs == null) {
                throw new IllegalArgumentException();
            } else {
                return cs.isActive();
            }
        }    
    }


    /**
     * workspaceDescription is dereferenced at once, so it must be non-null. The first recent graph
     * node becomes the next node hash; with no recent nodes ABORT_NODE is set, and
     * getHistoricBasisIterator then returns null.
     */
    public RemoteComponentData(UUID componentId,
    				   WorkspaceDescriptionResult workspaceDescription, 
    				   BaselineHandle basis,
    				   RemoteRepoDescriptor repositoryDescriptor,
    				   boolean isPreflightCompare,
    				   HttpClient httpClient,
    				   ScmTransactionContext rtc) {
        super(rtc, repositoryDescriptor, httpClient);
        this.componentId = componentId;
    	this.workspaceDescription = workspaceDescription;
        this.basis = basis;
        this.isPreflightCompare = isPreflightCompare;
        
        List<String> recentNodes = workspaceDescription.getRecentHistoryGraphNodes(componentId);
        if (recentNodes != null && ! recentNodes.isEmpty()) {
        	setNextNodeHash(recentNodes.get(0));
        } else {
        	setNextNodeHash(ABORT_NODE);
        }
    }
    
    
    @Override
    public BaselineHandle getBasis() {
        return basis;
    }

    @Override
    public EraTracker getEraTracker() {
        throw new UnsupportedOperationException(
        		"The ERA tracker should only be obtained from a local change history");   
    }
    
    
    /**
     * Asks a local history which of graphNodeIds it already holds and reports those as known, so
     * the remote side may leave them out. If the reply then holds fewer nodes than requested,
     * local and fetched nodes are merged in requested order and ids neither side has are dropped.
     * For example, with request [a,b,c], b known locally and a and c fetched, the result is
     * [a,b,c]. A reply of any other type raises TeamRepositoryException.
     */
    @Override
    protected List<HistoryGraphNode> fetchGraphNodes(List<String> graphNodeIds,
                                                     EraTracker tracker,
                                                     int eraType,
                                                     int flags,
                                                     IChangeHistoryData localComponentData,
                                                     String commonGraphNode) throws TeamRepositoryException {
    	Map<String, HistoryGraphNode> nodeMap = new HashMap<String, HistoryGraphNode>(); 
        List<HistoryGraphNode> allNodes;
        HistoryGraphNode commonHGN = null;
    	Set<String> knownGraphNodes;
        if (localComponentData instanceof LocalChangeHistoryData) {
            LocalChangeHistoryData lchd = (LocalChangeHistoryData)localComponentData;
            List<HistoryGraphNode> nodes = lchd.fetchKnownGraphNodes(graphNodeIds);
            knownGraphNodes = new HashSet<String>(nodes.size());
            for (HistoryGraphNode node : nodes) {
            	// Null entries in the local lookup are skipped, so only nodes actually found are
            	// counted as known.
            	if(node != null){
                    knownGraphNodes.add(node.getHashIdentifier());
                    nodeMap.put(node.getHashIdentifier(), node);
            	}
            }
            // A common node found locally takes precedence over the one the remote result reports.
            commonHGN = lchd.getCommonHistoryGraphNode();
        } else {
            // For any other history data nothing counts as known, so the remote reply is used as
            // it stands.
            knownGraphNodes = Collections.emptySet();
        }
    	ComponentEntryHandle componentEntry = workspaceDescription.getComponentEntry(componentId);
        // A preflight compare asks for the change set info in the request; none otherwise.
        int requestFlags = isPreflightCompare ? ComponentHistoryRequest.INCLUDE_CHANGE_SET_INFO : ComponentHistoryRequest.NONE;
        // localComponentData is dereferenced and cast to IComponentData here, so it must be
        // non-null and implement that interface.
        List<HistoryGraphNode> localNodes = localComponentData.getDistinctGraphNodes();
        BaselineHandle localBasis = ((IComponentData)localComponentData).getBasis();
        List<ChangeSetHandle> changeSetsAfterBasis = ((IComponentData)localComponentData).getChangeSetsAfterBasis();
        ComponentHistoryRequest historyRequest = new ComponentHistoryRequest(componentId, componentEntry, graphNodeIds, basis, 
        									   commonGraphNode, flags, requestFlags, localNodes, 
        									   localBasis, changeSetsAfterBasis, knownGraphNodes);
        Object object = historyRequest.postRequest(getRepositoryDescriptor(), getHttpClient());
        if(object instanceof ComponentHistoryResult) {
        	componentDescription = (ComponentHistoryResult) object;
        	setCommonGraphNode(commonHGN != null ? commonHGN : componentDescription.getCommonGraphNode());
            // Merging is only needed when some nodes were withheld as known; otherwise the remote
            // list already matches the request.
            if(! knownGraphNodes.isEmpty() &&
            		componentDescription.getHistoryGraphNodes().size() != graphNodeIds.size()) {
            	List<HistoryGraphNode> fetchedNodes = componentDescription.getHistoryGraphNodes();
            	for(HistoryGraphNode node : fetchedNodes) {
            		nodeMap.put(node.getHashIdentifier(), node);
            	}
                allNodes = new ArrayList<HistoryGraphNode>(nodeMap.size());
                for(String node : graphNodeIds) {
                    HistoryGraphNode hgn = nodeMap.get(node);
                    if(hgn != null) {
                        allNodes.add(hgn);
                    }
                }
            } else {
                allNodes = componentDescription.getHistoryGraphNodes();
            }
	        // The tracker is optional; when given, every returned node is registered under
	        // eraType.
	        if (tracker != null) {
	            for (HistoryGraphNode node : allNodes) {
	                tracker.addElement(node, eraType);
	            }
	        }
        } else {
        	throw new TeamRepositoryException(Messages.getString("RemoteChangeHistoryDescriptor_0")); //$NON-NLS-1$
        }
        return allNodes;
    }
 
    @Override
    public List<ChangeSetHandle> getChangeSetsAfterBasis() throws TeamRepositoryException {
        return workspaceDescription.getChangeSetsAfterBasis(componentId);
    }

    @Override
    public List<String> getRecentHistoryGraphNodes() throws TeamRepositoryException {
        return workspaceDescription.getRecentHistoryGraphNodes(componentId);
    }
    
    
    @Override
    public List<HistoricBasisEntry> getRecentHistoricEntries() throws TeamRepositoryException {
        return workspaceDescription.getRecentHistoricEntries(componentId);
        
    }
    
    /**
     * Used by fetchComponentHistory as the list of eras to walk when searching for the common era.
     */
    public List<ChangeHistoryHandle> getChangeHistories() {
        return workspaceDescription.getChangeHistoryForComponent(componentId);
    }
    
    /**
     * The answer comes only from the last remote result; the arguments are not consulted.
     */
    @Override
    public boolean isReplacedBasis(BaselineHandle localBasisHandle,
            List<ChangeSetHandle> outgoingChangeSets,
            List<ChangeSetHandle> outgoingAfterBasis) throws TeamRepositoryException {
        return componentDescription.isReplaced();
    }

    @Override
    public Map<UUID, Change> getActiveChanges() throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ISelectionTable getCurrentStateSelections(Collection<IVersionableHandle> itemHandles,
            Collection<IVersionableHandle> parentHandles) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        // Builds a handle from the component id alone, with a null state id.
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
    }

    @Override
    public void populateItemHistory(List<ChangeSetHandle> changeSetHandles,
            ItemHistoryMap itemHistories, IVersionablePropertyCache cache,
            Map<UUID, IVersionableHandle> affectedItems) throws TeamRepositoryException {
        getChangeSetData().populateItemHistory(changeSetHandles, itemHistories, cache, affectedItems);
    }

    @Override
    public Set<UUID> getAffectedItemIds(List<ChangeSetHandle> changeSetHandles)
            throws TeamRepositoryException {
        return getChangeSetData().getAffectedItemIds(changeSetHandles);
    }

    /**
     * Synchronized so two threads calling it first still share one instance and one cache.
     */
    private synchronized RemoteChangeSetData getChangeSetData() {
        if (changeSetData == null) changeSetData = new RemoteChangeSetData();
        return changeSetData;
    }

    @Override
    public ChangeSetsWithCopies fetchCopies(List<ChangeSetHandle> changeSets) throws TeamRepositoryException {
        // Returns the copies carried in the last remote result, whatever list is passed in.
        return componentDescription.getChangeSetCopies();
    }
    
    
    @Override
    protected String getInitialGraphNode() throws TeamRepositoryException {
        throw new IllegalSelectorException();
    }   
    
    /**
     * With no recent node list the iteration falls back to the component's change histories.
     * Otherwise the recent nodes are walked, and a list of exactly 2048 entries is taken to mean
     * more history is available.
     */
    @Override
    public Merger.ScmIterator<String> getGraphNodeIterator() throws TeamRepositoryException {
        List<String> recentNodes = getRecentHistoryGraphNodes();
        if (recentNodes == null) {
            List<ChangeHistoryHandle> history = workspaceDescription.getChangeHistoryForComponent(componentId);
            return getChangeHistoryIterator(history);
        } else {
            return new Merger.ScmIterator<String>() {
                private List<String> currentNodes = recentNodes;
                // A full page of recent nodes means there may be more history to fetch
                private boolean fetchNextPage = currentNodes.size() == 2048;
                private int nextNode = 0;

                @Override
                public boolean hasNext(int desiredMax) throws TeamRepositoryException {
                    // desiredMax is not used; the test is only whether the current list has an
                    // unread node.
                    if (currentNodes.size() > nextNode) {               
                        return true;
                    }
                    return false;
                }

                @Override
                public String next(int desiredMax) throws TeamRepositoryException {
                    if (currentNodes.size() > nextNode) {               
                        String result = currentNodes.get(nextNode++);
                        // Handing out the last node of a full page fetches the history that starts
                        // at that node. The new list begins with it, so reading resumes at index
                        // 1. For example, after index 2047 of the first page is returned, the next
                        // call returns index 1 of the new list. fetchNextPage is cleared, so at
                        // most one further page is loaded.
                        if (nextNode == currentNodes.size() && fetchNextPage) {
                            currentNodes = fetchChangeHistory(result);
                            nextNode = 1; // Skip the common node since we've already seen it in the last batch
                            fetchNextPage = false;
                        }
                        return result;
                    }
                    // Calling next past the end throws IllegalStateException instead of returning
                    // null.
                    throw new IllegalStateException();
                }

                @Override
                public void close() throws TeamRepositoryException {
                }           
            };
        }
    }
    
    
    /**
     * Requests the historic basis entries that start at the given node, scoped to this component's
     * entry in the workspace.
     */
    private HistoricBasisEntryResult fetchHistoryBasisEntries(String startingNodeHash) throws TeamRepositoryException {
    	HistoricBasisEntryRequest request = new HistoricBasisEntryRequest(startingNodeHash,
    													workspaceDescription.getComponentEntry(componentId));
    	return (HistoricBasisEntryResult) request.postRequest(getRepositoryDescriptor(), getHttpClient());
    }

    /**
     * Posts a change history request built for the given graph node and returns the node hashes
     * from the reply; the graph node iterator uses it to load its next page.
     */
    List<String> fetchChangeHistory(String graphNode) throws TeamRepositoryException {
        ServiceHistoryProvider historyProvider = ServiceHistoryProvider.FACTORY.create(graphNode);
        ChangeHistoryRequest request = new ChangeHistoryRequest(historyProvider);
        ChangeHistoryResult changeHistory = (ChangeHistoryResult) request.postRequest(getRepositoryDescriptor(), getHttpClient());
        return changeHistory.getGraphNodes();
    }
    
    @Override
    public BaselineHandle findBaselineOfGraphNode(String historyGraphNode, Set<UUID> excludes) throws TeamRepositoryException {
    	// We should never call this since we should always batch baselines together when fetching remote history
    	throw new UnsupportedOperationException(
    			"The fetching of baselines should always be batched for a remote history graph node."); //$NON-NLS-1$
    }
    
	@Override
	public ComponentEntryHandle getComponentEntry() {
		   return workspaceDescription.getComponentEntry(componentId);
	}
	
	@Override
	public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNode(String nodeHash) throws TeamRepositoryException {
		// Finding the historic basis of an arbitrary node in the remote history is not supported.
		return null;
	}
	
	/**
	 * Returns null when the next node hash is ABORT_NODE, either because there were no recent
	 * nodes or because an earlier batch reported no further node. Otherwise the iterator yields
	 * exactly one fetched batch. The next node hash is advanced, so a later call starts from where
	 * this batch ended.
	 */
	@Override
	protected Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisIterator() throws TeamRepositoryException {
		if (ABORT_NODE.equals(getNextNodeHash())) {
			return null;
		} else {
			return new Merger.ScmIterator<HistoricBasisEntry>() {
	    		private Iterator<HistoricBasisEntry> currentHistoryEntryWrappers;
	    		
	    		{
	    			// The instance initializer issues the remote request as soon as the iterator
	    			// is created, and updates the next node hash right away.
	    			currentHistoryEntryWrappers = fetchNextBatch(getNextNodeHash());
	    		}
	    		
	    		@Override
	    		public boolean hasNext(int desiredMax) throws TeamRepositoryException {
	    			return currentHistoryEntryWrappers.hasNext();
	    		}
	    		
	    		@Override
	    		public HistoricBasisEntry next(int desiredMax) throws TeamRepositoryException {
	    			return currentHistoryEntryWrappers.next();
	    		}
	    		
	    		@Override
	    		public void close() throws TeamRepositoryException {
	    			currentHistoryEntryWrappers = null;
	    		}
	    		
	    		private Iterator<HistoricBasisEntry> fetchNextBatch(String startingNodeHash) throws TeamRepositoryException {
					HistoricBasisEntryResult result = fetchHistoryBasisEntries(startingNodeHash);
					// A missing next hash becomes ABORT_NODE, so the following
					// getHistoricBasisIterator call returns null.
					setNextNodeHash(result.getNextNodeHash() == null ? ABORT_NODE : result.getNextNodeHash());
					List<HistoricBasisEntry> basisEntries = result.getHistoricBasisEntries();
					
	        		// Runs only until a creator is found. It takes the first run of entries
	        		// sharing the first entry's basis id and checks its last entry. For example,
	        		// with [B1 modify, B1 create, B2 ...] the last B1 entry is the creation, so
	        		// its contributor is stored. If that entry is not a creation, the next batch
	        		// is checked the same way.
	        		if (basisCreatorId == null && !basisEntries.isEmpty()) {
	        			// We haven't fetched the creator of the starting basis and we have new entries to check
	        			Iterator<HistoricBasisEntry> iterator = basisEntries.iterator();
	        			HistoricBasisEntry entry = iterator.next();
	        			// Find the last entry for starting basis.
	        			// The basisEntries list must remain intact since it is returned at the end of this method.
	        			while (iterator.hasNext()) {
	        				HistoricBasisEntry next = iterator.next();
	        				if (!next.getBasisId().equals(entry.getBasisId())) {
	        					// This is the start of a new basis so we can stop here.
	        					break;
	        				} 
	        				entry = next;
	        			}
	        			if (entry.getOperation() == HistoricEntry.OperationKind.CREATE_BASELINE) {
	        				// We have found the creation entry of the starting basis
	        				basisCreatorId = entry.getContributorId();
	        			}
	        		}
					// A fresh iterator is returned because the scan above consumed its own
					// iterator over the same list.
					return basisEntries.iterator();
	    		}
	    	};
		}
	}
	
	@Override
	public boolean isBasisCreatedByCurrentUser(IBaselineHandle handle) throws TeamRepositoryException {
		// Compares the logged-in contributor with the recorded basis creator; the handle argument
		// is not consulted.
		ContributorHandle contributorHandle = rtc.getLoggedInContributorHandle();
		return contributorHandle.getItemId().equals(basisCreatorId);
	}


    /**
     * Walks the change histories until the first common era. An era is common if its graph node
     * ranks at or below commonNode, or, when it has no graph node, if a migrated history hash
     * exists for it. For example, with [h0,h1,h2] and h1 common, idx is 1 and only [h0] is sent.
     * If none match, commonEra stays null and every history is sent. The reply replaces
     * componentDescription.
     */
    @Override
    protected void fetchComponentHistory(IChangeHistoryData localComponentData, HistoryGraphNode commonNode, int flags)
                    throws TeamRepositoryException {
        List<ChangeHistoryHandle> histories = getChangeHistories();
        Map<UUID, String> migratedHistoryHashes = rtc.getScmMediator().getMigratedHistoryHashes(histories);
        Set<UUID> knownEras = new HashSet<UUID>();
        ChangeHistoryHandle commonEra = null;
        int idx = 0;
        for (ChangeHistoryHandle history : histories) {
            if (commonEra == null) {
                HistoryGraphNode node = getHistoryGraphNode(history);
                if (node == null) {
                    if (migratedHistoryHashes.get(history.getItemId()) != null) {
                        commonEra = history;
                        break;
                    }
                } else if (node.getRank() <= commonNode.getRank()) {
                    commonEra = history;
                    break;
                }
            } else {
                knownEras.add(history.getItemId());
            }
            ++idx;
        }
        // The common era itself is excluded from the list of histories sent, because idx stops at
        // it.
        histories = histories.subList(0, idx);
        
        // Describes the local side as eras so the remote side can relate its history to them.
        List<Era> localEras = createLocalEras(localComponentData, commonEra);
        BaselineHandle localBasis = ((IComponentData) localComponentData).getBasis();
        List<ChangeSetHandle> changeSetsAfterBasis = ((IComponentData) localComponentData).getChangeSetsAfterBasis();
        int requestFlags = isPreflightCompare ? ComponentHistoryRequest.INCLUDE_CHANGE_SET_INFO : ComponentHistoryRequest.NONE;
        ComponentHistoryRequest request = new ComponentHistoryRequest(getComponentHandle().getItemId(), getComponentEntry(),
                histories, getBasis(), commonEra, flags, requestFlags, localEras, localBasis, changeSetsAfterBasis, knownEras);
        componentDescription = (ComponentHistoryResult) request.postRequest(getRepositoryDescriptor(), getHttpClient());
    }


    /**
     * Turns the local distinct graph nodes, back to the local common node, into change histories.
     * Each becomes an Era with its id, its previous era's id or null, and its recent entries.
     */
    private List<Era> createLocalEras(IChangeHistoryData localComponentData, ChangeHistoryHandle commonEra) throws TeamRepositoryException {
        HistoryGraphNode commonNode = localComponentData.getCommonHistoryGraphNode();
        List<HistoryGraphNode> nodes = localComponentData.getDistinctGraphNodes();
        List<Era> results = new ArrayList<Era>();
        if (nodes.size() > 0) {
            List<ChangeHistory> changeHistories = ChangeHistoryUtils.createChangeHistories(nodes.get(0), commonNode, nodes.size(), null, rtc);
                    for (ChangeHistory history : changeHistories) {
                        UUID id = history.getItemId();
                        UUID previous = history.getPrevious() != null ? history.getPrevious().getItemId() : null;
                        results.add(new Era(id, previous, history.getRecentEntries()));
                    }
            return results;
        } else {
            // Create an empty local era that follows the common era of the remote history
            results.add(new Era(UUID.generate(), commonEra != null ? commonEra.getItemId() : null, new ArrayList<>(0)));
            return results;
        }
    }

}
