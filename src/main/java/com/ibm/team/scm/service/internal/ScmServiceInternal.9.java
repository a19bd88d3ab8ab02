package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Suspended;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.RelocateChangesOperation;
import com.ibm.team.scm.service.internal.operations.ResumeOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Server-side SCM operations on workspaces, change sets and the suspended set. Mutating operations
 * lock the affected components first, then capture refresh state, then validate and run, and end
 * with a refresh of those same components.
 */
public class ScmServiceInternal implements IScmService, IScmFsService,
    IScmHistoryGraphNodeService, IScmHistoryValidationService  {

    /**
     * Transaction context used for every fetch, lock, permission check and refresh in this class.
     */
    private final ScmTransactionContext rtc;
    /**
     * Raised by suspend when an active change set is not active in the workspace being suspended
     * from.
     */
    private static final IExceptionFactory SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE;

    public WorkspaceItemListResult closeChangeSets(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] changeSets,
            boolean checkActive, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult accept(IWorkspaceHandle workspaceHandle, int flags, IChangeSetHandle[] incoming,
            RemoteRepoDescriptor remoteRepoDescriptor, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // Flag bit 1 marks a preflight run. It takes no locks, captures no refresh state and
        // returns no refresh result, so parm stays null.
        boolean preflight = (flags & 1) != 0;
        WorkspaceRefreshParameter parm = null;
        List<IComponentHandle> components = Collections.EMPTY_LIST;

        if (!preflight) {
            // Locking comes before the refresh parameter and before the workspace is read, so both
            // reflect the locked state.
            components = lockComponentsForChangesets(workspaceHandle, false,  incoming);
            parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        }

        validateSyncTimes(syncTimes);
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);

        // nothing locked: derive the components from the incoming change sets
        if (components.isEmpty())
            components = new ArrayList<IComponentHandle>(ChangeSetUtils.componentsOfChangeSets(incoming, rtc));

        // Flag bit 2 skips the in-progress port check. When it is clear, the check covers every
        // component touched, including the derived ones.
        if ((flags & 2) == 0)
            rtc.ensureNoCurrentPorts(workspace, components);

        // check read permissions now that we have ports/components
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, components.toArray(new IComponentHandle[components.size()]));

        // accept
        UpdateReport updateReport = internalAccept(workspace, flags, incoming, monitor);

        // Remote repository info is attached only when the changes came from another repository.
        if (remoteRepoDescriptor != null)
            updateReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteRepoDescriptor.getRepoURI(),
                    remoteRepoDescriptor.getRepoRoot()));

        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(updateReport);

        // The refresh uses the components locked above, so it is done only when they were locked.
        if (!preflight)
            result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));

        return result;
    }

    @Override
    public WorkspaceUpdateReportResult resume(IWorkspaceHandle workspaceHandle, int flags, IChangeSetHandle[] suspended, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        WorkspaceRefreshParameter parm = null;
        List<IComponentHandle> comps = Collections.EMPTY_LIST;
        // Flag bit 1 here means a preview. It is the same bit as preflight in accept, tested the
        // other way round.
        boolean forReal = (flags & 1) == 0; // a preview does not change state

        if (forReal) {
            // The boolean passed here is true, whereas suspend passes false for the same call.
            comps = lockComponentsForChangeSetsAndSuspendedSet(workspaceHandle, suspended, true);
            parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, comps, true, rtc);
            // The suspended time is bumped only when state really changes, so a preview leaves it
            // alone.
            SuspendUtils.incrementSuspendedTime(rtc);
        }

        validateSyncTimes(syncTimes);

        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);

        if (comps.isEmpty())
            comps =  new ArrayList<IComponentHandle>(ChangeSetUtils.componentsOfChangeSets(suspended, rtc));

        // check read permissions
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, comps.toArray(new IComponentHandle[comps.size()]));

        if ((flags & 2) == 0)
            rtc.ensureNoCurrentPorts(workspace, comps);

        IUpdateReport updateReport = new ResumeOperation(workspace, flags, suspended, rtc, null).run(null);

        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(updateReport);

        if (forReal)
            result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, comps, true, rtc));

        return result;
    }

    @Override
    public WorkspaceUpdateReportResult acceptCombined(IWorkspaceHandle workspaceHandle, int flags, IWorkspaceHandle sourceWorkspaceHandle,
            RemoteRepoDescriptor remoteDescriptor, IBaselineHandle[] incomingBaselineHandles, IChangeSetHandle[] incomingChangeSetHandles,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // Preflight as in accept: bit 1 set means no locks and no refresh.
        boolean preflight = (flags & 1) != 0;
        WorkspaceRefreshParameter parm = null;
        List<IComponentHandle> components = Collections.EMPTY_LIST;
        if (!preflight) {
            components = lockComponentsForChangesetsAndBaselines(workspaceHandle, false,  incomingChangeSetHandles, incomingBaselineHandles);
            parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        }

        validateSyncTimes(syncTimes);

        // Cancellation is checked after validation and before any baseline is fetched or any
        // change is applied.
        rtc.checkCancelled(monitor);

        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);

        // The read check covers the change set components plus the component of each incoming
        // baseline. The port check below covers only the locked components.
        Set<IComponentHandle> c =  ChangeSetUtils.componentsOfChangeSets(incomingChangeSetHandles, rtc);
        Baseline[] incomingBaselines = new Baseline[incomingBaselineHandles.length];
        for (int i = 0; i < incomingBaselineHandles.length; i++) {
            // Each baseline is fetched in full to learn its component. An empty baseline array
            // adds nothing.
            incomingBaselines[i] = rtc.fetchLatest(incomingBaselineHandles[i]);
            c.add(incomingBaselines[i].getComponent());
        }

        // check read permissions
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, c.toArray(new IComponentHandle[c.size()]));

        // ensure no ports are in progress
        if ((flags & 2) == 0)
            rtc.ensureNoCurrentPorts(workspace, components);

        AcceptCombinedOperationDescriptor descriptor = ScmDtoFactory.eINSTANCE.createAcceptCombinedOperationDescriptor();
        descriptor.setWorkspace(workspaceHandle);

        AcceptImpl.SourceWorkspace  optional = null;

        // A source workspace is passed on only when it is local. With a remote descriptor,
        // optional stays null.
        if (sourceWorkspaceHandle != null) {
            // local source workspace only, not a remote one
            if (remoteDescriptor == null)
                optional = new AcceptImpl.SourceWorkspace(WorkspaceUtils.retrieve(sourceWorkspaceHandle, rtc), Collections.EMPTY_LIST, false);
        }

        AcceptImpl.CombinedAcceptResult combinedResult =
                AcceptImpl.acceptCombined(workspace, flags,  optional, AcceptImpl.createBaselineOrGraphNodes(incomingBaselines), incomingChangeSetHandles, descriptor, rtc, monitor);

        UpdateReport report = combinedResult.updateReport;

        if (remoteDescriptor != null)
            report.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(),
                    remoteDescriptor.getRepoRoot()));

        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(report);

        if (!preflight)
            result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));

        return result;

    }


    public WorkspaceUpdateReportResult batchCommit(IWorkspaceHandle workspaceHandle, ICommitParameter[] instructions,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceItemListResult relocateChanges(IWorkspaceHandle workspaceHandle,
            IChangeSetHandle[] targetChangeSets, IVersionableHandle[] itemsToMove, IChangeSetHandle[] sourceChangeSets,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

        // Sources come first and targets second. Every change set involved is locked in one call,
        // with the boolean set to true.
        IChangeSetHandle[] toLock = new IChangeSetHandle[targetChangeSets.length + sourceChangeSets.length];
        System.arraycopy(sourceChangeSets, 0, toLock, 0, sourceChangeSets.length);
        System.arraycopy(targetChangeSets, 0, toLock, sourceChangeSets.length, targetChangeSets.length);
        List<IComponentHandle> comps = lockComponentsForChangesets(workspaceHandle, true, toLock);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, comps.toArray(new IComponentHandle[comps.size()]));

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, comps, false, rtc);
        // The combined array is not used after locking.
        toLock = null;

        validateSyncTimes(syncTimes);

        // Keying by item id drops duplicates, so a change set given as both source and target is
        // fetched once.
        Map<UUID, IChangeSetHandle> toFetch = new HashMap<UUID, IChangeSetHandle>();
        for (IChangeSetHandle source : sourceChangeSets)
            toFetch.put(source.getItemId(), source);
        for (IChangeSetHandle target : targetChangeSets)
            toFetch.put(target.getItemId(), target);

        // all change sets must belong to the same component; fetch them in batches of 2048
        List<IChangeSetHandle> toFetchList = new ArrayList<IChangeSetHandle>(toFetch.values());
        IComponentHandle component = null;
        // Fetches in batches of 2048. For example, 5000 handles give batches from 0 (2048), 2048
        // (2048) and 4096 (904).
        int left = toFetchList.size();
        int batch = 0;
        while (left > 0) {
            int from = batch * 2048;
            int size = Math.min(2048, left);
            List<ChangeSet> fetched = rtc.fetchLatest(toFetchList.subList(from, from + size));
            for (ChangeSet changeSet : fetched) {
                // The first change set fetched fixes the component, and any later one in another
                // component aborts before anything is moved. With no change sets the loop never
                // runs and nothing is checked.
                if (component == null) {
                    component = changeSet.getComponent();
                    continue;
                }
                if (!changeSet.getComponent().sameItemId(component))
                    throw new TeamRepositoryException(new IllegalArgumentException("Relocate changes does not work across components")); //$NON-NLS-1$
            }
            left -= size;
            batch++;
        }

        List<IChangeSet> changeSetsChanged = new RelocateChangesOperation(workspaceHandle, targetChangeSets, itemsToMove,
                sourceChangeSets, rtc).run(null);

        // Only the change sets the relocation actually changed are validated, and only after it
        // has run.
        ChangeSetUtils.validateChangeSets(rtc.service(IScmHistoryValidationService.class), changeSetsChanged, rtc);

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().addAll(changeSetsChanged);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, comps, true, rtc));
        return result;
    }

    @Override
    public WorkspaceUpdateReportResult suspend(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] changeSets,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

        // Locks with false, unlike resume and removeSuspended, which pass true.
        List<IComponentHandle> comps = lockComponentsForChangeSetsAndSuspendedSet(workspaceHandle, changeSets, false);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, comps, true, rtc);
        // The suspended time is bumped before anything is validated or changed.
        SuspendUtils.incrementSuspendedTime(rtc);

        validateSyncTimes(syncTimes);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, comps.toArray(new IComponentHandle[comps.size()]));

        rtc.ensureNoCurrentPorts(workspaceHandle, comps);

        List<IChangeSetHandle> toSuspend = new ArrayList<IChangeSetHandle>();
        List<IChangeSetHandle> toDiscard = new ArrayList<IChangeSetHandle>();
        Map<UUID, List<ChangeSet>> cSets = ChangeSetUtils.organizeChangeSetHandles(changeSets, rtc);

        if (!cSets.isEmpty()) {
            Collection suspendedSet = SuspendUtils.getSuspendedSet(rtc.getLoggedInContributor(), rtc);

            for (List<ChangeSet> cSetList : cSets.values()) {

                // The node hash comes from the first change set in each group, so all of a group's
                // change sets are checked against that one component's active list.
                String nodeHash = WorkspaceUtils.fetchHistoryGraphNodeHash(workspaceHandle, cSetList.get(0).getComponent(), rtc);
                List<IChangeSetHandle> activeChangeSetHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, nodeHash);

                for (ChangeSet cSet : cSetList) {
                    Suspended suspended = SuspendUtils.findSuspendedInSet(cSet, suspendedSet);

                    // A change set that already has a Suspended record gets no second record, but
                    // it is still discarded.
                    if (suspended == null)
                        toSuspend.add(cSet);

                    toDiscard.add(cSet);

                    // An active change set is accepted only if it is active in this workspace for
                    // its component. The exception is thrown before any record is created, because
                    // records are written after the loop.
                    if (cSet.isActive() && !ItemUtil.itemInCollection(cSet, activeChangeSetHandles))
                        throw SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE.createException(Messages.getString("ScmServiceInternal.12"), cSet); //$NON-NLS-1$
                }
            }
        }

        // create suspended records
        for (IChangeSetHandle changeSet : toSuspend)
            SuspendUtils.createSuspendedRecord(changeSet, rtc);

        // discard changes
        IUpdateReport suspendReport = null;

        // With nothing to discard, the report carries only the workspace's current time as its
        // before state.
        if (toDiscard.size() > 0) {
            ChangeSetHandle[] array = toDiscard.toArray(new ChangeSetHandle[toDiscard.size()]);
            // The discard is recorded in history as a SUSPEND operation.
            suspendReport = discardChangeSetsInternal(workspaceHandle, false, array, false, HistoricEntry.OperationKind.SUSPEND);
        }
        else {
            UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
            long time = rtc.fetchLatest(workspaceHandle).getTime();
            updateReport.setStateBefore(time);
            suspendReport = updateReport;
        }

        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(suspendReport);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, comps, true, rtc));
        return result;
    }

    @Override
    public IChangeSetHandle[] getSuspended(ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        Collection suspendedSet = SuspendUtils.getSuspendedSet(rtc.getLoggedInContributor(), rtc);

        // The loop runs exactly size() times over the iterator. The map keyed by item id collapses
        // repeated change sets.
        final int num = suspendedSet.size();
        Map<UUID,IChangeSetHandle> results = new HashMap<UUID, IChangeSetHandle>(num);

        Iterator iter = suspendedSet.iterator();
        for (int i = 0; i < num; i++) {
            ChangeSetHandle changeSet = (ChangeSetHandle) ((Suspended)iter.next()).getChangeSet();
            results.put(changeSet.getItemId(), changeSet);
        }

        // fetch the full objects to get hold of the components now
        List<ChangeSet> full = rtc.fetchLatest(new ArrayList(results.values()));
        // Components are kept unique by item id, so each one is fetched and checked once even when
        // many change sets share it.
        Set<IComponentHandle> components = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);

        Map<UUID,IComponentHandle> byComponent = new HashMap<UUID, IComponentHandle>();
        for (ChangeSet c : full) {
            components.add(c.getComponent());
            byComponent.put(c.getItemId(), c.getComponent());
        }
        List<Component> fetchLatest = rtc.fetchLatest(new ArrayList(components));

        // Component i in comps lines up with read[i] from the validator, which is how forbidden
        // components are found.
        IComponent[] comps = fetchLatest.toArray(new IComponent[components.size()]);

        // leave out change sets whose component may not be read
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

        boolean[] read = validator.validateManagedItems((IManagedItem[]) comps);

        Set<IComponentHandle> forbidden = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);

        for (int i = 0; i < read.length; i++)
            if (!read[i])
                forbidden.add(comps[i]);


        List<IChangeSetHandle> toReturn = new ArrayList<IChangeSetHandle>(results.size());

        // A change set whose component the caller may not read is silently left out rather than
        // reported as an error.
        for (IChangeSetHandle cs : results.values()) {

            IComponentHandle comp = byComponent.get(cs.getItemId());

            if (!forbidden.contains(comp))
                toReturn.add(cs);
        }

        return toReturn.toArray(new IChangeSetHandle[toReturn.size()]);
    }

    @Override
    public ContributorRefreshResult removeSuspended(IChangeSetHandle[] changeSets, ContributorRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // A null workspace means only the change sets and the suspended set are locked.
        lockComponentsForChangeSetsAndSuspendedSet(null, changeSets, true);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(changeSets);

        validateSyncTimes(syncTimes);

        // The suspended time is bumped before the records are removed.
        SuspendUtils.incrementSuspendedTime(rtc);
        SuspendUtils.removeSuspended(rtc.getLoggedInContributor(), changeSets, rtc, false, monitor);

        return ContributorUtils.getContributorState(currentState, rtc);
    }

    /**
     * Checks read access to the change set of the given history entry.
     *
     * @param versionableHandle
     * @param changeHistory
     * @param limit
     * @return always <code>null</code>
     * @throws TeamRepositoryException
     */
    @Override
    public ItemHistoryResult getHistoryChangeSets(IVersionableHandle versionableHandle, ChangeHistory changeHistory, int limit)
            throws TeamRepositoryException {

        // The history entry's item id is used as the id of a history graph node, whose change set
        // is then checked for read access.
        HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(changeHistory.getItemId());

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(new IChangeSetHandle[] { hgn.getChangeSetHandle() });
        // not implemented yet

        return null;
    }

}
