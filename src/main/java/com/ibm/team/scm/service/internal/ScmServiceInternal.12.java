package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.UpdateReportUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Assert;

/**
 * SCM service.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {
    private final ScmTransactionContext rtc;

    @Override
    public IBaselineSet setBaselineSetName(final IBaselineSetHandle baselineSetHandle, final String name,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // Read access is checked on the stored set before a working copy is taken, so an
        // unreadable set is never copied or modified.
        BaselineSet set = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
        set = (BaselineSet)rtc.getWorkingCopy(set);
        set.setRealName(name);
        // Constraints are checked after the new name is set because they apply to the new value; a
        // violation throws after the working copy has already changed.
        ValidationUtils.checkPropertyConstraints(set);
        return set;
    }

    @Override
    public IBaselineSet setBaselineSetComment(final IBaselineSetHandle baselineSetHandle, final String comment,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        BaselineSet set = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
        set = (BaselineSet)rtc.getWorkingCopy(set);
        set.setComment(comment);
        // As with the name, the comment length and other constraints are checked on the changed
        // working copy.
        ValidationUtils.checkPropertyConstraints(set);
        return set;
    }

    @Override
    public ChangeHistoryEntry[] getRelatedChangeEntries(ServiceHistoryProvider historyProvider, IChangeSetHandle cs,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        // Only a HistoryProvider that carries a workspace and component pair can yield related
        // entries; any other provider gives an empty array, never null.
        if (historyProvider instanceof HistoryProvider) {
            HistoryProvider provider = (HistoryProvider)historyProvider;
            WorkspaceComponentPair wcComp = provider.getWorkspaceComponentPair();

            if (wcComp == null) {
                return new ChangeHistoryEntry[0];    // can't do much
            } else {
                HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
                List<ChangeHistoryEntry> entries = ChangeHistoryUtils.getRelatedChangeEntries(wcComp.getWorkspace(),
                        wcComp.getComponent(), hgn, cs, rtc);
                return entries.toArray(new ChangeHistoryEntry[entries.size()]);
            }
        } else {
            return new ChangeHistoryEntry[0];    // can't do much
        }
    }

    @Override
    public IComponent setComponentCustomAttributes(IComponentHandle componentHandle, IGenericAttributes attrs,
            String[] attrToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        Assert.isNotNull(componentHandle);
        validateSyncTimes(syncTimes);
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
        component = (Component)rtc.getWorkingCopy(component);
        // A null attrs is passed on as a null map rather than an empty one.
        ExtendAttributesOperationsUtil.setComponentCustomAttributes(component, (attrs == null ? null : attrs
                .getAttributes()), attrToRemove, rtc);
        // The latest stored state is fetched and returned rather than the working copy that was
        // changed.
        return rtc.fetchLatest(componentHandle);
    }

    @Override
    public WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations, boolean force, WorkspaceRefreshParameter currentState,
                                                        ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The public entry point always asks for backup baselines; callers that need to turn them
        // off must call updateComponents2 directly.
        return updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, true, force, currentState, syncTimes, monitor);
    }

    // Not supported; component operations go through updateComponents2.
    public WorkspaceUpdateReportResult addComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, 
            boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    } 

    public WorkspaceUpdateReportResult addComponentFromWorkspace(IWorkspaceHandle workspaceHandle, IComponentHandle component, IWorkspaceHandle sourceWorkspace, 
            boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public WorkspaceUpdateReportResult addComponentFromBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle component, IBaselineHandle baseline, 
            boolean produceDetailedReport, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }
    
    public WorkspaceUpdateReportResult replaceComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, IContextHandle seed,
            boolean produceDetailedReports, boolean force, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public WorkspaceUpdateReportResult dropComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, 
            boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, 
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    
    /**
     * Applies add, drop and replace component operations to a workspace.
     * 
     * @param workspaceHandle the current workspace handle
     * @param remoteDescriptor the remote descriptor or null if not applicable
     * @param componentOperations component op descriptors
     * @param createBackupBaselines create backup baselines
     * @param force use force mode
     * @param currentState contains the components existing in workspace so far for updateReport
     */
    @Override
    public WorkspaceUpdateReportResult updateComponents2(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations, 
                                        boolean createBackupBaselines, boolean force, WorkspaceRefreshParameter currentState, 
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        List<IComponentHandle> toLock = new ArrayList<IComponentHandle>(componentOperations.length);
        List<IComponentHandle> toRefresh = new ArrayList<IComponentHandle>(componentOperations.length);
        Map<UUID, IWorkspaceHandle> workspaceMap = new java.util.HashMap<UUID, IWorkspaceHandle>();
        // This map compares keys by identity, so each seed workspace must be represented by one
        // handle object; workspaceMap keeps the first handle seen for each item id so that two
        // descriptors naming the same seed share one lock list.
        Map<IWorkspaceHandle,Collection<IComponentHandle>> toLockCmp = new java.util.IdentityHashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        List<IComponentHandle> drops = new ArrayList<IComponentHandle>(componentOperations.length);
        List<IComponentHandle> replaces = new ArrayList<IComponentHandle>(componentOperations.length);
        
        // work out what to lock from op descriptors and check workspace has components to be dropped and replaced.
        // kinds: 1 = add, 2 = drop, 3 = replace
        for (IComponentOpDescriptor d : componentOperations) {
            IComponentHandle component = d.getComponent();
            toRefresh.add(component);
            int kind = d.getKind();
            IContextHandle seed = d.getReplaceOrAddSeed();
            // Only adds from a local workspace lock components in the seed; with a remote
            // descriptor the seed is not locked here. Adds never go into toLock, so only drops and
            // replaces lock the component in the target workspace.
            if (kind == 1 && seed instanceof IWorkspaceHandle && remoteDescriptor == null) {
                // Add from workspace - lock components in the seed workspace too
                IWorkspaceHandle handle = workspaceMap.get(seed.getItemId());
                if (handle == null) {
                    handle = (IWorkspaceHandle)seed;
                    workspaceMap.put(handle.getItemId(),handle); // ...cache...
                }
                Collection<IComponentHandle> cmp = toLockCmp.get(handle);
                if (cmp == null) {
                    cmp = new ArrayList<IComponentHandle>();
                    toLockCmp.put(handle,cmp);
                } 
                cmp.add(component);
            } else if (kind == 3) {
                replaces.add(component);
                toLock.add(component);
                // check for replace: the workspace must have the component
                if (WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc) == null) {
                        ComponentUtils.throwNotInWorkspaceException(component, rtc);
                }   
                // workspace may also need to be locked
                if (seed instanceof IWorkspaceHandle && remoteDescriptor == null) {
                    // this is a workspace seed -> lock all components selected for update from the workspace
                    IWorkspaceHandle handle = workspaceMap.get(seed.getItemId());
                    if (handle == null) {
                        handle = (IWorkspaceHandle)seed;
                        workspaceMap.put(handle.getItemId(), handle); 
                    }
                    Collection<IComponentHandle> cmp = toLockCmp.get(handle);
                    if (cmp == null) {
                        cmp = new ArrayList<IComponentHandle>();
                        toLockCmp.put(handle,cmp);
                    } 
                    cmp.add(component);
                }
            } else if (kind == 2) {
                toLock.add(component);
                drops.add(component);
            }
        }
        
        // lock workspace to accumulate changes (component in workspace)
        toLockCmp.put(workspaceHandle, toLock);
        // With no operations the workspace itself is not locked, though the component lock maps
        // are still passed.
        boolean lockWorkspace = componentOperations.length != 0;
        rtc.lock(lockWorkspace ? Collections.singleton(workspaceHandle): null, toLockCmp, Collections.singletonMap(workspaceHandle, toLock), Collections.EMPTY_LIST, null, null);
        
        // read op validation check:
        //  workspaceHandle must be readable, components for drop not required.
        Set<IComponentHandle> toCheck = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
        // The set orders by item id, so several descriptors for the same component give one read
        // check.
        toCheck.addAll(toRefresh);
        toCheck.removeAll(drops); // can't read components that are dropped.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, toCheck.toArray(new IComponentHandle[toCheck.size()]));
        
        // save workspace refresh info (compute full workspace refresh later)
        final WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, toRefresh, false, rtc);
        
        // check time set is valid 
        validateSyncTimes(syncTimes);
        
        // now process the work order resulting in updateReports indexed by component.
        final List<UpdateReport> reports = new ArrayList<UpdateReport>();
        Workspace w = rtc.fetchLatest(workspaceHandle);
        // The workspace time is read once, before the first operation, and later becomes the
        // report's state before.
        long time = w.getTime(); // the state before the components are processed.
        for (IComponentOpDescriptor d : componentOperations) {
            // Cancellation is checked once per descriptor, so operations already applied in this
            // loop are not undone by this call.
            rtc.checkCancelled(monitor);
            // d.getComponent() is defined for all descriptors
            IComponentHandle component = d.getComponent();
            boolean requireDetails = d.requiresDetailedReport();
            IContextHandle seed = d.getReplaceOrAddSeed();
            UpdateReport report = null;
            switch (d.getKind()) {
            case 1:
                // work out what sort of seed is there, if any
                if (seed == null) { // seed is null - add empty component (no context)
                    report = WorkspaceUtils.addComponent(workspaceHandle, component, requireDetails, rtc);
                } else if (seed instanceof IBaselineHandle) {
                    // baseline based seed
                    report = WorkspaceUtils.addComponent(workspaceHandle, component, (IBaselineHandle)seed, requireDetails, rtc);
                } else if (seed instanceof IWorkspaceHandle) {
                    // workspace based seed
                    report = WorkspaceUtils.addComponent(workspaceHandle, component, (IWorkspaceHandle)seed, requireDetails, remoteDescriptor != null, rtc);
                } else {
                    final IllegalStateException ise = new IllegalStateException("Unknown seed type");
                    rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
                break;
            case 2: 
                report = WorkspaceUtils.dropComponent(workspaceHandle, component, requireDetails, createBackupBaselines, rtc);
                break;
            case 3:
                // Only the concrete BaselineHandle is accepted as a baseline seed here; any other
                // seed type falls through to the unknown seed error.
                if (seed instanceof BaselineHandle) {
                    BaselineHandle baseline =  (BaselineHandle)seed;
                    report = WorkspaceUtils.replaceComponent(w, component, baseline, requireDetails, force, createBackupBaselines, rtc);
                } else if (seed instanceof IWorkspaceHandle) {
                    WorkspaceHandle workspace = (WorkspaceHandle)seed;
                    report = WorkspaceUtils.replaceComponent(w, component, workspace, requireDetails, force, remoteDescriptor != null, createBackupBaselines, rtc);
                } else {
                    final IllegalStateException ise = new IllegalStateException("Unknown seed type");
                    rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
                break;
            default:
                // unknown kind: a null report is added
                break;
            }
            // A report is added for every descriptor, including null ones for unknown kinds, so
            // reports stays the same length as componentOperations.
            reports.add(report);
        }

        // compute the final report and ensure the state is initialized
        UpdateReport finalReport = UpdateReportUtil.mergeUpdates(reports);
        // Set after merging so the merged report carries the time from before all operations
        // rather than a value from any single report.
        finalReport.setStateBefore(time);
        if (remoteDescriptor != null) finalReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(), remoteDescriptor.getRepoRoot()));
        
        WorkspaceUpdateReportResult result = createUpdateResult(finalReport);
        
        // create the full refresh result
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, toRefresh, true, rtc));
        
        // if this is a stream, send the post update components notification
        if (w.isStream()) {
            // Only streams get the post update notification, and only after the refresh result has
            // been built.
            ScmChangeEventUtils.notifyPostUpdateComponents(rtc, w, componentOperations);
        }
        return result;
    }


    @Override
    public PastComponent[] getPastComponents(final IWorkspaceHandle workspaceHandle, 
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Map<UUID, HistoricEntry> componentMap = new java.util.HashMap<UUID, HistoricEntry>();
        List<IComponentHandle> removedComponents = new java.util.ArrayList<IComponentHandle>();

        // retrieve removedComponentsIterator with scm mediator
        Merger.ScmIterator<HistoricEntry> removedComponentsIterator = rtc.getScmMediator().getRemovedComponentsIterator(workspaceHandle
                .getItemId());

        try {
            while(removedComponentsIterator.hasNext(1)) {
                HistoricEntry entry = removedComponentsIterator.next(1);
                // If a component was removed more than once, the map keeps the last entry while
                // removedComponents keeps one handle per entry, so the same component can appear
                // several times in the result, each with the last entry's index.
                componentMap.put(entry.getComponentId(), entry);
                removedComponents.add((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(entry.getComponentId(),
                        null));
            }
        } finally {
            // The iterator is closed even when reading an entry throws.
            removedComponentsIterator.close();
        }
                
        // permission checks: workspace must be readable
        WorkspaceUtils.retrieve(workspaceHandle, rtc);
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);

        if (removedComponents.size() > 0) {
            Collection<IComponentHandle> components = WorkspaceUtils.findComponentsInWorkspace(workspaceHandle, rtc);

            // because we already checked the workspace was readable, we can stash all its components...
            HashSet<UUID> componentsInWorkspace = new HashSet<UUID>(components.size() * 4 / 3);
            for (IComponentHandle component : components) {
                componentsInWorkspace.add(component.getItemId());
            }
            
            // check if components are managed and readable
            Map<UUID, Boolean> readAccess = new HashMap<UUID, Boolean>();

            // The managed check results are matched to components by position, so reads[i] belongs
            // to comps[i].
            Component[] comps = rtc.fetchLatest(removedComponents).toArray(new Component[removedComponents.size()]);
            IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            boolean[] reads = validator.validateManagedItems(comps);
            for (int i=0; i<reads.length; i++) {
                readAccess.put(comps[i].getItemId(), reads[i]);
            }
            
            // create result and add components
            List<PastComponent> result = new ArrayList<PastComponent>(removedComponents.size());
            for (IComponentHandle component : removedComponents) {
                // The result holds only removed components that are readable and are not back in
                // the workspace now; a component that was dropped and added again is left out.
                if (readAccess.get(component.getItemId()) && !componentsInWorkspace.contains(component.getItemId())) {
                    HistoricEntry he = componentMap.get(component.getItemId());
                    PastComponent pc = ScmDtoFactory.eINSTANCE.createPastComponent();
                    pc.setComponent(component);
                    // The entry index counts from zero, so index 2 means 3 baselines in history.
                    pc.setNumBasesInHistory(he.getIndex() + 1L);
                    result.add(pc);
                }
            }
            return result.toArray(new PastComponent[result.size()]);
        } else {
            // A workspace with no removed components gets an empty array, never null, and no
            // component reads are made.
            return new PastComponent[0];
        }
    }
    
}
