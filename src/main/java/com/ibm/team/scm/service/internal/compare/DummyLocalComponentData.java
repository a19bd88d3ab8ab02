/*
 * Builds a component-data object from values supplied by the caller (a list of history graph
 * nodes, a basis baseline and the change sets after it) instead of looking them up.
 * fetchGraphNodes registers each supplied node with an era tracker and returns that same list.
 * getInitialGraphNode reads the component entry's graph node through the transaction context on
 * first use and caches it. Queries the supplied values cannot answer return null, an empty list or
 * false. The item-level queries, the active-changes query and fetchCopies throw
 * UnsupportedOperationException.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.util.ISelectionTable;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;
import com.ibm.team.scm.service.internal.utils.ItemHistoryMap;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DummyLocalComponentData extends AbstractChangeHistoryData implements IComponentData {
    private final ComponentEntryHandle componentEntryHandle;
    private final ComponentHandle componentHandle;
    private BaselineHandle basis;
    private List<ChangeSetHandle> changeSetsAfterBasis;
    private List<HistoryGraphNode> graphNodes;
    /**
     * Cached hash of the component entry's graph node; stays null until getInitialGraphNode fills
     * it.
     */
    private String initialNode = null;
    
    /**
     * The graph node and change set lists are kept as passed, not copied, so later changes the
     * caller makes to them show through here.
     */
    public DummyLocalComponentData(ComponentEntryHandle componentEntryHandle,
            ComponentHandle componentHandle, List<HistoryGraphNode> hgns,
            BaselineHandle basis, List<ChangeSetHandle> chanegSetsAfterBasis,
            ScmTransactionContext rtc) {
        super(rtc);
        this.componentHandle = componentHandle;
        this.componentEntryHandle = componentEntryHandle;
        this.graphNodes = hgns;
        this.basis = basis;
        this.changeSetsAfterBasis = chanegSetsAfterBasis;
    }

    public ComponentEntryHandle getComponentEntry() {
        return componentEntryHandle;
    }

    /**
     * Each call returns a fresh, empty tracker writing to the context's log, so trackers are never
     * shared between callers.
     */
    public EraTracker getEraTracker() {
        return new EraTracker(rtc.getLog());
    }

    public BaselineHandle getBasis() {
        return basis;
    }

    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        return componentHandle;
    }

    /**
     * Returns null rather than an empty iterator, so callers must check before iterating.
     */
    public Iterator<ChangeHistoryHandle> getChangeHistoryIterator() throws TeamRepositoryException {
        return null;
    }

    public List<BaselineHandle> findBaselinesOfDistinctEras(EraTracker traker, boolean hideEmptyBasisByOther) throws TeamRepositoryException {
        return Collections.emptyList();
    }

    public BaselineHandle findBaselineOfEra(ChangeHistoryHandle era) throws TeamRepositoryException {
        return null;
    }

    /**
     * Returns the constructor's list itself, not a copy.
     */
    public List<ChangeSetHandle> getChangeSetsAfterBasis() throws TeamRepositoryException {
        return this.changeSetsAfterBasis;
    }

    public boolean isReplacedBasis(BaselineHandle localBasisHandle, List<ChangeSetHandle> outgoingChangeSets, List<ChangeSetHandle> outgoingAfterBasis) throws TeamRepositoryException {
        return false;
    }

    public Map<UUID, Change> getActiveChanges() throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public ISelectionTable getCurrentStateSelections(Collection<IVersionableHandle> itemHandles, Collection<IVersionableHandle> parentHandles) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public void populateItemHistory(List<ChangeSetHandle> changeSetHandles, ItemHistoryMap itemHistories, IVersionablePropertyCache stateMap, Map<UUID, IVersionableHandle> affectedItems) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public Set<UUID> getAffectedItemIds(List<ChangeSetHandle> changeSetHandles) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    /**
     * The first call fetches the latest component entry and caches its graph node hash. If that
     * hash is null, nothing is cached and the entry is fetched again on the next call.
     */
    protected String getInitialGraphNode() throws TeamRepositoryException {
        if (initialNode == null) {
            ComponentEntry componentEntry = rtc.fetchLatest(getComponentEntry());
            initialNode = componentEntry.getHistoryGraphNode();
        }
        return initialNode;
    }

    /**
     * Wraps the one hash in a singleton set and this component entry in a one-element array, so
     * the context query is limited to a single node and entry.
     */
    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNode(String nodeHash) throws TeamRepositoryException {
        return rtc.getHistoricBasisForNodes(Collections.singleton(nodeHash), new ComponentEntryHandle[] {getComponentEntry()});
    }

    public BaselineHandle findBaselineOfGraphNode(String historyGraphNode, Set<UUID> excludes) throws TeamRepositoryException {
        return null;
    }

    @Override
    protected List<HistoryGraphNode> fetchGraphNodes(List<String> graphNodeIds, EraTracker tracker, int eraType, int flags, IChangeHistoryData localComponentData, String commonGraphNode) throws TeamRepositoryException {
        // With a tracker, every supplied node is added under eraType. addElement throws if a node
        // is null or eraType is neither REMOTE nor LOCAL.
        if (tracker != null) {
            for (HistoryGraphNode node : graphNodes) {
                tracker.addElement(node, eraType);
            }
        }
        // The common node is fetched and recorded only when a hash is given; otherwise the one
        // already set stays.
        if (commonGraphNode != null) {
            setCommonGraphNode(rtc.fetchHistoryGraphNode(commonGraphNode));
        }
        return graphNodes;
    }

    public List<String> getRecentHistoryGraphNodes() throws TeamRepositoryException {
        return null;
    }

    public ChangeSetsWithCopies fetchCopies(List<ChangeSetHandle> changeSets) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public List<HistoricBasisEntry> getRecentHistoricEntries() throws TeamRepositoryException {
        return null;
    }
}
