package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.InvalidWorkspaceOperationException;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.SynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,  IScmHistoryValidationService {

    private final ScmTransactionContext rtc;

    private static boolean INCLUDE_HIDDEN_COMPONENTS;

    public WorkspaceRefreshResult createWorkspace (IContributorHandle scopeHandle, String workspaceName, String description, IWorkspaceHandle defaultFlow, RemoteRepoDescriptor remoteDescriptorForDefaultFlow, IWorkspaceHandle sourceChangeHistory, RemoteRepoDescriptor remoteDescriptorForSeed, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The seed is locked only when it is local; a seed with a remote descriptor is not locked
        // in this repository.
        if (sourceChangeHistory != null && remoteDescriptorForSeed == null) {
            rtc.lock(Collections.singleton(sourceChangeHistory), Collections.singletonMap(sourceChangeHistory, (Collection)null), null, Collections.EMPTY_LIST, null, null);
        }        
        List<IWorkspaceHandle> toFetch = new ArrayList<IWorkspaceHandle>();
        // A default flow that lives in another repository is not read-checked here. Only local
        // flow targets and seeds are fetched and validated.
        if (remoteDescriptorForDefaultFlow == null && defaultFlow != null) {
            toFetch.add(defaultFlow);
        }
        if (sourceChangeHistory != null) {
            toFetch.add(sourceChangeHistory);
        }
        if (!toFetch.isEmpty()) {
            List<Item> toCheck = rtc.fetchLatest(toFetch);
            // validateManagedItems returns one flag per item in the order given, so the checks
            // below rely on toFetch keeping defaultFlow first.
            boolean[] checked = ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItems(toCheck.toArray(new IManagedItem[toCheck.size()]));
            int next = 0;
            if (remoteDescriptorForDefaultFlow == null && defaultFlow != null) {
                next = 1;
                if (!checked[0]) {
                    throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object [] {rtc.getLoggedInContributor().getName(), rtc.fetchLatest(defaultFlow).getName()}, new Object [] {}));
                }
            }
            // The index into checked follows the order of toFetch. When defaultFlow was added it
            // holds slot 0 and sourceChangeHistory holds slot 1; otherwise sourceChangeHistory
            // holds slot 0.
            if (sourceChangeHistory != null && !checked[next]) {
                throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object [] {rtc.getLoggedInContributor().getName(), rtc.fetchLatest(sourceChangeHistory).getName()}, new Object [] {}));                
            }
        }
        
        validateSyncTimes(syncTimes);
        
        Workspace ws = rtc.createWorkspace();
        ws.setRealName(workspaceName);
        ws.setDescription(description);
        ws.setOwner(scopeHandle);
        // A workspace is created as private and not a stream. Its owner is a contributor, whereas
        // a stream's owner is a process area.
        ws.setStream(false);
        ws.setTime(1L);

        setNewWorkspaceToPrivate(ws);
        
        if (sourceChangeHistory != null) {
            ComponentEntry [] entries = null;
            Object [] componentInfo = copyComponentEntryInfo(sourceChangeHistory, true, !INCLUDE_HIDDEN_COMPONENTS, rtc); 
            IComponentHandle [] componentHandles = (IComponentHandle[]) componentInfo[0];
            BaselineHandle [] bases = (BaselineHandle[]) componentInfo[1];
            entries = (ComponentEntry[]) componentInfo[2];
            String [] hgns = (String []) componentInfo[3];
            // Every entry is checked for conflicts before any is copied, so a seed with a conflict
            // in any component adds none of its components.
            for (int i=0; i < entries.length; i++) {
                if (!entries[i].getConflicts().isEmpty()) {
                    throw new TeamRepositoryException(new UnsupportedOperationException(new StringBuilder("Unimplemented case: conflicts in peer ").append(WorkspaceUtils.nameTag(sourceChangeHistory, rtc)).toString()));
                }
            }
            // componentInfo holds parallel arrays. Index i in bases, entries, componentHandles and
            // hgns must refer to the same component.
            for (int i =0; i < bases.length; i++) {
                ConfigurationHandle sourceConfig = rtc.getConfigForComponentEntry(entries[i]);
                addComponentEntry(sourceConfig, false, ws, 
                        componentHandles[i], hgns[i], bases[i],
                        ScmFactory.eINSTANCE.createCurrentFlows());
            }
        }
        
        // The copied component entries each get their own CurrentFlows. This one belongs to the
        // workspace itself and stays empty when defaultFlow is null.
        CurrentFlows currentFlows = ScmFactory.eINSTANCE.createCurrentFlows();
        ws.setCurrentFlows(currentFlows);
               
        if (defaultFlow != null) {
            UUID itemId = defaultFlow.getItemId();
            FlowEntry acceptFlow = ScmFactory.eINSTANCE.createFlowEntry();
            acceptFlow.setTargetWorkspace(defaultFlow);
            acceptFlow.setFlags(1);
            // Each flow entry gets its own RemoteDescriptor; the two entries never share one
            // instance.
            if (remoteDescriptorForDefaultFlow != null) {
                RemoteDescriptor descriptor = ScmFactory.eINSTANCE.createRemoteDescriptor();;
                descriptor.setRepoRoot(remoteDescriptorForDefaultFlow.getRepoRoot());
                descriptor.setRepoURI(remoteDescriptorForDefaultFlow.getRepoURI());                
                acceptFlow.setRemoteDescriptor(descriptor);
            }
        
            FlowEntry deliverFlow = ScmFactory.eINSTANCE.createFlowEntry();
            deliverFlow.setTargetWorkspace(defaultFlow);
            deliverFlow.setFlags(2);
            if (remoteDescriptorForDefaultFlow != null) {
                RemoteDescriptor descriptor = ScmFactory.eINSTANCE.createRemoteDescriptor();;
                descriptor.setRepoRoot(remoteDescriptorForDefaultFlow.getRepoRoot());
                descriptor.setRepoURI(remoteDescriptorForDefaultFlow.getRepoURI());                
                deliverFlow.setRemoteDescriptor(descriptor);
            }


            ws.getFlows().add(deliverFlow);
            ws.getFlows().add(acceptFlow);        
                
            // The accept and deliver targets, both current and default, all point at defaultFlow's
            // item id.
            currentFlows.setCurrentAcceptFlow(itemId);
            currentFlows.setDefaultAcceptFlow(itemId);
            currentFlows.setCurrentDeliverFlow(itemId);
            currentFlows.setDefaultDeliverFlow(itemId);
        }
        
        // Cancellation is checked once, after the workspace has been built and before the refresh.
        rtc.checkCancelled(monitor);
        return WorkspaceUtils.refresh(ws, null, null, false, rtc); 
        
    }
    
    
    /**
     * Streams get no read check, no lock and no flows. notifyPostCreateStream runs before the
     * refresh result is built.
     */
    public WorkspaceRefreshResult createStream (IProcessAreaHandle scopeHandle, String streamName, String description, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        
        Workspace ws = rtc.createWorkspace();
        ws.setRealName(streamName);
        ws.setDescription(description);
        ws.setOwner(scopeHandle);
        ws.setStream(true);
        ws.setTime(1L);

        ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());
        ScmChangeEventUtils.notifyPostCreateStream(rtc, ws);
        WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);
        return result;        
    }


    public void deleteWorkspace(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, (Collection)null);
        // The lock is taken before the sync times are validated, so the times cannot change
        // between the check and the delete.
        rtc.lock(Collections.singleton(workspaceHandle), toLock, toLock, Collections.EMPTY_LIST, null, null);
        toLock = null;
        
        validateSyncTimes(syncTimes);       
        
        WorkspaceUtils.deleteWorkspace(workspaceHandle, rtc);
        
    }

    
    public IBaselineSet backupAndDeleteStream(IWorkspaceHandle workspaceHandle, IWorkspaceHandle peerWorkspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, (Collection)null);
        rtc.lock(Collections.singleton(workspaceHandle), toLock, toLock, Collections.EMPTY_LIST, null, null);
        toLock = null;
        
        IWorkspace stream = rtc.fetchLatest(workspaceHandle);
        if (!stream.isStream()) {
            throw new InvalidWorkspaceOperationException(Messages.getString("ScmServiceInternal.19")); //$NON-NLS-1$
        }
        
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // Read access is required on the stream being deleted and on the peer that receives the
        // backup.
        validator.checkReadAccess(workspaceHandle);
        validator.checkReadAccess(peerWorkspaceHandle);
        String backupLabel = NLS.bind(Messages.getString("ScmServiceInternal.22"), stream.getName(), new Object[]{});  //$NON-NLS-1$
        List<ComponentEntry> entries = rtc.fetchLatest(new ArrayList(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc)));
        IBaselineSet bs = null;
        if (entries.size() > 0) {
            // createBaselineSet updates the entries, so each one is fetched again below before its
            // last operation is read.
            bs = BaselineUtils.createBaselineSet(workspaceHandle, backupLabel, backupLabel, 1, new ArrayList<>(), entries, rtc, null);
            for (ComponentEntry ce : entries) {
                ce = rtc.fetchLatest(ce);
                // A historic basis entry is recorded only for working-copy entries whose last
                // operation was the baseline-set creation.
                if (ce.isWorkingCopy() && ce.getLastOperation() == HistoricEntry.OperationKind.CREATE_BASELINE_SET.ordinal()) {
                    rtc.createHistoricBasisEntry(ce, HistoricEntry.OperationKind.CREATE_BASELINE_SET);
                }
            }
        } else {
            // A stream with no components is still backed up, as an empty baseline set.
            bs = BaselineUtils.createEmptyBaselineSet(workspaceHandle, backupLabel, backupLabel, rtc);
        }
        
        // The backup is attached to the peer before the stream is deleted; reversing the order
        // would delete the stream before its backup is kept anywhere.
        bs = addBaselineSet(peerWorkspaceHandle, bs, null, null);
        
        WorkspaceUtils.deleteWorkspace(workspaceHandle, rtc);
        return bs;
        
    }


    public void validateSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        validateSync(syncTimes, rtc);
    }
    
    
    /**
     * A zero time, whether workspace, change-history or configuration, means "do not check". Any
     * nonzero time must equal the stored value, or StaleDataException is thrown. A null array
     * skips all checks.
     */
    public static void validateSync(ISynchronizationTimes[] syncTimes, ScmTransactionContext rtc) throws TeamRepositoryException, StaleDataException {
        if (syncTimes == null) {
            return;
        }
        
        List<IItemHandle> toFetch = new ArrayList<IItemHandle>();
        Map<UUID, List<IComponentHandle>> componentEntriesToFind = new HashMap<UUID, List<IComponentHandle>>();
        for (ISynchronizationTimes times : syncTimes) {
            SynchronizationTimes sTimes = (SynchronizationTimes)times;
            // The workspace item is fetched only when its time will be compared.
            if (sTimes.getWorkspaceTime() != 0)
                toFetch.add(sTimes.getWorkspace());
            // A workspace listed more than once in syncTimes shares one component list, so its
            // components are looked up in a single query.
            List<IComponentHandle> componentHandles = componentEntriesToFind.get(sTimes.getWorkspace().getItemId());
            for (ComponentStateSummary t : sTimes.getComponentTimes()) {
                // A component with both states zero needs no entry lookup and is left out of the
                // fetch.
                if (t.getChangeHistoryState() == 0 && t.getConfigurationState() == 0) {
                    continue;
                }
                if (componentHandles == null) {
                    componentHandles = new ArrayList<IComponentHandle>();
                    componentEntriesToFind.put(sTimes.getWorkspace().getItemId(), componentHandles);
        }
                componentHandles.add(t.getComponent());
            }
        }

        for (Iterator<Map.Entry<UUID, List<IComponentHandle>>> iter=componentEntriesToFind.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<UUID, List<IComponentHandle>> mapEntry = iter.next();
            WorkspaceHandle handle = (WorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(mapEntry.getKey(), null);
            Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(handle, mapEntry.getValue(), rtc);
            toFetch.addAll(entries);
        }
        
        // All workspaces and component entries are fetched in one batch. The results are then
        // split into per-workspace maps keyed by component id.
        List<Item> fetched = rtc.fetchLatest(toFetch);
        toFetch = null;
        Map<UUID, Map<UUID, Long>> configurationTimes = new HashMap<UUID, Map<UUID, Long>>();
        Map<UUID, Map<UUID, Long>> changeHistoryTimes = new HashMap<UUID, Map<UUID, Long>>();
        Map<UUID, Long> workspaceTimes = new HashMap<UUID, Long>();
        for (Item i : fetched) {
            if (i instanceof IWorkspace) {
                workspaceTimes.put(i.getItemId(), ((Workspace)i).getTime());
            } else {
                ComponentEntry e = (ComponentEntry) i;
                Map<UUID, Long> componentConfTimes = configurationTimes.get(e.getWorkspace().getItemId());
                if (componentConfTimes == null) {
                    componentConfTimes = new HashMap<UUID, Long>();
                    configurationTimes.put(e.getWorkspace().getItemId(), componentConfTimes);
                }
                componentConfTimes.put(e.getComponent().getItemId(), e.getConfigurationState());
                Map<UUID, Long> componentCHTimes = changeHistoryTimes.get(e.getWorkspace().getItemId());
                if (componentCHTimes == null) {
                    componentCHTimes = new HashMap<UUID, Long>();
                    changeHistoryTimes.put(e.getWorkspace().getItemId(), componentCHTimes);
                }
                componentCHTimes.put(e.getComponent().getItemId(), e.getChangeHistoryState());
            }
        }        
        
        for (ISynchronizationTimes times : syncTimes) {
            SynchronizationTimes sTimes = (SynchronizationTimes)times;
            // A missing workspace counts as stale, the same as a mismatched time. For example,
            // sent time 5 against stored 6 throws, and sent time 0 is never compared.
            if (sTimes.getWorkspaceTime() != 0 && 
                    (!workspaceTimes.containsKey(sTimes.getWorkspace().getItemId()) ||
                            sTimes.getWorkspaceTime() != ((Long)workspaceTimes.get(sTimes.getWorkspace().getItemId())).longValue())) {
                throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.2"), WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), new Object[] {})); //$NON-NLS-1$ 
            }            
             
            Map<UUID, Long> componentCHTimes = changeHistoryTimes.get(sTimes.getWorkspace().getItemId());
            // A workspace with no matching entries gets an empty map, so any nonzero component
            // time sent for it is reported as stale.
            if (componentCHTimes == null) {
                componentCHTimes = Collections.emptyMap();
            }
            Map<UUID, Long> componentConfTimes = configurationTimes.get(sTimes.getWorkspace().getItemId());
            if (componentConfTimes == null) {
                componentConfTimes = Collections.emptyMap();
            }

            for (ComponentStateSummary t : sTimes.getComponentTimes()) {
                // Change-history and configuration states are checked independently. For example,
                // change-history 0 with configuration 7 compares only the configuration state.
                if (t.getChangeHistoryState() != 0) {
                    // containsKey runs first so the stored Long is never unboxed when it is null.
                    if (!componentCHTimes.containsKey(t.getComponent().getItemId()) 
                        || t.getChangeHistoryState() != componentCHTimes.get(t.getComponent().getItemId())) {
                        throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.3"), new Object[] {WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), ComponentUtils.nameTag(t.getComponent(), rtc)}, new Object[] {})); //$NON-NLS-1$
                    }
                }
                if (t.getConfigurationState() != 0) {
                    if (!componentConfTimes.containsKey(t.getComponent().getItemId())
                        || t.getConfigurationState() != componentConfTimes.get(t.getComponent().getItemId())) {
                        throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.4"), new Object [] {WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), ComponentUtils.nameTag(t.getComponent(), rtc)}, new Object [] {})); //$NON-NLS-1$
                    }
                }
            }
        }            
    }

    /**
     * The same component map is passed in both component positions of the lock.
     */
    public void lock (Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>>components) throws TeamRepositoryException {
        rtc.lock(workspaces, components, components, Collections.EMPTY_LIST, null, null);
        
    }


    public IComponentStateSummary[] getWorkspaceComponentStateSummaries(
            IWorkspaceHandle workspaceHandle, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // When the workspace cannot be read the whole call fails, with a message that names it as
        // either a stream or a workspace.
        Workspace ws = rtc.fetchLatest(workspaceHandle);
        if (!(ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItem(ws))) {
            if (ws.isStream()) {
                throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), new Object [] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object [] {}));
            } else {
                throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object [] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object [] {}));
            }
        }
        
        final List<IComponentStateSummary> summaries = new ArrayList<IComponentStateSummary>();
        final IWorkspace workspace = rtc.fetchLatest(workspaceHandle);
        // The result depends on the workspace time and on each visited entry's change-history
        // time, so both are registered as dependencies.
        rtc.addWorkspaceTimeDependency(workspace);
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc,
                new WorkspaceUtils.IVisitComponentEntry() {
                    public boolean visit(ComponentEntry entry,
                            Component component) throws TeamRepositoryException {
                        // Components the caller cannot read are left out of the result instead of
                        // failing the call. The visit still returns true.
                        if (!validator.validateManagedItems(component)[0]) {
                            return true;
                        }
                        rtc.addChangeHistoryTimeDependency(entry);
                        ComponentStateSummary summary = getComponentStateSummary(entry);                        
                        summaries.add(summary);
                        return true;
                    }
                });
        IComponentStateSummary [] result = new IComponentStateSummary [summaries.size()];
        summaries.toArray(result);
        return result;
    }

}
