package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.FoldersBaselineMapUtility;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;

/**
 * Every operation here runs against the single transaction context rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
        IScmHistoryValidationService {

    private final ScmTransactionContext rtc;

    @Override
    public IComponentStateSummary getWorkspaceComponentStateSummary(final IWorkspaceHandle workspace,
            final IComponentHandle component, final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // An unreadable workspace or stream fails with a message naming the logged-in contributor
        // and the item.
        Workspace ws = rtc.fetchLatest(workspace);
        if (!ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItem(ws)) {
            if (ws.isStream()) {
                throw new PermissionDeniedException(
                        NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
                                new Object[] { rtc.getLoggedInContributor().getName(), ws.getName() }));
            } else {
                throw new PermissionDeniedException(
                        NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
                                new Object[] { rtc.getLoggedInContributor().getName(), ws.getName() }));
            }
        }
        IWorkspace workspace_ = rtc.fetchLatest(workspace);
        Component componentItem = rtc.fetchLatest(component);

        // Mark this operation as dependent on the workspace
        rtc.addWorkspaceTimeDependency(workspace_);
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace_, component, rtc);

        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // Only report the entry when the component itself is readable
        if (entry != null && validator.validateManagedItems(componentItem)[0]) {

            // The result depends on the entry's change history as well as on the workspace, so
            // both dependencies are registered before the summary is built.
            rtc.addChangeHistoryTimeDependency(entry);
            ComponentStateSummary diff = getComponentStateSummary(entry);
            return diff;
        }
        // null when the component is not in the workspace, is not readable, or has configuration
        // state 0.
        return null;
    }

    /**
     * Components are matched by item id only.
     */
    private static boolean hasReportedUpdates(UpdateReport report, IComponentHandle component) {
        boolean ret = false;
        Iterator iter = report.getAffectedComponents().iterator();
        while (iter.hasNext()) {
            ComponentHandle compHandle = (ComponentHandle) iter.next();
            if (compHandle.sameItemId(component)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /* Internal methods */

    public static void internalUpdateConfigurationStateSummaries(UpdateReport report, ComponentEntry entry,
            boolean preflight, HistoricEntry.OperationKind operationKind, ScmTransactionContext rtc) throws TeamRepositoryException {

        // Captured before anything advances, so it holds the pre-update states.
        ComponentStateSummary beforeState = getComponentStateSummary(entry);
        internalUpdateConfigurationStateSummaries(report, entry, preflight, true, beforeState, operationKind, rtc);
    }

    public static ComponentStateSummary getComponentStateSummary(ComponentEntry entry) {
        // An entry whose configuration state is 0 yields null, so callers may receive, or add, a
        // null summary.
        if (entry.getConfigurationState() == 0) {
            return null;
        }

        ComponentStateSummary summaryBefore = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
        summaryBefore.setComponent( entry.getComponent());
        summaryBefore.setChangeHistoryState(entry.getChangeHistoryState());
        summaryBefore.setConfigurationState(entry.getConfigurationState());
        summaryBefore.setCurrentPatchState(entry.getCurrentPatchState());
        summaryBefore.setAcceptQueueState(entry.getAcceptQueueState());
        summaryBefore.setLockState(entry.getLockState());

        return summaryBefore;
    }

    public static void internalUpdateConfigurationStateSummaries(UpdateReport report, ComponentEntry entry,
            boolean preflight, boolean infoBefore, ComponentStateSummary beforeStateSummary, HistoricEntry.OperationKind operationKind,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // infoBefore is inverted here: when the caller supplies before info, the configuration
        // state is not forced forward, though it still advances if the report lists the component
        // as affected. The change-history state is always advanced; the patch and accept-queue
        // states never are.
        updateComponentStateSummary(report, entry, beforeStateSummary, preflight, !infoBefore, true, false, false, 0L, operationKind, rtc);
    }

    /**
     * The after summary starts as a copy of the entry's current states. In preflight the entry is
     * left alone, so the after summary equals the current state. Otherwise each selected state
     * moves to getNextTime of its current value, and the same number goes into both the working
     * copy and the summary. The before summary is added only when it is non-null; the after
     * summary is always added.
     */
    public static void updateComponentStateSummary(UpdateReport report, ComponentEntry entry,
            ComponentStateSummary beforeStateSummary, boolean preflight, boolean updateConfigurationState,
            boolean updateChangeHistoryState, boolean updateCurrentPortState, boolean updateAcceptQueueState, long pendingPorts,
            HistoricEntry.OperationKind operationKind, ScmTransactionContext rtc) throws TeamRepositoryException {

        IComponentHandle handle = entry.getComponent();
        if (beforeStateSummary != null) {
            report.getComponentStateSummariesBefore().add(beforeStateSummary);
        }

        ComponentStateSummary summary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
        summary.setComponent(handle);
        summary.setConfigurationState(entry.getConfigurationState());
        summary.setChangeHistoryState(entry.getChangeHistoryState());
        summary.setCurrentPatchState(entry.getCurrentPatchState());
        summary.setAcceptQueueState(entry.getAcceptQueueState());
        summary.setLockState(entry.getLockState());

        if (!preflight) {
            // The setters below act on the working copy obtained for this operation kind, not on
            // the entry that was passed in.
            entry = (ComponentEntry) rtc.getWorkingCopy(entry, operationKind);
            // The configuration state also advances when the report already lists this component
            // as affected, even if the caller did not ask for it.
            if (updateConfigurationState || hasReportedUpdates(report, handle)) {
                long nextId = ScmTransactionContext.getNextTime(entry.getConfigurationState());
                summary.setConfigurationState(nextId);
                entry.setConfigurationState(nextId);
            }
            if (updateChangeHistoryState) {
                long nextId = ScmTransactionContext.getNextTime(entry.getChangeHistoryState());
                entry.setChangeHistoryState(nextId);
                summary.setChangeHistoryState(nextId);
            }
            if (updateCurrentPortState) {
                long nextId = ScmTransactionContext.getNextTime(entry.getCurrentPatchState());
                summary.setCurrentPatchState(nextId);
                entry.setCurrentPatchState(nextId);
            }
            if (updateAcceptQueueState) {
                long nextId = ScmTransactionContext.getNextTime(entry.getAcceptQueueState());
                summary.setAcceptQueueState(nextId);
                entry.setAcceptQueueState(nextId);
                // The queue size is only rewritten together with the accept-queue state. When
                // nothing was removed, both keep their old values.
                entry.setAcceptQueueSize(pendingPorts);
            }
        }

        report.getComponentStateSummaries().add(summary);
    }

    public static void updateAfterCommit(UpdateReport report, ComponentEntry entry,
            List<IChangeSetHandle> committedChangeSets, boolean preflight, ScmTransactionContext rtc) throws TeamRepositoryException {

        // This is read before the queue records are deleted. With a size of 5 and 2 matching
        // records, the remaining count is 3.
        long pendingPorts = entry.getAcceptQueueSize();

        // remove the outstanding ports
        long numDeleted = removeAffectedPendingPorts(entry, committedChangeSets, rtc);

        boolean updateAcceptQueueState = numDeleted > 0;
        long remainingPendingPorts = pendingPorts - numDeleted;

        // Taken before updateComponentStateSummary advances anything, so it reflects the states
        // before the commit.
        ComponentStateSummary beforeStateSummary = getComponentStateSummary(entry);

        updateComponentStateSummary(report, entry, beforeStateSummary, preflight, false, true, false,
                updateAcceptQueueState, remainingPendingPorts, HistoricEntry.OperationKind.COMMIT, rtc);

    }

    /**
     * Returns how many queue records matched this workspace, component and the given change sets;
     * all of them are deleted. An empty change-set list passes an empty id array to the query.
     */
    private static long removeAffectedPendingPorts(ComponentEntry entry, List<IChangeSetHandle> committedChangeSets,
            ScmTransactionContext rtc) throws TeamRepositoryException {

        // extract the ids for the list of committed change sets
        UUID[] ids = new UUID[committedChangeSets.size()];
        int i = 0;
        for (IChangeSetHandle c: committedChangeSets) {
            ids[i++] = c.getItemId();
        }

        UUID workspaceID = entry.getWorkspace().getItemId();
        UUID componentID = entry.getComponent().getItemId();

        AcceptQueueHelper helper = new AcceptQueueHelper(rtc);

        // find records in the queue associated with the workspace, component, change sets
        Set<UUID> portsToDelete = helper.queryForRecords(workspaceID, componentID, ids);

        // delete the records
        helper.deletePendingPorts(workspaceID, componentID,
                portsToDelete.toArray(new UUID[portsToDelete.size()]));

        return portsToDelete.size();

    }

    /**
     * Before and after are built from the same unchanged entry, so both summaries carry identical
     * states.
     */
    public static void internalSetUnchangedConfigurationStateSummaries(ComponentEntry componentEntry, UpdateReport report) {
        report.getComponentStateSummariesBefore().add(getComponentStateSummary(componentEntry));
        report.getComponentStateSummaries().add(getComponentStateSummary(componentEntry));

    }

    /**
     * An added entry has no earlier state, so only an after summary is recorded.
     */
    public static void internalSetAddedConfigurationStateSummaries(ComponentEntry added, UpdateReport report) {
        ComponentStateSummary summary = getComponentStateSummary(added);
        report.getComponentStateSummaries().add(summary);
    }

    /**
     * Never assigned here, so it stays false and copyWorkspace collects only visible component
     * entries.
     */
    private static boolean INCLUDE_HIDDEN_COMPONENTS;

    /**
     * @param visibleOnly whether components that the caller cannot read are dropped
     * @return an Object[3] array; [0] is the IComponentHandle[]; [1] is the BaselineHandle[]; [2] is the String[]
     */
    private static Object[] copyComponentEntryInfo(final IBaselineSet baselineSet, boolean visibleOnly,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // Example: 5000 baselines are fetched as 2048, 2048 and 904. fromIdx = fetched * 2048
        // holds because every batch before the last is full. An empty set fetches nothing and
        // yields three empty arrays.
        List<IBaselineHandle> hset = baselineSet.getBaselines();
        List<Baseline> baselineSetItems = new ArrayList<Baseline>();
        int toFetch = hset.size();
        int fetched = 0;
        // fetch in batches of 2048 items
        while (toFetch > 0) {
            int fromIdx = fetched * 2048;
            int numToFetch = Math.min(2048, toFetch);
            List<IBaselineHandle> sub = hset.subList(fromIdx, fromIdx + numToFetch);
            baselineSetItems.addAll(rtc.fetchLatest(sub));
            toFetch -= numToFetch;
            fetched++;
        }

        Object[] result = new Object[3];
        List componentHandles = new ArrayList(baselineSetItems.size());
        List bases = new ArrayList(baselineSetItems.size());
        List<String> newHgns = new ArrayList<String>(baselineSetItems.size());
        for (Iterator iter = baselineSetItems.iterator(); iter.hasNext();) {
            Baseline parentComponentRef = (Baseline) iter.next();
            componentHandles.add(parentComponentRef.getComponent());
            bases.add(parentComponentRef);
            newHgns.add(parentComponentRef.getHistoryGraphNode());
        }
        // The three lists are parallel: index i of each belongs to the same baseline.
        if (!visibleOnly) {
            result[0] = componentHandles.toArray(new IComponentHandle[componentHandles.size()]);
            result[1] = bases.toArray(new BaselineHandle[bases.size()]);
            result[2] = newHgns.toArray(new String[componentHandles.size()]);
        } else {
            IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            List<Component> allComponents = FetchUtil.fetchAllLatest(componentHandles, rtc, true);
            boolean[] readAccess = validator.validateManagedItems(allComponents.toArray(new IManagedItem[allComponents
                    .size()]));
            // Walking backwards means removing index i never shifts an index still to be visited.
            // The three lists must stay parallel, so all three lose the same index, and readAccess
            // must line up index for index with componentHandles.
            for (int i = readAccess.length - 1; i >= 0; i--)
                if (!readAccess[i]) {
                    componentHandles.remove(i);
                    bases.remove(i);
                    newHgns.remove(i);
                }
            result[0] = componentHandles.toArray(new IComponentHandle[componentHandles.size()]);
            result[1] = bases.toArray(new BaselineHandle[bases.size()]);
            result[2] = newHgns.toArray(new String[componentHandles.size()]);
        }
        return result;
    }

    /**
     * @param preserveActives whether active change sets are cloned instead of rejected
     * @param visibleOnly whether only visible component entries are collected
     * @return an Object[4] array; [0] is the IComponentHandle[]; [1] is the BaselineHandle[]; [2] is the
     *         ComponentEntry[]; [3] is the String[]
     */
    private static Object[] copyComponentEntryInfo(final IWorkspaceHandle workspace, 
            boolean preserveActives, boolean visibleOnly, ScmTransactionContext rtc) throws TeamRepositoryException {
        List<ComponentEntryHandle> handles = new ArrayList<ComponentEntryHandle>(
                WorkspaceUtils.findComponentEntriesForWorkspace(workspace, visibleOnly, rtc));
        List<ComponentEntry> parentComponentEntries = new ArrayList<ComponentEntry>(handles.size());
        // Batched the same way as the baseline fetch; the results keep the order of the handles.
        int toFetch = handles.size();
        int fetched = 0;
        // fetch in batches of 2048 items
        while (toFetch > 0) {
            int fromIdx = fetched * 2048;
            int numToFetch = Math.min(2048, toFetch);
            List<ComponentEntryHandle> sub = handles.subList(fromIdx, fromIdx + numToFetch);
            parentComponentEntries.addAll(rtc.fetchLatest(sub));
            toFetch -= numToFetch;
            fetched++;
        }
        Object[] result = new Object[4];
        List componentHandles = new ArrayList(parentComponentEntries.size());
        List newHgns = new ArrayList(parentComponentEntries.size());
        List bases = new ArrayList(parentComponentEntries.size());
        for (Iterator iter = parentComponentEntries.iterator(); iter.hasNext();) {
            ComponentEntry parentWCE = (ComponentEntry) iter.next();
            componentHandles.add(parentWCE.getComponent());
            bases.add(parentWCE.getBasis());
            HistoryGraphNode hgn = null;
            ArrayList<ChangeSetHandle> activeChangeSetHandles
                = preserveActives ? new ArrayList<ChangeSetHandle>() : null;
            Merger.ScmIterator<HistoryGraphNode> i = rtc.getHistoryGraphNodeIterator(parentWCE.getHistoryGraphNode());
            try {
                // The walk stops at the first node without an active change set, which becomes the
                // base. When actives are preserved, the nodes above it are collected for cloning;
                // otherwise the first active node aborts the copy with an exception.
                while (i.hasNext(5)) {
                    HistoryGraphNode node = i.next(5);
                    if (!node.containsActiveChangeSet()) {
                        hgn = node;
                        break;
                    }
                    if (preserveActives) {
                        activeChangeSetHandles.add(node.getChangeSetHandle());
                    } else
                        throw new TeamRepositoryException(
                                new UnsupportedOperationException(Messages.getString("ScmServiceInternal.35")));
                }
            } finally {
                // Closed in finally so the iterator is released even when an active change set
                // aborts the walk.
                i.close();
            }
            if (activeChangeSetHandles != null && activeChangeSetHandles.size() > 0) {
                List<ChangeSet> activeChangeSets = rtc.fetchLatest(activeChangeSetHandles);
                // The loop runs from the last collected active change set down to the first,
                // stacking each clone's graph node onto the previous one. The node met first in
                // the walk therefore ends up at the head, so the copy keeps the parent's order.
                for (int ii = activeChangeSets.size(); ii-- != 0;) {
                    ChangeSet cs = activeChangeSets.get(ii);
                    ChangeSet copyChangeSet = ChangeSetUtils.cloneActiveChangeSet(cs, rtc);
                    hgn = rtc.createGraphNode(copyChangeSet, hgn);
                }
            }
            // The hash of the rebuilt head, or of the first node without an active change set,
            // becomes the history graph node of the copied entry.
            newHgns.add(hgn.getHashIdentifier());
        }
        result[0] = componentHandles.toArray(new IComponentHandle[componentHandles.size()]);
        result[1] = bases.toArray(new BaselineHandle[bases.size()]);
        result[2] = parentComponentEntries.toArray(new ComponentEntry[parentComponentEntries.size()]);
        result[3] = newHgns.toArray(new String[newHgns.size()]);
        return result;
    }

    @Override
    public WorkspaceRefreshResult copyWorkspace(final IAuditableHandle scopeHandle,
            final IWorkspaceHandle peerWorkspaceHandle, final RemoteRepoDescriptor remoteDescriptor,
            final String workspaceName, final String description, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        if (remoteDescriptor == null) {
            // lock the peer workspace when it is local
            rtc.lock(Collections.singleton(peerWorkspaceHandle),
                    Collections.singletonMap(peerWorkspaceHandle, null), null,
                    Collections.EMPTY_LIST, null, null);

        }

        validateSyncTimes(syncTimes);
        Workspace peerWorkspace = (Workspace) rtc.fetchLatest(peerWorkspaceHandle);
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        if (!validator.validateManagedItem(peerWorkspace)) {
            if (peerWorkspace.isStream()) {
                throw new PermissionDeniedException(
                        NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
                                new Object[] { rtc.getLoggedInContributor().getName(), peerWorkspace.getName() }));
            } else {
                throw new PermissionDeniedException(
                        NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
                                new Object[] { rtc.getLoggedInContributor().getName(), peerWorkspace.getName() }));
            }
        }
        // Any scope other than a contributor makes the copy a stream. Only workspace copies
        // preserve active change sets; a stream copy throws if the peer's history tip holds one.
        boolean isStream = !(scopeHandle instanceof IContributorHandle);
        Object[] componentInfo = copyComponentEntryInfo(peerWorkspace, !isStream,
                !INCLUDE_HIDDEN_COMPONENTS, rtc);
        IComponentHandle[] componentHandles = (IComponentHandle[]) componentInfo[0];
        BaselineHandle[] bases = (BaselineHandle[]) componentInfo[1];
        ComponentEntry[] entries = (ComponentEntry[]) componentInfo[2];
        String[] hgns = (String[]) componentInfo[3];
        Workspace ws = rtc.createWorkspace();
        ws.setRealName(workspaceName);
        ws.setDescription(description);
        ws.setOwner(scopeHandle);
        ws.setStream(isStream);
        ws.setTime(1L);
        if (!isStream) {
            setNewWorkspaceToPrivate(ws);
        }

        // copy flow entries
        Iterator it = peerWorkspace.getFlows().iterator();
        for(; it.hasNext();) {
            FlowEntry entry = (FlowEntry)it.next();
            // Each flow entry is copied rather than handed over, so the peer keeps its own flows.
            ws.getFlows().add((FlowEntry)ItemEmfUtils.copyPersistentExceptInternalId((EObject) entry));
        }

        // copy current flows
        ws.setCurrentFlows((CurrentFlows)ItemEmfUtils.copyPersistentExceptInternalId((EObject) peerWorkspace.getCurrentFlows()));

        // look up current flows for each component
        CurrentFlows[] wsComponentCurrentFlows = new CurrentFlows[bases.length];
        Map<UUID, CurrentFlows> componentFlows = new HashMap<UUID, CurrentFlows>();

        for (ComponentFlow componentFlow: peerWorkspace.getCurrentComponentFlows()) {
            componentFlows.put(componentFlow.getComponent().getItemId(), componentFlow.getCurrentFlows());
        }
        // Indexed like entries and bases, so the component flow at i belongs to component entry i.
        for (int i = 0; i < entries.length; i++) {
            wsComponentCurrentFlows[i] = (CurrentFlows)ItemEmfUtils.copyPersistentExceptInternalId(
                    (EObject) componentFlows.get(entries[i].getComponent().getItemId()));
        }
        componentFlows = null;

        for (int i = 0; i < bases.length; i++) {
            ConfigurationHandle sourceConfig = rtc.getConfigForComponentEntry(entries[i]);

            ComponentEntry componentEntry = addComponentEntry(sourceConfig, false, ws,
                    componentHandles[i], hgns[i], bases[i], wsComponentCurrentFlows[i]);
            // A stream cannot be copied from an entry that has conflicts. A workspace copy takes
            // its own copy of each conflict.
            if (isStream && !entries[i].getConflicts().isEmpty())
                throw new TeamRepositoryException(
                        new UnsupportedOperationException(Messages.getString("ScmServiceInternal.35"))); //$NON-NLS-1$
            for (Conflict c : entries[i].getConflicts()) {
                componentEntry.getConflicts().add((Conflict) ItemEmfUtils.copyPersistentExceptInternalId((EObject) c));
            }
        }
        
        // Runs after all component entries exist on the new workspace.
        FoldersBaselineMapUtility.clone(rtc, this, peerWorkspaceHandle, ws);

        if (ws.isStream()) {
            // Only streams raise the post-create notification; workspace copies do not.
            ScmChangeEventUtils.notifyPostCreateStream(rtc, ws);
        }

        WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);
        return result;
    }
}
