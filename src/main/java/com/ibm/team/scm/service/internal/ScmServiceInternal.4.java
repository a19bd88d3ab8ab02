package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalWorkspaceData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.content.VersionedContentService;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.DiscardImpl;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This is the internal version of ScmService.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

    final private ScmTransactionContext rtc;

    /**
     * Sync times are validated before anything is read. The result holds one report per folder, in
     * the order given.
     */
    @Override
    public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(ConfigurationHandle configHandle, IFolderHandle[] folders,
            ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        return internalBasicChildEntries(configHandle, Arrays.asList(folders));
    }

    @Override
    public FolderEntryReport[] configurationChildEntriesMultiple(ServiceConfigurationProvider configProvider,
            IFolderHandle[] folderHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        return internalBasicChildEntries(configHandle, Arrays.asList(folderHandles));
    }

    @Override
    public FolderEntryReport configurationChildEntriesForRoot(ServiceConfigurationProvider configProvider,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        IFolderHandle root = getRootFolderFromConfig(configHandle);
        // Only the root folder is passed in, so the single report is at index 0.
        return internalBasicChildEntries(configHandle, Collections.singletonList(root))[0];
    }

    public WorkspaceItemResult createChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
            String comment, boolean setCurrent, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public static final ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle baselineHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // The configuration is built from the history graph node of the latest stored state of the
        // baseline.
        final Baseline baseline= rtc.fetchLatest(baselineHandle);
        return HistoryGraphUtil.buildConfiguration(false, baseline.getHistoryGraphNode(), true, rtc);
    }

    /**
     * Returns the handles of the direct children of the versionable item represented by the
     * given handle. This will not return a Set<IItemHandle> but rather an array.
     * The VersionableHandle's in the returned array will have their stateId set.
     */
    public static IVersionableHandle[] internalRetrieveChildHandlesFromConfig(ConfigurationHandle configHandle,
            IVersionableHandle versionableItemHandle, ScmTransactionContext rtc) throws TeamRepositoryException {
        // Each child handle carries the state id from its state selection, so it refers to that
        // state rather than to the latest one. The array has one slot per selection, in the
        // collection's iteration order.
        Collection selections= ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(configHandle,
                Collections.singleton(versionableItemHandle), rtc);
        VersionableHandle[] childHandles= new VersionableHandle[selections.size()];
        int ndx= 0;
        for (Iterator iter = selections.iterator(); iter.hasNext();) {
            StateSelection ss= (StateSelection)iter.next();
            VersionableHandle h= SCMItemUtil.newVersionableHandle(ss.getItem(), false);
            h.setStateId(ss.getState());
            childHandles[ndx++]= h;
        }
        return childHandles;
    }


    /**
     * Retrieves all the versionable state selections in the given configuration for the given versionable items as well as any descendants
     * of those items that exist in the given configuration.
     *
     * @return a Map of {@link UUID}:{@link StateSelection} for all the given mainItemHandles and their descendants.
     */
    public static Map<UUID, StateSelection> internalRetrieveStateSelectionsForItemsAndChildren(ConfigurationHandle configHandle,
            Collection mainItemHandles, Collection extraItemHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
        // The result is exactly the map returned by the transaction context for the main handles.
        Map<UUID, StateSelection> result = rtc.retrieveStateSelections(configHandle, mainItemHandles, null, 6);
        return result;
    }
    /**
     * Retrieves all the versionable state selections in the given configuration for the given versionable items.
     *
     * @return a Map of {@link UUID}:{@link StateSelection} for all the given versionableItemHandles.
     */
    public static Map<UUID, StateSelection> internalRetrieveStateSelectionsForItems(ConfigurationHandle configHandle,
            Collection versionableItemHandles, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // The result is exactly the map returned by the transaction context for the given handles.
        Map<UUID, StateSelection> result = rtc.retrieveStateSelections(configHandle, versionableItemHandles, null, 2);
        return result;
    }

    /**
     * Saves the given versionables and returns an array parallel to the input: result[i] belongs
     * to versionableItems[i]. Deleted items are passed through unsaved. An empty input gives an
     * empty result.
     */
    public static Versionable[] internalSaveVersionables(ScmTransactionContext rtc, Versionable[] versionableItems,
            ContributorHandle contributor) throws TeamRepositoryException {
        Versionable[] result= new Versionable[versionableItems.length];
        // only need to perform content dedup/finalization on non-deleted items
        final List<Versionable> toClaim = new ArrayList<Versionable>(versionableItems.length);
        for(Versionable v:versionableItems ) {
            if (!isDeleted(v) ) {
                toClaim.add(v);
            }
        }
        // Content references of all non-deleted items are finalized in one batch before any save.
        // Each save below then passes false so the same references are not finalized a second
        // time.
        VersionedContentService.checkAndFinalizeContentReferences(toClaim,
                rtc.service(IScmItemService.class),
                rtc.repositoryItemService(),
                rtc.service(IComponentMetadataProviderManagerService.class),
                rtc.getLoggedInContributor(),(IRdbRepositoryDataMediator)rtc.getScmMediator().mediator());
        for (int i= 0; i < versionableItems.length; i++) {
            final Versionable vitem= versionableItems[i];
            if (!isDeleted(vitem) ) {
                result[i]= internalSaveVersionable(rtc, vitem, contributor,false);
            } else {
                // Deleted Versionable instances are returned without being saved.
                result[i]= vitem;
            }
        }
        return result;
    }

    /**
     * Saves one versionable and returns the state read back by its new state id, not the object
     * passed in. Deleted versionables are rejected with IllegalArgumentException. An
     * InternalRepositoryException is rethrown wrapped in a TeamRepositoryException.
     */
    private static Versionable internalSaveVersionable(ScmTransactionContext rtc, Versionable versionableItem,
            ContributorHandle contributor, boolean finalizeContentReferences) throws TeamRepositoryException {
        if (isDeleted(versionableItem)) {
            // Versionables in the "deleted" state cannot be saved.
            throw new IllegalArgumentException();
        }
        try {
            IInternalContentService contentService= rtc.service(IInternalContentService.class);
            IRepositoryDataMediator mediator= rtc.getScmMediator().mediator();
            if(finalizeContentReferences) {
                VersionedContentService.checkAndFinalizeContentReferences(Collections.singletonList(versionableItem),
                        rtc.service(IScmItemService.class),
                        rtc.repositoryItemService(),
                        rtc.service(IComponentMetadataProviderManagerService.class),
                        rtc.getLoggedInContributor(),(IRdbRepositoryDataMediator)mediator);
            }
            UUID stateId= mediator.saveItemInTxn(versionableItem, rtc.getLoggedInContributor(), contentService);
            // The handle carries the state id returned by the save, so the fetch reads exactly the
            // state just written.
            VersionableHandle h= (VersionableHandle)versionableItem.getItemType().createItemHandle(versionableItem.getItemId(), stateId);
            Versionable result= (Versionable)mediator.fetchState(h, IRepositoryDataMediator.COMPLETE);
            return result;
        } catch (InternalRepositoryException e) {
            throw new TeamRepositoryException(e);
        }
    }
    /**
     * A versionable counts as deleted only when its state id equals ItemUtil.DELETED_UUID.
     */
    private static boolean isDeleted(IVersionable vitem) {
        return ItemUtil.DELETED_UUID.equals(vitem.getStateId());
    }

    /**
     * Discards the given change sets from the given workspace and, unless this is a preflight,
     * refreshes the workspace and closes the discarded change sets that are still active.
     */
    @Override
    public WorkspaceUpdateReportResult discardChangeSets(
            final IWorkspaceHandle workspaceHandle,
            final boolean preflight,
            final IChangeSetHandle[] changeSetHandles,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor
            )
    throws  TeamRepositoryException {
        WorkspaceRefreshParameter parm = null;
        List<IComponentHandle> components = Collections.emptyList();
        // Locking and the refresh parameter apply only to a real run. On a preflight, components
        // stays empty and parm stays null, so the hasCurrentPorts call below receives no
        // components.
        if (!preflight) {
            try {
                components = lockComponentsForChangesets(workspaceHandle, true, changeSetHandles);
            } catch ( ComponentNotInWorkspaceException e) {
                // A component missing from the workspace is reported as a not-in-history error
                // naming the offending change set when one can be found. Otherwise the original
                // exception is rethrown unchanged.
                IChangeSet cs = ChangeSetUtils.validateChangeSetComponentsInWorkspace(workspaceHandle, changeSetHandles, rtc);
                if ( cs != null) {
                    throw ChangeSetUtils.NOT_IN_HISTORY_FACTORY.createException(Messages.getString("DiscardImpl.0"), cs); //$NON-NLS-1$
                }
                throw e;
            }
            // The refresh parameter is built before the discard runs and is used by the refresh
            // after it.
            parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        }
        validateSyncTimes(syncTimes);

        Set<IComponentHandle> componentsOfChangeSets = ChangeSetUtils.componentsOfChangeSets(changeSetHandles, rtc);
        ReadAccessUtils.getFactory().getValidator(rtc)
                .checkReadAccess(workspaceHandle, componentsOfChangeSets.toArray(new IComponentHandle[componentsOfChangeSets.size()]));

        // Patch checks in discardChangeSetsInternal run only when hasCurrentPorts reports a
        // current patch for the locked components.
        final IUpdateReport ur =  discardChangeSetsInternal(workspaceHandle, preflight, changeSetHandles, rtc.hasCurrentPorts(workspaceHandle,components), HistoricEntry.OperationKind.DISCARD);
        final WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(ur);
        if ( ! preflight ) {
            result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        }
        // close the discarded change sets that are still active
        if ( !preflight && !CompatibilityUtil.isPure30Client() ) {
            Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
            for ( final Iterator iter = changeSetsMap.values().iterator(); iter.hasNext();  ) {
                List<ChangeSet> csets = (List<ChangeSet>) iter.next();
                List<ChangeSet> activeOnly = new ArrayList<ChangeSet>();
                for (ChangeSet cs : csets) {
                    if ( cs.isActive() )
                        activeOnly.add( cs );
                }
                // A component group with no active change sets is skipped, so no close operation
                // runs for it.
                if ( ! activeOnly.isEmpty() ) {
                    CloseChangeSetsOperation op = new CloseChangeSetsOperation(workspaceHandle, activeOnly, rtc, false, false, HistoricEntry.OperationKind.DISCARD);
                    op.run(monitor);
                    // Cancellation is checked after each component's close. Change sets already
                    // closed stay closed if a later group is cancelled.
                    rtc.checkCancelled(monitor);
                }
            }

            return result;
        }
        return result;
    }

    /**
     * Discards each component's change sets into one shared update report. The report's
     * state-before is the workspace time read before any change set is discarded.
     */
    private IUpdateReport discardChangeSetsInternal(final IWorkspaceHandle workspaceHandle,
            final boolean preflight,
            final IChangeSetHandle[] changeSetHandles,
            boolean checkForPatches,
            final HistoricEntry.OperationKind operationKind)
    throws TeamRepositoryException {
        final Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        final UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        updateReport.setStateBefore(workspace.getTime());
        final Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
        // Every patch check finishes before any discard starts. A PatchInProgressException
        // therefore means nothing was discarded by this call.
        if( checkForPatches) {
            // see if any of the components in the workspace have a target patch of this changeset
            for (Map.Entry<UUID, List<ChangeSet>> entry : changeSetsMap.entrySet()) {
                UUID componentId = entry.getKey();
                IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentId, null);
                ICurrentPatch currentPatch = rtc.fetchCurrentPort(workspace, componentHandle);
                if (currentPatch != null) {
                    // this workspace has a patch in progress for this component.
                    List<ChangeSet> changeSets = entry.getValue();
                    // While a component has a patch in progress, its change sets can be discarded
                    // only if none is the patch's target and none holds any changes.
                    for (ChangeSet changeSet : changeSets) {
                            if (currentPatch.getTargetChangeSet() != null && changeSet
                                    .sameItemId(currentPatch.getTargetChangeSet()))
                                throw new PatchInProgressException(Messages.getString(
                                        "ScmServiceInternal.35")); //$NON-NLS-1$
                        if (!changeSet.getChanges().isEmpty())
                            throw new PatchInProgressException(Messages.getString(
                                    "ScmServiceInternal.36")); //$NON-NLS-1$
                    }
                }
            }
        }
        for (final Iterator changeSetIter = changeSetsMap.values().iterator(); changeSetIter.hasNext();) {
            final List changeSets = (List)changeSetIter.next();
            DiscardImpl.internalDiscardComponentChangeSets(
                    workspace,
                    preflight,
                    changeSets,
                    updateReport,
                    operationKind,
                    rtc
            );
        }
        return updateReport;
    }

    /**
     * Maps the change set item ids of the given change history entries to their change sets.
     * Throws IllegalArgumentException if a change set occurs more than once.
     */
    public static Map tableForChangeHistoryEntries(final Collection collection) {
        // The map is keyed by change set item id. A second entry with the same change set throws
        // IllegalArgumentException, and the partly built map is discarded. An empty collection
        // gives an empty map.
        final Map result = new HashMap();
        for (final Iterator it = collection.iterator(); it.hasNext();) {
            final ChangeHistoryEntry entry = (ChangeHistoryEntry)it.next();
            if (result.put(entry.getChangeSet().getItemId(), entry.getChangeSet()) != null) {
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    /**
     * Given a set of change set handles, returns those change sets that are included in their component's history
     * within the given workspace. Change sets that are not found, or whose component is not part of the
     * workspace, are not included.
     *
     * @return array of change sets that are part of the given workspace's history for the components of the change sets provided.
     */
    @Override
    public IChangeSetHandle[] changeSetsInWorkspace(IWorkspaceHandle workspaceHandle,
            IChangeSetHandle[] csHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        // If any change set cannot be found, the component set stays empty. The read check below
        // then covers the workspace with an empty component list.
        Set<IComponentHandle> componentsOfChangeSets = Collections.emptySet();
        try {
            componentsOfChangeSets = ChangeSetUtils.componentsOfChangeSets(csHandles, rtc);
        }
        catch (ItemNotFoundException e) {
            // ignore, change sets that are not found are skipped below
        }

        ReadAccessUtils.getFactory().getValidator(rtc)
                .checkReadAccess(workspaceHandle, componentsOfChangeSets.toArray(new IComponentHandle[componentsOfChangeSets.size()]));

        final Workspace workspace = rtc.fetchLatest(workspaceHandle);
        // Records the workspace's time on the transaction context before its history is read.
        rtc.addWorkspaceTimeDependency(workspace);

        final List<IChangeSetHandle> returnCsHandles = new ArrayList<IChangeSetHandle>();

        // find components associated with change set handles
        final Map<IComponentHandle, Set<IChangeSet>> byComponent = new TreeMap<IComponentHandle, Set<IChangeSet>>(ItemUtil.itemIdComparator);
        for (IChangeSetHandle csHandle : csHandles) {
            ChangeSet changeSet;
            try {
                changeSet = rtc.fetchLatest(csHandle);
            } catch( ItemNotFoundException e){
                // just ignore any change sets that aren't found,
                continue;
            }
            Set setForComponent = byComponent.get(changeSet.getComponent());
            if (setForComponent == null) {
                setForComponent = new HashSet<IChangeSet>();
                byComponent.put(changeSet.getComponent(), setForComponent);
            }
            setForComponent.add(changeSet);
        }

        // Change sets whose component is not in the workspace are dropped silently, like change
        // sets that cannot be found.
        for (final Map.Entry<IComponentHandle, Set<IChangeSet>> entry : byComponent.entrySet()) {
            IComponentHandle component = entry.getKey();
            String componentHGN = null;
            try {
                componentHGN = WorkspaceUtils.getHistoryGraphNode(workspace, component, rtc);
            } catch (ComponentNotInWorkspaceException e) {
                // ignore those components that are not found
                continue;
            }
            returnCsHandles.addAll(HistoryGraphUtil.changeSetsInHistory(componentHGN, entry.getValue(), rtc));
        }
        return returnCsHandles.toArray(new IChangeSetHandle[returnCsHandles.size()]);
    }

    /**
     * Given a set of change set handles, returns those change sets that are included in the given baseline's history.
     *
     * @return array of change sets that are part of the given baseline's history.
     */
    @Override
    public IChangeSetHandle[] changeSetsInBaseline(IBaselineHandle baselineHandle,
            IChangeSetHandle[] csHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // Read access is checked on the baseline alone, and before it is fetched. Unlike the
        // workspace variant, this method takes no sync times to validate.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        final Baseline baseline = rtc.fetchLatest(baselineHandle);
        final List<IChangeSetHandle> returnCsHandles = HistoryGraphUtil.changeSetsInHistory(baseline.getHistoryGraphNode(), Arrays.asList(csHandles), rtc);
        return returnCsHandles.toArray(new IChangeSetHandle[returnCsHandles.size()]);
    }

    @Override
    public IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle localHandle,  IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags,
            IComponentHandle[] excludedComponentsArray,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        final ComponentFilter filter = new ComponentFilter(excludedComponentsArray, false);
        final IWorkspaceData localData = new LocalWorkspaceData(0, rtc, localHandle, filter);
        final IWorkspaceData remoteData;
        // A null descriptor means the remote workspace is in this repository and is read locally.
        if (remoteRepoDescriptor == null) {
            remoteData = new LocalWorkspaceData(1, rtc, remoteHandle, filter);
        } else {
            remoteData = new RemoteWorkspaceData(remoteHandle, remoteRepoDescriptor, filter, false, rtc);
        }
        // Both workspace data objects are disposed even when the comparison throws.
        try {
            final AcceptCombinedUpdateReport report = HistoryGraphUtil.compareWorkspaces(localData, remoteData, remoteRepoDescriptor, flags, false, rtc, monitor);
            return report.getSyncReport();
        } finally {
            localData.dispose();
            remoteData.dispose();
        }
    }
}
