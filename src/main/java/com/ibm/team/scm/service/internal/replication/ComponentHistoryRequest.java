/*
 * Carries one side's view of a component's history to the other repository. When handled there, it
 * compares that view with the repository's own component entry and answers with a
 * ComponentHistoryResult. Two constructors give two request shapes: one keyed by history graph
 * node identifiers, the other by era handles. Fields of the shape not chosen stay null, and a
 * non-null era list marks compatibility mode. handleRequest builds local data from what the
 * request carries and remote data from the live entry, and compares them through one shared era
 * tracker. It then adds copies, a replaced-basis check and, when asked, change set details with
 * their versionable states.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.DummyLocalComponentData;
import com.ibm.team.scm.service.internal.compare.Era;
import com.ibm.team.scm.service.internal.compare.EraTracker;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.compare.RemoteChangeSet;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.utils.NameParentInfoCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ComponentHistoryRequest extends AbstractReplicationRequest {
    /**
     * Bit values for requestFlags; only INCLUDE_CHANGE_SET_INFO is tested, in handleRequest.
     */
    public static final int NONE = 0;
    public static final int INCLUDE_CHANGE_SET_INFO = 1;
    
    private final UUID componentId;
    private final BaselineHandle basis;
    private final List<String> graphNodes;
    private final List<ChangeHistoryHandle> eras;
    /**
     * Bits read in this class: 2 by isIncludeEmptyBaselines, 4 to enable the replaced-basis check,
     * and 0x20 to enable fetching copies.
     */
    private final int workspaceComparisonFlags;
    private final List<ChangeSetHandle> changeSetsAfterLocalBasis;
    private final BaselineHandle localBasis;
    private final ComponentEntryHandle componentEntryHandle;
    private final String commonGraphNode;
    private final ChangeHistoryHandle commonEra;
    private final int requestFlags;
    /**
     * Hash identifiers of graph nodes the caller already holds; filterEras drops these from the
     * reply.
     */
    private final Set<String> knownGraphNodes;
    private final List<HistoryGraphNode> localNodes;
    private final List<Era> localEras;
    private final Set<UUID> knownEras;

    /**
     * Graph-node shape: all era fields are set to null, so isCompatibilityMode reports false.
     */
    public ComponentHistoryRequest(UUID componentId, 
    		ComponentEntryHandle componentEntryHandle,
            List<String> graphNodes, 
            BaselineHandle basis, 
            String commonGraphNode, 
            int workspaceComparisonFlags,
            int requestFlags,
            List<HistoryGraphNode> localGraphNodes,
            BaselineHandle localBasis,
            List<ChangeSetHandle> changeSetsAfterLocalBasis,
            Set<String> knownGraphNodes) {
        super();
        this.componentId = componentId;
        this.componentEntryHandle = componentEntryHandle;
        this.graphNodes = graphNodes;
        this.basis = basis;
        this.commonGraphNode = commonGraphNode;
        this.workspaceComparisonFlags = workspaceComparisonFlags;
        this.requestFlags = requestFlags;
        this.localNodes = localGraphNodes;
        this.localBasis = localBasis;
        this.changeSetsAfterLocalBasis = changeSetsAfterLocalBasis;
        this.knownGraphNodes = knownGraphNodes;
        eras = null;
        commonEra = null;
        localEras = null;
        knownEras = null;
    }

    /**
     * Era shape: all graph-node fields are set to null. Compatibility mode depends on the eras
     * argument being non-null, not merely on using this constructor.
     */
    public ComponentHistoryRequest(UUID componentId, 
    		ComponentEntryHandle componentEntryHandle,
            List<ChangeHistoryHandle> eras, 
            BaselineHandle basis, 
            ChangeHistoryHandle commonEra, 
            int workspaceComparisonFlags,
            int requestFlags,
            List<Era> localEras,
            BaselineHandle localBasis,
            List<ChangeSetHandle> changeSetsAfterLocalBasis,
            Set<UUID> knownEras) {
        super();
        this.componentId = componentId;
        this.componentEntryHandle = componentEntryHandle;
        this.eras = eras;
        this.basis = basis;
        this.commonEra = commonEra;
        this.workspaceComparisonFlags = workspaceComparisonFlags;
        this.requestFlags = requestFlags;
        this.localEras = localEras;
        this.localBasis = localBasis;
        this.changeSetsAfterLocalBasis = changeSetsAfterLocalBasis;
        this.knownEras = knownEras;
        graphNodes = null;
        commonGraphNode = null;
        localNodes = null;
        knownGraphNodes = null;
    }
    
    public UUID getComponentId() {
        return componentId;
    }
    
    public BaselineHandle getBasis() {
        return basis;
    }
    
    /**
     * Tests bit value 2 of the comparison flags; for example, flags 6 give true and flags 4 give
     * false.
     */
    public boolean isIncludeEmptyBaselines() {
        if ((workspaceComparisonFlags & 2) != 0) {
            return true;
        }
        return false;
    }
    
    public boolean isCompatibilityMode() {
        if (eras != null) {
            return true;
        }
        return false;
    }
    
    public List<String> getHistoryGraphNodes() {
        return graphNodes;
    }
    
    public List<HistoryGraphNode> getLocalGraphNodes() {
        return localNodes;
    }
    
    /**
     * When empty baselines are included, no tracker is made, and the null is passed on to both
     * fetches and to the comparison.
     */
    public EraTracker getEraTracker(ScmTransactionContext rtc) {
        if (!isIncludeEmptyBaselines()) return new EraTracker(rtc.getLog());
        return null;
    }
    
    public ComponentHandle getComponentHandle() {
        // The handle is built from the component id alone, with no state id.
        return (ComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
    }
    
    public int getWorkspaceComparisonFlags() {
        return workspaceComparisonFlags;
    }
    
    public List<ChangeSetHandle> getChangeSetsAfterLocalBasis() {
        return changeSetsAfterLocalBasis;
    }
    
    public BaselineHandle getLocalBasis() {
        return localBasis;
    }
    
    public ComponentEntryHandle getComponentEntryHandle() {
        return componentEntryHandle;
    }
    
    public String getCommonGraphNode() {
        return commonGraphNode;
    }
    
    public int getRequestFlags() {
        return requestFlags;
    }

    @Override
    public IRemoteReplicationResponse handleRequest(ScmTransactionContext rtc) throws TeamRepositoryException {
        EraTracker tracker = getEraTracker(rtc);
        // The local side is rebuilt from the entry handle, nodes, basis and change sets sent with
        // the request, not read from this repository's current state.
        DummyLocalComponentData localData = new DummyLocalComponentData(getComponentEntryHandle(), getComponentHandle(), getLocalGraphNodes(), getLocalBasis(), getChangeSetsAfterLocalBasis(), rtc);
        // Both sides record into the same tracker, tagged LOCAL and REMOTE, and both fetches must
        // finish before populate reads the tracker. Each is bounded by the same common graph node.
        localData.fetchDistinctGraphNodes(null, tracker, EraTracker.LOCAL, getWorkspaceComparisonFlags(), null, getCommonGraphNode());
        ComponentEntry entry = rtc.fetchLatest(getComponentEntryHandle());
        LocalComponentData remoteData = new LocalComponentData(entry, rtc);
        remoteData.fetchDistinctGraphNodes(getHistoryGraphNodes(), tracker, EraTracker.REMOTE, getWorkspaceComparisonFlags(), null, getCommonGraphNode());
        ChangeHistoryComparisonResult result = new ChangeHistoryComparisonResult();
        result.setCommonGraphNode(getCommonGraphNode());
        result.populate(localData, remoteData, getWorkspaceComparisonFlags(), tracker);

        ChangeSetsWithCopies remoteCopies;
        // Copies are fetched only when bit 0x20 is set and there are both incoming and outgoing
        // change sets. Otherwise an empty map is used, so the result never carries null copies.
        if ((getWorkspaceComparisonFlags() & 0x20) != 0 && !result.getIncomingChangeSets().isEmpty() && !result.getOutgoingChangeSets().isEmpty()) {
            remoteCopies = remoteData.fetchCopies(result.getIncomingChangeSets());
        } else {
            remoteCopies = new ChangeSetsWithCopies(new HashMap<>());
        }
        
        List<BaselineHandle> baselines = result.getIncomingBaselines();
        boolean isReplaced = false;
        
        List<ChangeSetHandle> outgoingChangeSets = result.getOutgoingChangeSets();
        // With bit 4 set and outgoing work present, the local change sets after the basis are
        // narrowed to those still counted as outgoing. Then the remote side decides whether the
        // local basis was replaced.
        if (!outgoingChangeSets.isEmpty() && (getWorkspaceComparisonFlags() & 4) != 0) {
            BaselineHandle localBasisHandle = localData.getBasis();
            List<ChangeSetHandle> outgoingAfterBasis = localData.getChangeSetsAfterBasis();
            outgoingAfterBasis = ConfigUtil.retainAll(outgoingAfterBasis, outgoingChangeSets);
            isReplaced = remoteData.isReplacedBasis(localBasisHandle, outgoingChangeSets, outgoingAfterBasis);
        }
        
        List<RemoteChangeSet> remoteChangeSets = null;
        NameParentInfoCache cache = null;
        // Without INCLUDE_CHANGE_SET_INFO, both the change set list and the cache stay null, which
        // the result reports through hasChangeSetInfo as false.
        if ((getRequestFlags() & INCLUDE_CHANGE_SET_INFO) > 0) {
            List<Item> changeSets = remoteData.fetchChangeSets(result.getIncomingChangeSets());
            // Process the change sets and collect all the data we need

            // Versionable list
            List<IVersionableHandle> states = new ArrayList<IVersionableHandle>();
    
            remoteChangeSets = new ArrayList<RemoteChangeSet>(changeSets.size());   
            for (Item item : changeSets) {
                ChangeSet cs = (ChangeSet) item;
                remoteChangeSets.add(RemoteChangeSet.createFor(cs));
                // For each change, collect the states it refers to
                for (Object object : cs.getChanges()) {
                    Change change = (Change) object;
                    if (change.beforeState() != null) {
                        states.add(change.beforeState());
                    }
    
                    if (change.afterState() != null) {
                        states.add(change.afterState());
                    }
                    
                    if (change.mergeStates() != null) {
                        for (Object o : change.mergeStates()) {
                            // Only entries that are versionable handles are taken from the merge
                            // states; anything else is skipped.
                            if (o instanceof IVersionableHandle) {
                                IVersionableHandle state = (IVersionableHandle) o;
                                states.add(state);
                            }
                        }
                    }
                }
            }
            cache = new NameParentInfoCache();
            // One cache is filled for all gathered states and sent back with the result.
            remoteData.updateStateCache(states, cache);
        }
        // Graph nodes the caller already knows are removed before the reply is built.
        return new ComponentHistoryResult(filterEras(remoteData.getDistinctGraphNodes()), baselines, isReplaced, remoteChangeSets, cache, remoteCopies, remoteData.getCommonHistoryGraphNode());
    }

	/**
	 * A null or empty known set returns the input list itself. Otherwise a new list keeps the
	 * unknown nodes in order; for example, nodes a, b, c with known {b} give a, c.
	 */
	private List<HistoryGraphNode> filterEras(List<HistoryGraphNode> distinctNodes) {
		if (knownGraphNodes != null && !knownGraphNodes.isEmpty()) {
			List<HistoryGraphNode> filteredNodes = new ArrayList<HistoryGraphNode>();
			for (HistoryGraphNode node : distinctNodes) {
				if (!knownGraphNodes.contains(node.getHashIdentifier())) {
					filteredNodes.add(node);
				}
			}
			return filteredNodes;
		}
		return distinctNodes;
	}

    @Override
    public int getType() {
        return ReplicationMarshaller.REQUEST_COMPONENT_HISTORY;
    }
    
    public Set<String> getKnownGraphNodes() {
        return knownGraphNodes;
    }
    
    public IItemHandle getCommonEra() {
        return commonEra;
    }
    
    public List<ChangeHistoryHandle> getEras() {
        return eras;
    }
    
    public List<Era> getLocalEras() {
        return localEras;
    }
    
    public Set<UUID> getKnownEras() {
        return knownEras;
    }

}
