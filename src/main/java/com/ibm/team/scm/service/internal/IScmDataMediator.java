package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.compare.BaselineWrapper;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Persistence operations the SCM service uses for state selections, configurations, history graph
 * nodes, historic entries, migrated history hashes, locks and version identifiers. Failures
 * surface as InternalRepositoryException or TeamRepositoryException.
 */
public interface IScmDataMediator {
    
    /**
     * Sort order passed to the historic entry iterators; it decides whether sequence numbers are
     * walked upward or downward from the starting point.
     */
    public enum Direction {ASCENDING, DESCENDING};
    
    /**
     * Gives access to the repository level mediator this SCM mediator is paired with.
     */
    public IRepositoryDataMediator mediator();

    /**
     * Returns the state selections of every item in the given configurations.
     */
    public List<StateSelection> retrieveAllStateSelections(Collection<? extends ConfigurationHandle> configurations) throws InternalRepositoryException;
    public List<StateSelection> retrieveStateSelectionsForItems(Collection<? extends ConfigurationHandle> configurations, Collection<? extends IVersionableHandle> handles) throws InternalRepositoryException;
    public List<StateSelection> retrieveStateSelectionsWhichMatchName(Collection<? extends ConfigurationHandle> configurations, String name) throws InternalRepositoryException;
    public List<StateSelection> retrieveStateSelectionsForItemsWithoutParent(Collection<? extends ConfigurationHandle> configurations) throws InternalRepositoryException;
    public List<StateSelection> retrieveStateSelectionsForChildrenOfItems(Collection<? extends ConfigurationHandle> configurations, Collection<? extends IVersionableHandle> handles) throws InternalRepositoryException;
    
    public void updateConfigurationPrimary(Configuration config) throws InternalRepositoryException;
    public Configuration retrieveConfigurationPrimary(ConfigurationHandle handle) throws InternalRepositoryException;
    
    /**
     * The added, removed and updated arrays are applied to one configuration in a single call.
     */
    public void updateStateSelections(ConfigurationHandle config, StateSelection[] added, StateSelection[] updated, StateSelection[] removed) throws InternalRepositoryException;
    /**
     * Copies every state selection of clonedConfig into newConfig; the copy must write
     * expectedRowsCopied rows.
     */
    public void cloneAllStateSelections(ConfigurationHandle clonedConfig, ConfigurationHandle newConfig, long expectedRowsCopied) throws InternalRepositoryException;
    /**
     * Copies only the selections of sourceConfigHandle that differ from baseConfigHandle into
     * targetConfigHandle, and returns a count as a long.
     */
    public long cloneChangedStateSelections(ConfigurationHandle sourceConfigHandle, ConfigurationHandle baseConfigHandle, ConfigurationHandle targetConfigHandle) throws InternalRepositoryException;
    /**
     * Counts the selections that result from combining baseConfiguration with overrides; keepLocks
     * also counts overrides that have no state but a lock.
     */
    public long computeNumSelectionsInCombination(ConfigurationHandle baseConfiguration, ConfigurationHandle overrides, boolean keepLocks) throws InternalRepositoryException;
    public long computeNumChangedSelectionsInOverridesForClone(ConfigurationHandle baseConfiguration, ConfigurationHandle overrides) throws InternalRepositoryException;
    /**
     * Two overloads: one merges baseConfiguration into overrides, the other writes the
     * combination of baseConfiguration and overrides into target. Both return a long count.
     */
    public long combineConfigurations(ConfigurationHandle baseConfiguration, ConfigurationHandle overrides) throws InternalRepositoryException;
    public long combineConfigurations(ConfigurationHandle baseConfiguration, ConfigurationHandle overrides, ConfigurationHandle target) throws InternalRepositoryException;
    public void clearAllStateSelections(ConfigurationHandle config) throws InternalRepositoryException;

    public Configuration getConfigForHistoryGraphNode(String nodeId) throws TeamRepositoryException;

