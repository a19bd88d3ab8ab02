package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.InvalidWorkspaceOperationException;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.ClonedChangeSet;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalWorkspaceData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import com.ibm.team.scm.service.internal.utils.DiscardImpl;
import com.ibm.team.scm.service.internal.utils.GapUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All reads and writes go through the transaction context rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

    private final ScmTransactionContext rtc;

    /**
     * Returns information describing how the repository will handle the described flow gap.
     */
    @Override
    public SiloedWorkspaceOperationDescriptor adviseGapScenario(GapDescription description, ISynchronizationTimes[] syncTimes, ServiceHistoryProvider universe, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        SiloedWorkspaceOperationDescriptor advise = GapUtil.advise(description, rtc);
        return advise;
    }

    @Override
    public ContributorRefreshResult updateLocks(LockParameter parm, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        return null;
    }

	/**
	 * Returns the state of the contributors described by the given refresh parameter.
	 *
	 * @param refreshParameter describes the contributors whose details are requested
	 * @return the result containing all requested information
	 * @throws TeamRepositoryException
	 */
	@Override
    public ContributorRefreshResult getContributorState(ContributorRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle createItem) throws TeamRepositoryException {
        return ContributorUtils.getContributorState(refreshParameter, rtc);
    }
    
    @Override
    public ConfigurationHandle historyGetConfiguration(ChangeHistoryHandle chh) throws TeamRepositoryException {
        // The configuration is found through the graph node's hash, so the handle's id must name
        // an existing history graph node.
        HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(chh.getItemId());
        ConfigurationHandle configForHistoryGraphNode = rtc.getConfigForHistoryGraphNode(hgn.getHashIdentifier());
        return configForHistoryGraphNode;
    }
    
    @Override
    public ConfigurationHandle getConfiguration(String hash, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);

        ConfigurationHandle configForHistoryGraphNode = rtc.getConfigForHistoryGraphNode(hash);
        return configForHistoryGraphNode;
    }

    /**
     * Given a component entry, returns the configuration for that entry.
     */
    @Override
    public ConfigurationHandle getConfigurationForComponentEntry(ComponentEntryHandle handle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        
        // The latest state of the entry is used, so the configuration follows the entry's current
        // history.
        ComponentEntry entry = rtc.fetchLatest(handle);
        ConfigurationHandle configForComponentEntry = rtc.getConfigForComponentEntry(entry);
        
        return configForComponentEntry;
    }
    
    /*
     * Filters out entries based on read access
     */
    @Override
    public ComponentEntry[] getComponentEntries(IWorkspaceHandle wh, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        // Read access to the workspace itself is required first. A failure here aborts the whole
        // call rather than filtering.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wh);
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(wh));
        final List<ComponentEntry> result = new ArrayList<>();
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        
        WorkspaceUtils.forEachWorkspaceComponentEntry(wh, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {

            @Override
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
                // Entries whose component fails validation are left out silently instead of
                // failing the call. Returning true keeps the walk going over every entry.
                if(validator.validateManagedItem(component)) {
                    rtc.addChangeHistoryTimeDependency(wce);
                    HistoryGraphNode node = rtc.fetchHistoryGraphNode(wce.getHistoryGraphNode());
                    // The returned entry's change history id is rewritten to the history graph
                    // node's id when the two differ, so callers always see the node id.
                    if(!wce.getChangehistory().getItemId().equals(node.getId()))
                        wce.getChangehistory().setItemId(node.getId());
                    result.add(wce);
                }
                return true;
            }
        });
        return result.toArray(new ComponentEntry[result.size()]);
    }

    @Override
    public ComponentOwnerHandle getComponentOwnerRecord(ComponentHandle component) throws TeamRepositoryException {
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(component);
        return ComponentUtils.findOwner(component, rtc);
    }

    @Override
    public IChangeSetHandle createChangeSetForStream(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String changeSetComment, ICommitParameter commitInstruction,
            WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        final List<IComponentHandle> singletonList = Collections.singletonList(componentHandle);
        // The lock is taken before the stream is fetched and checked, so every read below happens
        // after it.
        lock(null, Collections.singletonMap(workspaceHandle, singletonList));
        AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, singletonList, false, rtc);
        IWorkspace stream = rtc.fetchLatest(workspaceHandle);
        // Only streams are accepted; any other workspace fails here before membership or access is
        // checked.
        if (!stream.isStream()) {
            throw new InvalidWorkspaceOperationException(Messages.getString("ScmServiceInternal.19"));
        }
        // need to check that it is the right kind of workspace (stream) and that
        // the target component IS in fact in the workspace
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(stream, componentHandle, rtc);

        if (entry == null) {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);

        CommitParameter instruction = (CommitParameter) commitInstruction;
        List<IVersionableHandle> toCheck = new ArrayList<IVersionableHandle>();

        // First check that the items involved are locked
        toCheck.addAll(instruction.getItemsToDelete());
        toCheck.addAll(instruction.getItemsToSave());
        toCheck.addAll(instruction.getItemsToMarkAsMerged());
        // Only deletes, saves and mark-as-merged items get the hierarchical component check.
        // Reverts and delete-subtree folders are added afterwards, so they are checked for locks
        // only.
        assertNoHierarchicalComponentsChange(workspaceHandle, componentHandle, toCheck);
        toCheck.addAll(instruction.getItemsToRevert());
        
        final List deleteSubtree = instruction.getFoldersToDeleteSubtree();
        toCheck.addAll(deleteSubtree);
        
        ConfigurationHandle config = rtc.getConfigForComponentEntry(entry);
        Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(config, toCheck, null, 2);
        
        // The selections of descendants are merged in by item id, so a folder's own selection may
        // be replaced by the descendant lookup's result for the same id.
        if(!deleteSubtree.isEmpty()) { // if there are children in a folder being deleted, we need to check they are locked too
            selections.putAll(rtc.retrieveStateSelectionsForItemsAndDescendants(config, deleteSubtree));
        }

        UUID currentContributor = rtc.getLoggedInContributorHandle().getItemId();
        for(StateSelection ss : selections.values()) {
            UUID state = ss.getState();
            UUID lockedBy = ss.getLockedBy();
            
            // An item with a state must be locked by the current contributor. Items the commit
            // names directly get the "not locked" message. Items reached only as descendants of a
            // deleted folder get a different message, or the path is logged when it cannot be
            // resolved.
            if(state != null) { 
                // the change is only allowed if the current contributor holds the lock
                if(!currentContributor.equals(lockedBy)) {
                    String pathOrNull = ConfigurationUtils.getPathOrNull(config, ss.getItem(), rtc);
                    final Set<UUID> explicitlyReferenced = com.ibm.team.scm.common.internal.ConfigUtil.getItemIds(toCheck);
                    if(explicitlyReferenced.contains(ss.getItem().getItemId())) {
                        throwItemNotLocked(pathOrNull, config, ss.getItem());
                        // Never reached, because throwItemNotLocked always throws.
                        continue; // doesn't return
                    }
                    if(pathOrNull != null)
                        throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmServiceInternal.21"), pathOrNull));
                    TeamRepositoryException tre = new TeamRepositoryException(Messages.getString("ScmServiceInternal.29"));
                    ConfigurationUtils.logUnknownPath(tre, config, ss.getItem(), rtc);
                    throw tre;
                }
            } else if (lockedBy != null && !currentContributor.equals(lockedBy)){
                String pathOrNull = ConfigurationUtils.getPathOrNull(config, ss.getItem(), rtc);
                throwItemNotLocked(pathOrNull, config, ss.getItem());
            }
        }

        // create the change set
        CreateChangeSetOperation createOperation = new CreateChangeSetOperation(workspaceHandle, componentHandle, changeSetComment, false,
                HistoricEntry.OperationKind.CREATE_CHANGE_SET_STREAM, rtc);
        // The change set is created, committed into, closed and then discarded from the stream.
        // The returned handle names a closed change set that the stream no longer holds.
        WorkspaceItemResult result = (WorkspaceItemResult) createOperation.run(monitor);
        ChangeSet cs = (ChangeSet) result.getItem();

        // commit the operation into the changeset
        commitInstruction.setTargetChangeSet(cs);
        CommitOperation commit = new CommitOperation(workspaceHandle, new ICommitParameter[] { commitInstruction }, rtc);
        commit.run(monitor);

        // close the change set
        CloseChangeSetsOperation closeOp = new CloseChangeSetsOperation(workspaceHandle, Collections.singletonList(cs), rtc, true, true, HistoricEntry.OperationKind.CREATE_CHANGE_SET_STREAM);
        closeOp.run(monitor);
        
        // discard the new change set from the workspace again
        UpdateReport emptyReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        DiscardImpl.internalDiscardComponentChangeSets(workspaceHandle, false,
                Collections.singletonList(rtc.fetchLatest(cs)),
                emptyReport, HistoricEntry.OperationKind.DISCARD, rtc);

        return (IChangeSetHandle) cs.getItemHandle();
    }

    /**
     * Always throws. When the path is known it goes into the message; otherwise it is logged with
     * the exception.
     */
    private void throwItemNotLocked(String pathOrNull, ConfigurationHandle config, IVersionableHandle iVersionableHandle)
            throws TeamRepositoryException {
        if(pathOrNull != null)
            throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmServiceInternal.20"),
                    pathOrNull));
        TeamRepositoryException tre = new TeamRepositoryException(Messages.getString("ScmServiceInternal.28"));
        ConfigurationUtils.logUnknownPath(tre, config, iVersionableHandle, rtc);
        throw tre;
    }
    
    /** Transfers change sets from a remote repository. 
     * Active change sets are cloned and recorded as suspended.
     */
    @Override
    public TransferChangeSetsResult transferChangesFromRemoteRepository(IChangeSetHandle[] sourceChangeSets, RemoteRepoDescriptor remoteDescriptor, ContributorRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        this.lockComponentsForChangeSetsAndSuspendedSet(null, new IChangeSetHandle[0], true);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(sourceChangeSets);
        TransferChangeSetsResult result = ScmDtoFactory.eINSTANCE.createTransferChangeSetsResult();
        boolean incrementedTimeAlready = false;

        for(IChangeSetHandle csh : sourceChangeSets) {
            ChangeSet cs = rtc.fetchLatest(csh);
            // Active change sets are cloned, and the result pairs each source handle with its
            // clone. Inactive ones are returned unchanged as replicated.
            if(cs.isActive()) {
                cs = ChangeSetUtils.cloneActiveChangeSet(cs, rtc);
                ClonedChangeSet cloned = ScmDtoFactory.eINSTANCE.createClonedChangeSet();
                cloned.setSourceChangeSetHandle(csh);
                cloned.setTargetChangeSet(cs);
                result.getClonedChangeSets().add(cloned);
                IChangeSetHandle newCsHandle = (IChangeSetHandle) cs.getItemHandle();
                SuspendUtils.createSuspendedRecord(newCsHandle, rtc);
                // The suspended time moves forward at most once per call. Three active change sets
                // give three suspended records but one increment, and with none active there is no
                // increment.
                if(!incrementedTimeAlready) { // only change the suspend time once
                    SuspendUtils.incrementSuspendedTime(rtc);
                    incrementedTimeAlready = true;
                }
            } else { // inactive change set
                result.getReplicatedChangeSets().add(cs);
            }
        }

        // The contributor state is read after the suspended records are written, so it includes
        // them.
        ContributorRefreshResult contributorState = ContributorUtils.getContributorState(currentState, rtc);
        result.setContributorInfo(contributorState);
        return result;
    }

    @Override
    public IBaselineSet cloneBaselineSetFromRemoteRepository(IBaselineSetHandle sourceBaselineSet, IWorkspaceHandle owningWorkspace, RemoteRepoDescriptor remoteDescriptor,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        IBaselineSet sourceBaseline = rtc.fetchLatest(sourceBaselineSet);
        // The copy is a new item whose creator and creation date come from the current
        // transaction, not from the source. Name, comment and the list of baselines are taken from
        // the source.
        BaselineSet baselineSet = ScmFactory.eINSTANCE.createBaselineSet();
        rtc.initAndAddNewItem(baselineSet);
        baselineSet.setCreator(rtc.getLoggedInContributorHandle());
        baselineSet.setCreationDate(rtc.getTransactionTime());
        baselineSet.setRealName(sourceBaseline.getName());
        baselineSet.setComment(sourceBaseline.getComment());
        baselineSet.setOwner(owningWorkspace);
        baselineSet.getBaselines().addAll(sourceBaseline.getBaselines());
        // The new set is registered with the owning workspace after all its fields are filled.
        BaselineUtils.addBaselineSet(owningWorkspace, baselineSet, rtc);
        return baselineSet;
    }

    @Override
    public IAcceptCombinedUpdateReport prepareAcceptCombinedUpdateReport(IWorkspaceHandle localHandle, IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags,
            IComponentHandle[] componentFilter, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        // An empty filter array turns filtering off, so every component is compared.
        ComponentFilter filter = new ComponentFilter(componentFilter, (componentFilter.length > 0));
        IWorkspaceData localData;
        IWorkspaceData remoteData;

        localData = new LocalWorkspaceData(0, rtc,localHandle, filter);
        // With no remote descriptor, both sides are read from this repository as
        // LocalWorkspaceData with indices 0 and 1.
        if (remoteRepoDescriptor == null)
            remoteData = new LocalWorkspaceData(1, rtc, remoteHandle, filter);
        else
            remoteData = new RemoteWorkspaceData(remoteHandle, remoteRepoDescriptor, filter, true, rtc);

        IWorkspace w = rtc.fetchLatest(localHandle);
        boolean isStream = w.isStream();
        // Workspaces always get the update report, but streams get it only when bit 0x40 of flags
        // is set.
        boolean includeUpdateReport = (!isStream || (flags & 0x40) != 0);
        // Both workspace data objects are disposed even when the comparison throws.
        try{
                AcceptCombinedUpdateReport report = HistoryGraphUtil.compareWorkspaces(localData, remoteData, remoteRepoDescriptor, flags, includeUpdateReport, rtc, monitor);
                return report;
        } finally {
            localData.dispose();
            remoteData.dispose();
        }
    }

    /**
     * Returns at most 50 history graph nodes, walking the history from the node with the given hash.
     */
    @Override
    public HistoryGraphNodesDTO fetchHistoryGraphNodes(String hash, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        
        final Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(hash);
        final HistoryGraphNodesDTO historyGraphNodes = ScmDto2Factory.eINSTANCE.createHistoryGraphNodesDTO();
        int counter = 0;
        
        try {
            // The walk stops after 50 nodes or when the history ends, whichever comes first, and
            // nodes are added in iterator order.
            while(iterator.hasNext(2048) && counter < 50) {
                counter++;
                final HistoryGraphNode next = iterator.next(2048);
                HistoryGraphNodeDTO node = ScmDto2Factory.eINSTANCE.createHistoryGraphNodeDTO();
                
                node.setAncestorHash(next.getAncestorHash());
                node.setHashIdentifier(next.getHashIdentifier());
                node.setChangeSetId(next.getChangeSetId());
                node.setChangeSetStateId(next.getChangeSetStateId());
                node.setRank(next.getRank());
                historyGraphNodes.getNodes().add(node);
            }
        } finally {
            // Closing in finally releases the iterator even when a fetch fails.
            iterator.close();
        }
        
        return historyGraphNodes;
    }

    @Override
    public List<IVersionable> fetchRemoteVersionables(List<IVersionableHandle> handles, RemoteRepoDescriptor remoteDescriptor) throws TeamRepositoryException {
        // Always fails, with an IllegalStateException as the cause.
        throw new TeamRepositoryException(new IllegalStateException("Should not be reachable"));
    }
}
