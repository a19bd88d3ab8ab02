/*
 * Extends the change history contract with workspace-component queries: the component entry, the
 * basis baseline and the change sets after it, recent graph nodes and historic entries, and
 * item-level data. This item-level data covers active changes, item histories, affected item ids
 * and current state selections. DummyLocalComponentData and other implementations supply these.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.util.ISelectionTable;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;
import com.ibm.team.scm.service.internal.utils.ItemHistoryMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface that represents the conceptual ChangeHistory
 * of a component in a Workspace
 */
public interface IComponentData extends IChangeHistoryData {

    public ComponentEntryHandle getComponentEntry();

    /**
     * DummyLocalComponentData returns a new tracker on each call, so callers should hold on to the
     * one they use.
     */
    public EraTracker getEraTracker();

    public BaselineHandle getBasis();

    public BaselineHandle findBaselineOfGraphNode(String historyGraphNode, Set<UUID> excludes) throws TeamRepositoryException;

    public List<ChangeSetHandle> getChangeSetsAfterBasis() throws TeamRepositoryException;

    public List<String> getRecentHistoryGraphNodes() throws TeamRepositoryException;
    
    public List<HistoricBasisEntry> getRecentHistoricEntries() throws TeamRepositoryException;

    /**
     * Compares a local basis and outgoing change sets against this component;
     * DummyLocalComponentData always answers false.
     */
    public boolean isReplacedBasis(BaselineHandle localBasisHandle,
            List<ChangeSetHandle> outgoingChangeSets,
            List<ChangeSetHandle> outgoingAfterBasis) throws TeamRepositoryException;

    public Map<UUID, Change> getActiveChanges() throws TeamRepositoryException;

    /**
     * Returns nothing, so any result reaches the caller through the passed map, cache or
     * affected-items map.
     */
    public void populateItemHistory(List<ChangeSetHandle> changeSetHandles, ItemHistoryMap itemHistories,
            IVersionablePropertyCache stateMap, Map<UUID, IVersionableHandle> affectedItems) throws TeamRepositoryException;

    public Set<UUID> getAffectedItemIds(List<ChangeSetHandle> changeSetHandles) throws TeamRepositoryException;
    
    public ISelectionTable getCurrentStateSelections(Collection<IVersionableHandle> itemHandles, Collection<IVersionableHandle> parentHandles) throws TeamRepositoryException;
}