    /**
     * Returns a paged iterator so large graphs can be walked from rootNodeId without loading every
     * node at once.
     */
    public Merger.ScmPagedIterator<HistoryGraphNode> retrieveGraphNodesAffectingVersionables(String rootNodeId, IVersionableHandle[] versionables) throws TeamRepositoryException;

    /**
     * Same lookup as the next method, but not limited to closed change sets.
     */
    public List<HistoryGraphNode> retrieveGraphNodesReferencingChangeSets(List<IChangeSetHandle> changeSetHandles) throws InternalRepositoryException, TeamRepositoryException; ;
    public List<HistoryGraphNode> retrieveGraphNodesReferencingClosedChangeSets(List<IChangeSetHandle> changeSetHandles) throws InternalRepositoryException, TeamRepositoryException; ;
    
    public LatestStateForAllItemsInResult retrieveLatestStateForAllItemsIn(String rootNodeId, boolean includeDeleted)  throws TeamRepositoryException; 

    public List<HistoryGraphNode> getExistingGraphNodes(Collection<String> graphNodeIds) throws TeamRepositoryException;
    /**
     * Overloaded: the list form fetches many nodes in one call, the UUID form fetches a single
     * node.
     */
    public List<HistoryGraphNode> fetchHistoryGraphNode(List<String> graphNodeIds) throws TeamRepositoryException;
    public HistoryGraphNode fetchHistoryGraphNode(UUID graphNodeId) throws TeamRepositoryException;
    public void saveHistoryGraphNode(HistoryGraphNode node) throws TeamRepositoryException;
    
    /**
     * startingIndex is inclusive, so iteration begins at that entry in the given direction.
     * kinds filters by operation kind, and batchSize caps each fetch.
     */
    public Merger.ScmIterator<HistoricEntry> getHistoricEntryIterator(UUID workspaceId, UUID componentId, long startingIndex, Direction direction, Set<HistoricEntry.OperationKind> kinds, int batchSize) throws TeamRepositoryException;
    /**
     * The returned pair holds a long and a string for the first entry of sourceComponent reached
     * from nodeOfInterest.
     */
    public Map.Entry<Long,String> findFirstEntryFromNode(ComponentEntry sourceComponent, HistoryGraphNode nodeOfInterest ) throws TeamRepositoryException;

    public Merger.ScmIterator<HistoricBasisEntry> getHistoricEntryWithBasisHashIterator(UUID workspaceId, UUID componentId, long startingIndex, Direction direction, int batchSize) throws TeamRepositoryException;
    public Merger.ScmIterator<HistoricBasisEntry> getHistoricEntriesWithBasisHash(UUID[] uuids, UUID componentId, Set<String> hashes, Direction direction) throws TeamRepositoryException;
    public Merger.ScmIterator<HistoricEntry> getHistoricBasisIterator(UUID workspaceId, UUID componentId, long startingIndex, Direction direction, int batchSize) throws TeamRepositoryException;
    /**
     * Overload of the iterator above that filters with includeRemovals instead of fetching in batches.
     */
    public Merger.ScmIterator<HistoricEntry> getHistoricBasisIterator(UUID workspaceId, UUID componentId, long startingIndex, Direction direction, boolean includeRemovals) throws TeamRepositoryException;
    public Merger.ScmIterator<HistoricEntry> getRemovedComponentsIterator(UUID workspaceId) throws TeamRepositoryException;

	/** Returns the historic entry of the component in the workspace whose basis is this baseline (the lowest index if several). NULL if there is
	 * none.
	 * @param workspaceId
	 * @param componentId
	 * @param baselineId
	 * @return
	 * @throws TeamRepositoryException
	 */
	public HistoricEntry getHistoricEntryForBaseline(UUID workspaceId, UUID componentId, UUID baselineId) throws TeamRepositoryException;

	/**
	 * The result maps each requested node id to its entries in sorted order, limited to the listed
	 * operation kinds.
	 */
	public Map<String,SortedSet<HistoricEntry>> fetchHistoricEntries(List<String> nodeIds, WorkspaceComponentPair wcPair,
			List<HistoricEntry.OperationKind> ops) throws TeamRepositoryException;
	public HistoricEntry fetchHistoricEntry(UUID workspaceId, UUID componentId, long seq) throws TeamRepositoryException;
	public HistoricEntry fetchHistoricBasisEntry(UUID workspaceId, UUID componentId, long seq) throws TeamRepositoryException;

