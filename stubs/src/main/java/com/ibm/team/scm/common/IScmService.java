// Stand-in for the source-control API library: the main source-control service: workspaces and streams,
// components, change sets, baselines and snapshots, accept and deliver, configurations, histories.
package com.ibm.team.scm.common;

import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;

public interface IScmService {

    /** Fetch all properties of an item. */
    String[] COMPLETE = null;

    /** Marker (compared by identity): refresh against the state of this invocation only. */
    WorkspaceRefreshParameter DELTA_PER_INVOCATION = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();

    /** Marker (compared by identity): the contributor state of this invocation only. */
    ContributorRefreshParameter CONTRIBUTOR_DELTA_PER_INVOCATION = ScmDtoFactory.eINSTANCE.createContributorRefreshParameter();

    /** Marker (compared by identity): keep the current owner. */
    IAuditableHandle NOOP_OWNER = (IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);

    /** Marker (compared by identity): the default visibility for the new owner. */
    IReadScope DEFAULT_VISIBILITY = IReadScope.FACTORY.createUnknownScope();

    WorkspaceUpdateReportResult abortCurrentPatches(IWorkspaceHandle workspaceHandle, IComponentHandle[] components, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    WorkspaceUpdateReportResult accept(IWorkspaceHandle workspaceHandle, int flags, IChangeSetHandle[] incoming, RemoteRepoDescriptor remoteRepoDescriptor, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult acceptCombined(IWorkspaceHandle workspaceHandle, int flags, IWorkspaceHandle sourceWorkspaceHandle, RemoteRepoDescriptor remoteDescriptor, IBaselineHandle[] incomingBaselineHandles, IChangeSetHandle[] incomingChangeSetHandles, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeSetHandle[] activeChangeSets(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ComponentChangeSetsPair[] activeChangeSetsByComponent(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IBaselineSet addBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(IWorkspaceHandle workspace, IComponentHandle component, IChangeSetHandle[] changeSets, UUID targetId, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    SiloedWorkspaceOperationDescriptor adviseGapScenario(GapDescription description, ISynchronizationTimes[] syncTimes, ServiceHistoryProvider universe, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult applyCurrentPatchOperations(IWorkspaceHandle workspaceHandle, IComponentHandle component, ICurrentPatchOperationDescriptor[] operations, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    IBaselineSet backupAndDeleteStream(IWorkspaceHandle workspaceHandle, IWorkspaceHandle peerWorkspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IConsolidatedChangeSetsPathReport calculateParentPaths(IContextHandle context, IChangeSetHandle[] changeSets, UUID[] parentIds, IVersionableHandle[] changedItems, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    IChangeSetHandle[] changeSetsInBaseline(IBaselineHandle baselineHandle, IChangeSetHandle[] csHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeSetHandle[] changeSetsInWorkspace(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] csHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IBaselineSet cloneBaselineSetFromRemoteRepository(IBaselineSetHandle sourceBaselineSet, IWorkspaceHandle owningWorkspace, RemoteRepoDescriptor remoteDescriptor, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IUpdateReport compareBaselineConfigurations(IBaselineHandle[] sourceBaselines, IBaselineHandle[] targetBaselines, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IUpdateReport compareBaselineSetConfigurations(IBaselineSetHandle sourceBaselineSet, IBaselineSetHandle targetBaselineSet, IComponentHandle[] componentsToConsider, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeHistorySyncReport compareBaselineSets(IBaselineSetHandle localBaselineSetHandle, IBaselineSetHandle removeBaselineSetHandle, IComponentHandle[] excludedComponents, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeHistorySyncReport compareBaselines(IBaselineHandle baselineHandle, IBaselineHandle otherBaselineHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeHistorySyncReport compareChangeHistories(ServiceHistoryProvider localHistoryProvider, ServiceHistoryProvider remoteHistoryProvider, RemoteRepoDescriptor remoteRepoDescriptor, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IUpdateReport compareWorkspaceConfigurations(IWorkspaceHandle sourceWorkspace, IWorkspaceHandle targetWorkspace, IComponentHandle[] componentsToConsider, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeHistorySyncReport compareWorkspaceToBaseline(IWorkspaceHandle localHandle, IBaselineHandle baselineHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle localHandle, IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags, IComponentHandle[] excludedComponentsArray, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceItemListResult completeCurrentPatch(IWorkspaceHandle workspaceHandle, IComponentHandle component, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ComponentizedFetchResult[] configurationBatchFetch(ServiceConfigurationProvider[] configProviders, ComponentizedFetchParameter[] toFetch, String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    FolderEntryReport configurationChildEntriesForRoot(ServiceConfigurationProvider configProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    FolderEntryReport[] configurationChildEntriesMultiple(ServiceConfigurationProvider configProvider, IFolderHandle[] folderHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IVersionable[] configurationFetch(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IAncestorReport[] configurationFindByName(ServiceConfigurationProvider configurationProvider, String exactName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException;

    IAncestorReport[] configurationLocateAncestors(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IVersionableHandle configurationResolvePath(ServiceConfigurationProvider configProvider, IFolderHandle folderHandle, String[] nameSegments, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IFolder configurationRootFolder(ServiceConfigurationProvider configProvider, String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IFolderHandle configurationRootFolderHandle(ServiceConfigurationProvider configProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IUpdateReport conflictReport(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult copyWorkspace(IAuditableHandle scopeHandle, IWorkspaceHandle peerWorkspaceHandle, RemoteRepoDescriptor remoteDescriptor, String workspaceName, String description, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceItemListResult createBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String baselineName, String comment, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceItemListResult createBaselineSet2(IWorkspaceHandle workspaceHandle, IComponentHandle[] excludedComponents, String name, String comment, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeSetHandle createChangeSetForStream(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String changeSetComment, ICommitParameter commitInstruction, WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IComponent createComponent(String componentName, IAuditableHandle ownerHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult createCurrentPatch(IWorkspaceHandle workspaceHandle, IComponentHandle component, ICurrentPatchInput input, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    CreateLinksResult createLinks(String linkTypeId, IWorkspaceHandle workspace, IChangeSetHandle changeSet, String[] resourceUris, String[] comments, String[] extraInfos, String[] contentTypes, boolean doBacklink, boolean force, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceItemListResult createMultipleBaselines(IWorkspaceHandle workspaceHandle, IComponentHandle[] componentHandles, String baselineName, String baselineComment, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult createStream(IProcessAreaHandle scopeHandle, String streamName, String description, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult createWorkspace(IContributorHandle scopeHandle, String workspaceName, String description, IWorkspaceHandle defaultFlow, RemoteRepoDescriptor remoteDescriptorForDefaultFlow, IWorkspaceHandle sourceChangeHistory, RemoteRepoDescriptor remoteDescriptorForSeed, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult createWorkspaceFromBaselineSet(IContributorHandle scopeHandle, String workspaceName, String description, IBaselineSetHandle sourceBaselineSet, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IWorkspaceHandle createWorkspaceWithoutFlows(IContributorHandle scopeHandle, String workspaceName, String description, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    void deleteLinks(ILink[] links, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    void deleteWorkspace(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IObjectsResponse deliverCombined(IWorkspaceHandle sourceWorkspaceHandle, RemoteRepoDescriptor remoteDescriptorForSource, IWorkspaceHandle targetWorkspaceHandle, IBaselineHandle[] baselineHandles, IChangeSetHandle[] outgoingChangeSetHandles, WorkspaceRefreshParameter currentState, WorkspaceRefreshParameter targetState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IVersionableHandle determineVersionableState(IVersionableHandle versionable, IVersionableIdentifier id, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IVersionableHandle[] determineVersionableStates(IVersionableHandle versionable, String expression, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult discardChangeSets(IWorkspaceHandle workspaceHandle, boolean preflight, IChangeSetHandle[] changeSetHandles, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeSetSourcesPage fetchAcceptQueue(IPageDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ICustomAttributeList[] fetchCustomAttributesForVersionable(IVersionableHandle[] handles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IVersionable fetchState(IVersionableHandle itemStateHandle, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IVersionable[] fetchStates(IVersionableHandle[] itemStateHandles, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IBaselineHierarchyResult getBaselineHierarchy(IBaselineHandle baselineHandle, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    IBaselineSetHandle[] getBaselineSets(IWorkspaceHandle handle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    BaselinesInHistoryResult getBaselinesInHistory(ServiceHistoryProvider historyProvider, int max, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    EraDescriptor getChangeHistoryDescriptor(ServiceHistoryProvider historyProvider, boolean requireStateHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException;

    EraDescriptor[] getChangeHistoryDescriptors(ServiceHistoryProvider historyProvider, int numberOfChangeSets, boolean requireStateHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException;

    IChangeSetLinkSummary[] getChangeSetLinkSummaries(IChangeSetHandle[] changeSets,ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ComponentEntry[] getComponentEntries(IWorkspaceHandle wh, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    ComponentEntry getComponentEntry(IWorkspaceHandle workspace, IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace, IComponentHandle[] parentComponents, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    HistoricBasis[] getComponentHistory(IWorkspaceHandle workspace, IComponentHandle component, long start, long max, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ComponentOwnerHandle getComponentOwnerRecord(ComponentHandle component) throws TeamRepositoryException;

    IComponentHandle[] getComponentsContainingVersionable(IWorkspaceHandle workspaceHandle, IVersionableHandle versionableItemHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException;

    ConfigurationHandle getConfigurationForComponentEntry(ComponentEntryHandle handle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IConsolidatedChangesReport getConsolidatedChanges(IChangeSetHandle[] changeSetHandles, IPagedFetchDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    ContributorRefreshResult getContributorState(ContributorRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle createItem) throws TeamRepositoryException;

    IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ICurrentPatch[] getCurrentPatches(IWorkspaceHandle workspace, IComponentHandle[] components, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    ChangeHistoryEntry[] getHistoryForVersionable(ServiceHistoryProvider historyProvider, IVersionableHandle versionableHandle, int limit, boolean examineEras, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    MergedBaselineResult getMergedBaselineHistory(IWorkspaceHandle workspace, IComponentHandle component, MergedBaselinePositionMarker position, int max, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IBaseline[] getMostRecentBaselinesAffecting(IWorkspaceHandle workspace, IComponentHandle component, IFolderHandle[] folders, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    PastComponent[] getPastComponents(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables, IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    ChangeHistoryEntry[] getRelatedChangeEntries(ServiceHistoryProvider historyProvider, IChangeSetHandle cs, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeSetHandle[] getSuspended(ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IVersionableIdentifier[] getVersionableIdentifiers(IVersionableHandle[] states, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IComponentStateSummary[] getWorkspaceComponentStateSummaries(IWorkspaceHandle workspaceHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IComponentStateSummary getWorkspaceComponentStateSummary(IWorkspaceHandle workspace, IComponentHandle component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult harmonizeWorkspaceHistory(IWorkspaceHandle workspaceHandle, IWorkspaceHandle sourceWorkspaceHistory, RemoteRepoDescriptor remoteDescriptor, IComponentHandle componentHandle, WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    ConfigurationHandle historyGetConfiguration(ChangeHistoryHandle chh) throws TeamRepositoryException;

    IVersionableHandle historyGetPredecessorState(ServiceHistoryProvider provider, IVersionableHandle state, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    void initializeMostRecentBaselinesAffecting(IWorkspaceHandle target, IComponentHandle component, IBaselineHandle[] baselines, IFolderHandle[] folders, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    boolean isAvailable(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult moveFoldersWithHistory(IWorkspaceHandle workspaceHandle, IComponentHandle sourceComponentHandle, IComponentHandle targetComponentHandle, IFolderHandle[] foldersToMove, IFolderHandle[] newParents, String sourceChangeSetComment, String targetChangeSetComment, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IAcceptCombinedUpdateReport prepareAcceptCombinedUpdateReport(IWorkspaceHandle localHandle, IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags, IComponentHandle[] componentFilter, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ChangeHistoryHandle previousHistory(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult processAcceptQueue(IWorkspaceHandle workspaceHandle, IComponentHandle component, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ChangeHistoryEntry[] recentEntries(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceItemListResult relocateChanges(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] targetChangeSets, IVersionableHandle[] itemsToMove, IChangeSetHandle[] sourceChangeSets, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceOperationResult removeAcceptQueueEntries(IWorkspaceHandle workspace, IComponentHandle component, UUID[] itemIds, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    void removeBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceItemListResult removeChangeSetLinks(IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ContributorRefreshResult removeSuspended(IChangeSetHandle[] changeSets, ContributorRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IWorkspace removeWorkspaceProperty(IWorkspaceHandle workspace, String propertyName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    IComponent renameComponent(IComponentHandle componentHandle, String newName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceOperationResult reorderAcceptQueueEntries(IWorkspaceHandle workspace, IComponentHandle component, UUID[] sourceIds, UUID targetId, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult resume(IWorkspaceHandle workspaceHandle, int flags, IChangeSetHandle[] suspended, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ICustomAttributeList saveCustomAttributesForVersionable(IVersionableHandle state, ICustomAttributeList extAttrs, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IRepositoryProgressMonitor saveProgress(IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IBaseline setBaselineComment(IBaselineHandle baselineHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IBaseline setBaselineCustomAttributes(IBaselineHandle baselineHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    IBaseline setBaselineName(IBaselineHandle baselineHandle, String name, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IBaselineSet setBaselineSetComment(IBaselineSetHandle baselineSetHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IBaselineSet setBaselineSetCustomAttributes(IBaselineSetHandle bsHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    IBaselineSet setBaselineSetName(IBaselineSetHandle baselineSetHandle, String name, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeSet setComment(IChangeSetHandle changeSetHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IComponent setComponentCustomAttributes(IComponentHandle componentHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    IComponent setComponentOwner(IComponentHandle componentHandle, IAuditableHandle newOwnerHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IComponent setComponentOwnerAndVisibility(IComponentHandle componentHandle, IAuditableHandle newOwnerHandle, IReadScope newScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    IComponent setComponentVisibility(IComponentHandle componentHandle, CustomVisibility visibility, IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult setCurrentChangeSet(IWorkspaceHandle workspaceHandle, IChangeSetHandle changeSetHandle, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IWorkspace setWorkspaceCustomAttributes(IWorkspaceHandle wsHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace, IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows, CurrentFlows currentFlows, IComponentHandle[] components, CurrentFlows[] componentCurrentFlows, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String desiredName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IWorkspace setWorkspaceOwnerAndVisibility(IWorkspaceHandle wsHandle, IAuditableHandle newOwner, IReadScope readScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException;

    IWorkspace setWorkspaceProperty(IWorkspaceHandle workspace, String propertyName, String propertyValue, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult suspend(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] changeSets, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    TransferChangeSetsResult transferChangesFromRemoteRepository(IChangeSetHandle[] sourceChangeSets, RemoteRepoDescriptor remoteDescriptor, ContributorRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult unsetCurrentChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations, boolean force, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult updateComponents2(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations, boolean createBackupBaselines, boolean force, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ContributorRefreshResult updateLocks(LockParameter parm, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace, IComponentHandle parentComponent, IComponentHandle[] subcomponentsToAdd, IComponentHandle[] subcomponentsToRemove, IChangeSetHandle changeSet, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    IComponentizedAncestorList[] workspaceFindVersionablesByName(IWorkspaceHandle workspace, String exactName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException;
}
