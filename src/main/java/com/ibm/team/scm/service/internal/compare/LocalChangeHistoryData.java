/*
 * Serves one local change history named by a graph node hash, with an optional component entry.
 * Graph nodes, configurations, change sets and historic basis entries are read through the
 * transaction context. The starting graph node is fetched on first need and cached, and the node
 * iterator and getComponentHandle both reuse it. Nodes already gathered in distinctGraphNodes are
 * walked before falling back to stored ancestors. Static helpers fetch nodes while registering
 * them with an EraTracker and turn change history handles into Era objects.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.util.ISelectionTable;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SelectionTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LocalChangeHistoryData extends AbstractChangeHistoryData implements ILocalChangeHistoryData {

    private final String graphNodeHash;
    /**
     * Fetched and cached on first use by the node iterator or getComponentHandle.
     */
    private HistoryGraphNode graphNode;
    /**
     * May be null; the configuration and component lookups then go through the graph node hash.
     */
    private final ComponentEntry ce;

    public LocalChangeHistoryData(String hash, ComponentEntry ce, ScmTransactionContext rtc) {
        super(rtc);
        this.graphNodeHash = hash;
        this.ce = ce;
    }

    public boolean isLocal() {
        return true;
    }

    @Override
    protected String getInitialGraphNode() {
        return graphNodeHash;
    }

    /**
     * When nodes have already been gathered, a reversed copy is walked so the shared list keeps
     * its order. Example: distinct nodes [a, b, c] yield c, b, a, then a's stored ancestors,
     * because the original index 0 holds the node walked last.
     */
    public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator() throws TeamRepositoryException {
        if ((distinctGraphNodes != null) && !distinctGraphNodes.isEmpty()) {
            List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(distinctGraphNodes);
            Collections.reverse(nodes);
            HistoryGraphNode lastNode = distinctGraphNodes.get(0);
            if (lastNode.getAncestorHash() != null) {
                return Merger.chainIterators(Merger.wrap(nodes.iterator()), rtc.getHistoryGraphNodeIterator(lastNode.getAncestorHash()));
            } else {
                return Merger.wrap(nodes.iterator());
            }
        }
        // With no gathered nodes, the walk starts from this history's own node.
        if (graphNode == null) {
            graphNode = rtc.fetchHistoryGraphNode(graphNodeHash);
        }
        // A node without an ancestor hash yields only itself.
        if (graphNode.getAncestorHash() != null) {
            return Merger.chainIterators(Merger.singletonIterator(graphNode), rtc.getHistoryGraphNodeIterator(graphNode.getAncestorHash()));
        } else {
            return Merger.singletonIterator(graphNode);
        }
    }

    public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String nodeHash) throws TeamRepositoryException {
        return rtc.getHistoryGraphNodeIterator(nodeHash);
    }

    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNode(String nodeHash) throws TeamRepositoryException {
        return rtc.getHistoricBasisForNodes(Collections.singleton(nodeHash), new ComponentEntryHandle[] {getComponentEntry()});
    }

    /**
     * Item handles and parent handles are looked up against the same configuration and written
     * into one selection table, with different final arguments for the two lookups.
     */
    public ISelectionTable getCurrentStateSelections(Collection<IVersionableHandle> itemHandles, Collection<IVersionableHandle> parentHandles) throws TeamRepositoryException {
        SelectionTable currentStateSelections = new SelectionTable();
        ConfigurationHandle configuration;
        // Without a component entry, the configuration comes from the graph node hash instead.
        if (ce == null) {
            configuration = rtc.getConfigForHistoryGraphNode(graphNodeHash);
        } else {
            configuration = rtc.getConfigForComponentEntry(ce);
        }
        rtc.retrieveStateSelections(configuration, itemHandles, currentStateSelections, 14);
        rtc.retrieveStateSelections(configuration, parentHandles, currentStateSelections, 6);
        return currentStateSelections;
    }

    @Override
    public List<HistoryGraphNode> fetchGraphNodes(List<String> graphNodeIds, EraTracker tracker, int eraType, int flags, IChangeHistoryData localComponentData, String commonGraphNode) throws TeamRepositoryException {
        // The common node is fetched and recorded only when a hash is given.
        if (commonGraphNode != null) {
            setCommonGraphNode(rtc.fetchHistoryGraphNode(commonGraphNode));
        }
        return fetchGraphNodes(graphNodeIds, tracker, eraType, rtc);
    }

    /**
     * Null entries in the fetched list are skipped for the tracker but kept in the returned list,
     * so callers may see nulls.
     */
    public static List<HistoryGraphNode> fetchGraphNodes(List<String> graphNodeIds, EraTracker eraTracker, int eraType, ScmTransactionContext rtc) throws TeamRepositoryException {
        List<HistoryGraphNode> result = rtc.fetchHistoryGraphNode(graphNodeIds);
        if (eraTracker != null) {
            for (HistoryGraphNode gn : result) {
                if (gn != null) {
                    eraTracker.addElement(gn, eraType);
                }
            }
            return result;
        }
        return result;
    }

    public ComponentEntry getComponentEntry() {
        return ce;
    }

    public String getGraphNode() {
        return graphNodeHash;
    }

    /**
     * Without a component entry, the component comes from the latest version of the change set
     * behind this history's graph node, which is fetched and cached first.
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        if (ce != null) {
            return ce.getComponent();
        }
        if (graphNode == null) {
            graphNode = rtc.fetchHistoryGraphNode(graphNodeHash);
        }
        return rtc.fetchLatest(graphNode.getChangeSetHandle()).getComponent();
    }

    /**
     * With no tracker passed, the LOCAL era type has no effect; this is a plain fetch.
     */
    public List<HistoryGraphNode> fetchKnownGraphNodes(List<String> graphNodeIds) throws TeamRepositoryException {
        return fetchGraphNodes(graphNodeIds, null, EraTracker.LOCAL, rtc);
    }

    public ChangeSetsWithCopies fetchCopies(List<ChangeSetHandle> changeSets) throws TeamRepositoryException {
        return new ChangeSetsWithCopies(rtc, changeSets);
    }

    /**
     * The result holds one Era per handle, in input order, although its declared element type is a
     * wildcard. If any handle has no graph node, IllegalArgumentException is thrown and the eras
     * built so far are dropped.
     */
    public static List<?> fetchEras(List<ChangeHistoryHandle> histories, ScmTransactionContext rtc) throws TeamRepositoryException {
        List<Era> eras = new ArrayList<Era>(histories.size());
        for (ChangeHistoryHandle historyHandle : histories) {
            HistoryGraphNode gn = rtc.fetchHistoryGraphNodeById(historyHandle.getItemId());
            if (gn == null) {
                throw new IllegalArgumentException();
            }
            ChangeHistory history = ChangeHistoryUtils.createChangeHistory(gn, rtc);
            eras.add(new Era(history));
        }
        return eras;
    }
}