    public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String startingNodeId) throws TeamRepositoryException;
    public Merger.ScmIterator<BaselineWrapper> getBaselineIterator(String tipId) throws TeamRepositoryException;   

    public void saveHistoricEntry(HistoricEntry entry) throws TeamRepositoryException;
    
    /**
     * Overloaded: one form looks up the hash by item id, another takes migration info plus a
     * change history handle, and a third resolves many handles into a map keyed by UUID.
     */
    public String getMigratedHistoryHash(UUID itemId) throws TeamRepositoryException;
    public String getMigratedHistoryHash(HistoryMigrationMediator.MigrationInfo migrationInfo, ChangeHistoryHandle id) throws TeamRepositoryException;
    public Map<UUID,String> getMigratedHistoryHashes(List<ChangeHistoryHandle> items) throws TeamRepositoryException;
    public Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>> getMigratedChangeHistoryEntries(Set<UUID> changeSets) throws TeamRepositoryException;
    
    public VersionableQueryRecord[] getQueryRecords(UUID[] stateIds) throws TeamRepositoryException;    

    /**
     * Each non-empty list, and a non-null contributor, narrows the search, and versionableItemIds
     * filters by item ids.
     */
    public Merger.ScmIterator<IStreamLockReport> findLocks(List<IWorkspaceHandle> streams,
                                                      List<IComponentHandle> components, IContributorHandle contributor, UUID[] versionableItemIds,
                                                      int expectedMax) throws TeamRepositoryException;

	public List<StateSelection> retrieveStateSelectionsForLockedItems(ConfigurationHandle config) throws InternalRepositoryException;

	public Map<UUID, Collection<IComponentHandle>> getComponentsForStates(Collection<IVersionableHandle> items, PendingChangesCollector<IChangeSetHandle> collector) throws TeamRepositoryException;

	public List<SuspendedHandle> getSuspendedSet(IContributorHandle contributor, final PendingChangesCollector<SuspendedHandle> collector)
			throws TeamRepositoryException;

	/**
	 * @param monitorH
	 * @return true if all information stored about this monitor has been deleted (i.e. it is, in essence, gone)
	 * @throws TeamRepositoryException
	 */
	public boolean isProgressMonitorDeleted(IRepositoryProgressMonitor monitorH) throws TeamRepositoryException;

    /**
     * The provider supplies graph node iterators that the change set search runs over, returning
     * results in batches.
     */
    public Merger.ScmIterator<IChangeSetHandle> findChangeSets(
			ChangeSetSearchCriteria searchCriteria,
			Merger.ScmIteratorProvider<HistoryGraphNode> graphNodeEntryIterators,
			int batchSize) throws InternalRepositoryException;

    /**
     * Records versionId as the version id of the state itemStateId of item itemId in repository
     * repositoryId. The two flags say whether the object is remote and whether duplicate key
     * errors are ignored.
     */
    public void assignVersionIdentifier(UUID itemId, UUID itemStateId, String versionId, UUID repositoryId, boolean isRemoteObject, boolean ignoreDuplicateKeyErrors) throws TeamRepositoryException;
    public UUID getState(UUID itemId, String versionId, UUID repositoryId) throws TeamRepositoryException;
    public UUID[] getStates(UUID itemId, String identifier) throws TeamRepositoryException;
    public IVersionableIdentifier getVersionableIdentifier(UUID id) throws TeamRepositoryException;
    public IVersionableIdentifier[] getVersionableIdentifiers(UUID[] id) throws TeamRepositoryException;

    /**
     * Returns the largest version number recorded for item itemId in repository repositoryId, as an
     * int.
     */
    public int getLargestVersionNumber(UUID itemId, UUID repositoryId) throws TeamRepositoryException;

}
