package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.PrivateScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.patch.AbortCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.ApplyAsCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.CompleteCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.FetchCurrentPatchesOperation;
import com.ibm.team.scm.service.internal.patch.UpdateCurrentPatchOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the server implementation of the SCM service interfaces. Every read, lock and service
 * lookup goes through the transaction context rtc.
 */
public class ScmServiceInternal implements IScmService
	, IScmFsService
	, IScmHistoryGraphNodeService
	, IScmHistoryValidationService
{

	private final ScmTransactionContext rtc;
	
	/**
	 * Brings the history of one component in the target workspace into line with the same
	 * component in a source workspace or stream, then refreshes the target. Both component entries
	 * must exist and be free of conflicts.
	 */
	public WorkspaceUpdateReportResult harmonizeWorkspaceHistory(IWorkspaceHandle workspaceHandle, IWorkspaceHandle sourceWorkspaceHistory, RemoteRepoDescriptor remoteDescriptor, IComponentHandle componentHandle, WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
	    List<IComponentHandle> componentList = Collections.singletonList(componentHandle);

        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        toLock.put(workspaceHandle, componentList);
        // The source workspace is locked alongside the target only when no remote descriptor is
        // given. The same flag marks the source as remote at line 138.
        if (remoteDescriptor == null) {
            toLock.put(sourceWorkspaceHistory, componentList);
        }

        // The lock is taken before the refresh parameter is built and before any component entry
        // is read, so those reads happen under the lock.
        rtc.lock(null, toLock, null, Collections.EMPTY_LIST, null, null);
	    
	    WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, componentList, false, rtc);
	        
	    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);

	    ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);

        if (null == ce) {
            // fetchLatest runs before the not-in-workspace exception, so an error loading the
            // workspace itself is reported first.
            rtc.fetchLatest(workspaceHandle);

            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc); // throws exception
        }
		
        // ce is non-null here only because the helper above always throws. The target entry must
        // be conflict-free before any history is accepted.
        if (!ce.getConflicts().isEmpty()) {
            String message = NLS.bind(Messages.getString("ScmServiceInternal.24"), ComponentUtils.nameTag(componentHandle, rtc)); //$NON-NLS-1$
            throw WorkspaceUtils.getConflictExceptionFactory().createException(message, componentHandle);
        }

	    ComponentEntry remoteCE = WorkspaceUtils.findComponentEntryForComponentInWorkspace(sourceWorkspaceHistory, componentHandle, rtc);
	    
        if (null == remoteCE) {
            rtc.fetchLatest(sourceWorkspaceHistory);
            
            throw ComponentUtils.newComponentNotInWorkspaceException(componentHandle, rtc);
        }
        
        
        // A conflicting source stream ends in a wrapped IllegalStateException. A conflicting
        // workspace ends in a conflict exception naming both the component and the workspace.
        if (!remoteCE.getConflicts().isEmpty()) {
            IWorkspace target = rtc.fetchLatest(sourceWorkspaceHistory);
            if (target.isStream()) {
                throw new TeamRepositoryException(new IllegalStateException(Messages.getString("ScmServiceInternal.25"))); //$NON-NLS-1$
            } else {
                String message = NLS.bind(Messages.getString("ScmServiceInternal.26"), new Object[] {ComponentUtils.nameTag(componentHandle, rtc), WorkspaceUtils.nameTag(sourceWorkspaceHistory, rtc)}); //$NON-NLS-1$
                throw WorkspaceUtils.getConflictExceptionFactory().createException(message, componentHandle);
            }
        }
        

        AcceptImpl.SourceWorkspace optional = new AcceptImpl.SourceWorkspace(WorkspaceUtils.retrieve(sourceWorkspaceHistory, rtc), Collections.EMPTY_LIST, remoteDescriptor != null);
	        
	        
        HarmonizeHistoryOperationDescriptor op = ScmDtoFactory.eINSTANCE.createHarmonizeHistoryOperationDescriptor();
        op.setWorkspace(sourceWorkspaceHistory);
        op.setComponent(componentHandle);
	        
        // This accepts only the source's component entry, with flags 0 and no change sets. Only
        // the update report is kept from the result.
        UpdateReport updateReport = AcceptImpl.acceptCombined(rtc.fetchLatest(workspaceHandle), 
                0, optional, new AcceptImpl.BaselineOrComponentEntry[] { new AcceptImpl.BaselineOrComponentEntry(remoteCE)}, new IChangeSetHandle[0], op, rtc, monitorHandle).updateReport;

	    if (remoteDescriptor != null) {
	        // Remote repository info is attached only for a remote source.
	        updateReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(), remoteDescriptor.getRepoRoot()));
	    }
	    
	    WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
	    result.setReport(updateReport);
	    // The refresh uses the parameter captured before the accept, so the report covers the
	    // changes the accept made.
	    result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, componentList, true, rtc));
	    
        return result;
	}
	   
	/**
	 * Read access is checked before the entry is looked up. A component missing from the workspace
	 * always ends in an exception.
	 */
	public ComponentEntry getComponentEntry(IWorkspaceHandle workspace, IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, componentHandle);

        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc);

        if (null == ce) {
            rtc.fetchLatest(workspace);

            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc); // throws exception
        }

        rtc.addChangeHistoryTimeDependency(ce);
        
        
        HistoryGraphNode node = rtc.fetchHistoryGraphNode(ce.getHistoryGraphNode());
        
        // The entry's change-history id is overwritten in place whenever it differs from the
        // history graph node's id, so callers always see the node's id.
        if (!ce.getChangehistory().getItemId().equals(node.getId())) {
            ce.getChangehistory().setItemId(node.getId());
        }
        
        return ce;
	}
	
    /**
     * The read-access client name is the item's UUID string. Enable and disable must be called
     * with the same name, so both go through this method.
     */
    private String computeReadAccessClientNameFor(final IItemHandle item) {
        return item.getItemId().getUuidValue();
    }

    /**
     * Checks run in order, so a scope matching several branches gets the first mode. A null scope
     * fails every instanceof test and reaches getClass(), which throws NullPointerException
     * instead of the TeamRepositoryException.
     */
    private static int findReadPermissionModeFor(IReadScope scope) throws TeamRepositoryException {
        if (scope instanceof PrivateScope) {
            return 0;
        } else if (scope instanceof PublicScope) {
            return 0;
        } else if (scope instanceof ContributorDeferringScope) {
            return 0;
        } else if (scope instanceof ProcessAreaScope) {
            return 0;
        } else if (scope instanceof TeamAreaPrivateScope) {
            return 1;
        } else if (scope instanceof AccessGroupScope) {
            return 2;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException(new StringBuilder("Unknown scope: ").append(scope.getClass().getName()).toString())); //$NON-NLS-1$
        }
    }

    /**
     * Replaces the component owner's owner and read scope, keeps team-area read contexts in step,
     * and posts ownership change events to the affected process areas. The returned component is
     * the one loaded during the read-access check.
     */
    public IComponent setComponentOwnerAndVisibility(IComponentHandle componentHandle, IAuditableHandle newOwnerHandle, IReadScope newScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        // Sync times are validated before the read-access check and before the owner's working
        // copy is fetched.
        validateSyncTimes(syncTimes);
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
        ComponentOwnerHandle coHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(rtc.fetchLatest(coHandle));
        IAuditableHandle oldOwner = workingCopy.getOwner(); 
        workingCopy.setOwner(newOwnerHandle);
        
        workingCopy.setReadPermissionMode(findReadPermissionModeFor(newScope));
        // mode 1: readable by team area members only
        if (workingCopy.getReadPermissionMode() == 1) {
            // Mode 1 is only set for TeamAreaPrivateScope. In that case, the old owner's team-area
            // read context is withdrawn only if the old owner was a team area and a new owner was
            // given. This disable call runs before the enable call below, so if the old and new
            // owners are the same team area, enable is the last call made.
            if (workingCopy.getOwner() != null && oldOwner instanceof ITeamAreaHandle) {
                final IProcessServerService pss = (IProcessServerService) rtc.service(IProcessServerService.class);
                pss.disableTeamAreaReadAccessContext((ITeamAreaHandle) oldOwner, computeReadAccessClientNameFor(componentHandle));
            }
        }
        
        if (newScope instanceof TeamAreaPrivateScope) {
            final IProcessServerService pss = (IProcessServerService) rtc.service(IProcessServerService.class);
            // The cast requires newOwnerHandle to be an ITeamAreaHandle whenever the scope is
            // TeamAreaPrivateScope; any other owner type throws ClassCastException here.
            pss.enableTeamAreaReadAccessContext((ITeamAreaHandle) newOwnerHandle, computeReadAccessClientNameFor(componentHandle));
        }
        

        // Public and private map to fixed constants, contributor-deferring maps to its scope
        // item's id, and access-group maps to its group id. Process-area and team-area-private
        // scopes clear the custom context to null.
        if (newScope instanceof PublicScope) {
            workingCopy.setCustomContext(ReadAccessUtils.CUSTOM_PUBLIC);
        } else if (newScope instanceof PrivateScope) {
            workingCopy.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        } else if (newScope instanceof ContributorDeferringScope) {
            workingCopy.setCustomContext(((ContributorDeferringScope) newScope).getScope().getItemId());
        } else if (newScope instanceof AccessGroupScope) {
            workingCopy.setCustomContext(((AccessGroupScope) newScope).getAccessGroupId());
        } else {
            workingCopy.setCustomContext(null);
        }

        // Property constraints and cancellation are checked before any change event is created. An
        // invalid or cancelled call therefore posts no events.
        ValidationUtils.checkPropertyConstraints(workingCopy);
        rtc.checkCancelled(monitorHandle);

        if (newOwnerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest(newOwnerHandle);

            String title = ValidationUtils.truncate(
                    IChangeEvent.ITEM_TYPE,
                    IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.18"), //$NON-NLS-1$
                    new Object[]{sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(processArea.getName())}));

            ScmChangeEventUtils.createChangeEvent(
                    rtc,
                    component,
                    "com.ibm.team.scm.eventCategory.component.owner", //$NON-NLS-1$
                    title,
                    title,
                    processArea, 15724800000L, null, null);

            IProcessArea oldArea = null;
            // Only this old-owner event is guarded. A failure creating the new-area event above
            // propagates and fails the call.
            try {
                 oldArea = (oldOwner instanceof IProcessAreaHandle ? (IProcessArea) rtc.fetchLatest(oldOwner) : null);
                 // The old area gets its own event only if it lies in a different project area
                 // from the new one.
                 if ((oldArea != null) && !oldArea.getProjectArea().sameItemId(processArea.getProjectArea())) {
                     ScmChangeEventUtils.createChangeEvent(
                         rtc,
                         component,
                         "com.ibm.team.scm.eventCategory.component.owner", //$NON-NLS-1$
                         title,
                         title,
                         oldArea, 15724800000L, null, null);
                 }
            } catch (TeamRepositoryException e) {
                // failures while notifying the previous owner are ignored
            }
        } else {
            IProcessArea oldArea = null;
            try {
                 oldArea = (oldOwner instanceof IProcessAreaHandle ? (IProcessArea) rtc.fetchLatest(oldOwner) : null);
                 if (oldArea != null) {
                     // This assumes any non-process-area owner is a contributor. Another type
                     // raises ClassCastException, which the catch below does not absorb.
                     IContributor newOwner = (IContributor) rtc.fetchLatest(newOwnerHandle);
                     String title = ValidationUtils.truncate(
                         IChangeEvent.ITEM_TYPE,
                         IChangeEvent.TITLE_PROPERTY,
                         NLS.bind(Messages.getString("ScmServiceInternal.37"), //$NON-NLS-1$
                         new Object[]{sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), 
                                      sanitize(oldArea.getName()), sanitize(newOwner.getName())}));
                     ScmChangeEventUtils.createChangeEvent(
                         rtc,
                         component,
                         "com.ibm.team.scm.eventCategory.component.owner", //$NON-NLS-1$
                         title,
                         title,
                         oldArea, 15724800000L, null, null);
                 }
            } catch (TeamRepositoryException e) {
                // failures while notifying the previous owner are ignored
            }
        }
        return component;
    }

    public void setPermissions(IVersionableHandle[] versionables, IComponentHandle componentHandle, IPermissionContextProvider contextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }
    
    public void configurationSetSubtreePermissions(ServiceConfigurationProvider configurationProvider, IVersionableHandle[] versionables, IPermissionContextProvider contextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }
    
	public IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables, IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public IVersionableHandle trustedGetChildByName(ConfigurationHandle configuration,
            IFolderHandle parentFolder, String name)
            throws TeamRepositoryException {
        Collection<StateSelection> selections = ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(configuration, java.util.Collections.singletonList(parentFolder), rtc);
        
        for (Iterator iterator = selections.iterator(); iterator.hasNext();) {
            StateSelection selection = (StateSelection) iterator.next();
            // The first child whose name matches exactly wins. A null name matches nothing, and
            // the method returns null when no child matches.
            if (selection.getName().equals(name)) {
                VersionableHandle h = SCMItemUtil.newVersionableHandle(selection.getItem(), false);
                h.setStateId(selection.getState());
                CompatibilityUtil.checkItems(h);
                return h;
            }
        }
        return null;
    }
    
	public IConsolidatedChangesReport getConsolidatedChanges(IChangeSetHandle[] changeSetHandles, IPagedFetchDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        return new ConsolidatedChangeSetsReportGenerator().getConsolidatedChanges(rtc, changeSetHandles, pageDescriptor, monitorHandle);
	}
	
	public IConsolidatedChangeSetsPathReport calculateParentPaths(IContextHandle context, IChangeSetHandle[] changeSets, UUID[] parentIds, IVersionableHandle[] changedItems, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
	    // The context must be null or a workspace handle. A null context passes null components to
	    // the report generator.
	    if (context != null && !(context instanceof IWorkspaceHandle)) throw new IllegalArgumentException();
	    
	    IComponentHandle[] components = (context != null) ? this.getComponentsForWorkspace((IWorkspaceHandle) context, null) : null;
	    return new ConsolidatedChangeSetsReportGenerator().calculateParentPaths(rtc, (IWorkspaceHandle) context, components, changeSets, parentIds, changedItems, monitorHandle);
	}

	public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItems(String historyHash, IVersionableHandle[] versionableHandles) throws TeamRepositoryException {
	    return rtc.getGraphNodesAffectingVersionableItemsIterator(historyHash, versionableHandles, true);
	}

    /**
     * Each current-patch call builds a new operation object from its arguments and runs it with
     * the caller's monitor.
     */
    public WorkspaceUpdateReportResult createCurrentPatch(IWorkspaceHandle workspaceHandle, IComponentHandle component, ICurrentPatchInput input, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        ApplyAsCurrentPatchOperation op = new ApplyAsCurrentPatchOperation(rtc, workspaceHandle, component, input, flags, currentState, syncTimes);
        return op.run(monitorHandle);
    }

    public ICurrentPatch[] getCurrentPatches(IWorkspaceHandle workspace, IComponentHandle[] components, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        FetchCurrentPatchesOperation op = new FetchCurrentPatchesOperation(rtc, workspace, components);
        return op.run(monitorHandle);
    }

    public WorkspaceUpdateReportResult applyCurrentPatchOperations(IWorkspaceHandle workspaceHandle, IComponentHandle component, ICurrentPatchOperationDescriptor[] operations, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        UpdateCurrentPatchOperation op = new UpdateCurrentPatchOperation(rtc, workspaceHandle, component, operations, currentState, syncTimes);
        return op.run(monitorHandle);
    }

    public WorkspaceUpdateReportResult abortCurrentPatches(IWorkspaceHandle workspaceHandle, IComponentHandle[] components, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        AbortCurrentPatchOperation op = new AbortCurrentPatchOperation(rtc, workspaceHandle, components, flags, currentState, syncTimes);
        return op.run(monitorHandle);
    }

    public WorkspaceItemListResult completeCurrentPatch(IWorkspaceHandle workspaceHandle, IComponentHandle component, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,  IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        CompleteCurrentPatchOperation op = new CompleteCurrentPatchOperation(rtc, workspaceHandle, component, flags, currentState, syncTimes);
        return op.run(monitorHandle);
    }


}
