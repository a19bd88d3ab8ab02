/*
 * Adds access to a local history's starting graph node hash, iterators over history graph nodes
 * from that start or from any given hash, its component entry and its transaction context.
 * LocalChangeHistoryData implements it.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.Merger;

/**
 * Interface that represents the conceptual ChangeHistory
 * of a component in a Workspace
 */
public interface ILocalChangeHistoryData extends IChangeHistoryData{

    public String getGraphNode();

    public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator() throws TeamRepositoryException;

    public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String nodeHash) throws TeamRepositoryException;

    /**
     * LocalChangeHistoryData may return null here when it was built without an entry.
     */
    public ComponentEntry getComponentEntry();

    public ScmTransactionContext getRtc();
}
