/*
 * Declares what a change history offers to a comparison: walking graph node hashes, fetching graph
 * nodes into an EraTracker, reading the common node, graph nodes and change sets it calls
 * distinct, reading baselines, and fetching change set copies. The fetch call must run before the
 * distinct and common-node getters have anything to report. dispose ends use of the object.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.List;
import java.util.Set;

/**
 * Interface that represents the conceptual ChangeHistory
 */
public interface IChangeHistoryData {

    /**
     * LocalChangeHistoryData always answers true.
     */
    public boolean isLocal();

    public IComponentHandle getComponentHandle() throws TeamRepositoryException;

    /**
     * traverse this thing until a common ancestor is found
     */
    public Merger.ScmIterator<String> getGraphNodeIterator() throws TeamRepositoryException;

    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNode(String nodeHash) throws TeamRepositoryException;

    /**
     * @param graphNodeIds hashes
     */
    public void fetchDistinctGraphNodes(List<String> graphNodeIds, EraTracker tracker, int direction, int flags, IChangeHistoryData localData, String commonGraphHash) throws TeamRepositoryException;

    public List<ChangeSetHandle> getDistinctChangeSets(IChangeHistoryData localComponentData);

    public boolean containsChangeSet(IChangeSetHandle changeSet);

    public HistoryGraphNode getCommonHistoryGraphNode();

    public List<HistoryGraphNode> getDistinctGraphNodes();

    public void dispose();
    
    public ChangeSetsWithCopies fetchCopies(List<ChangeSetHandle> changeSets) throws TeamRepositoryException;

    public boolean getNextBaselines(Set<BaselineWrapper> baselines) throws TeamRepositoryException;

    public boolean isBasisCreatedByCurrentUser(IBaselineHandle baseline) throws TeamRepositoryException;
}
