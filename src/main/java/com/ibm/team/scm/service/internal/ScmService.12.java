package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.CloneSnapshotOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.PrivateScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.service.internal.process.ComponentPermissionsOverride;
import com.ibm.team.scm.service.internal.process.IComponentModificationData;
import com.ibm.team.scm.service.internal.process.ScmProcessConstants;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import java.util.List;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
        IScmHistoryValidationService
{

    /**
     * Checks the arguments and the caller's right to own snapshots in the target workspace, pulls
     * any needed data from the remote repository, then clones the snapshot in a write transaction.
     */
    @Override
    public IBaselineSet cloneBaselineSetFromRemoteRepository(final IBaselineSetHandle sourceBaselineSet, final IWorkspaceHandle owningWorkspace,
            final RemoteRepoDescriptor remoteDescriptor, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (sourceBaselineSet == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (owningWorkspace == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (remoteDescriptor == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        IWorkspaceHandle sourceArea = null;
        IProcessArea targetArea = null;
        // Action path asserted on the target stream when the snapshot is attached to a stream.
        String[] targetActionsIds = new String[] { "modify/stream/snapshots" }; //$NON-NLS-1$
        IWorkspace newOwner = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owningWorkspace, IRepositoryItemService.COMPLETE);
        // Ownership is validated in both branches, but only a stream also needs the
        // stream-snapshot modify permission below.
        if (newOwner.isStream())
        {
            new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor()).validateAndThrow();
            sourceArea = newOwner;
        }
        else
        {
            new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor()).validateAndThrow();
        }
        if (sourceArea != null)
        {
            assertAllPermissions(sourceArea, targetArea, "com.ibm.team.scm.server.modifyStream", new String[0], targetActionsIds, null, null); //$NON-NLS-1$
        }
        LiveDataCollection supplements = null;
        // Replication is negotiated before the transaction starts, so the remote fetch happens
        // outside the write and its result is handed in as supplements.
        if (checkDescriptor(remoteDescriptor))
        {
            CloneSnapshotOperationDescriptor op = ScmDtoFactory.eINSTANCE.createCloneSnapshotOperationDescriptor();
            op.setSnapshot(sourceBaselineSet);
            supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
        }

        IBaselineSet result = (IBaselineSet) runInTransaction(false, new IScmRunnable<Object>()
        {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                IBaselineSet result = internal.cloneBaselineSetFromRemoteRepository(sourceBaselineSet, owningWorkspace, remoteDescriptor, monitor);
                return new ItemCurrentAfterSave(result);
            }
        }, supplements, defaultValidator, monitor);
        return result;
    }

    @Override
    public IAcceptCombinedUpdateReport prepareAcceptCombinedUpdateReport(final IWorkspaceHandle localWorkspaceHandle, final IWorkspaceHandle remoteWorkspaceHandle,
            final RemoteRepoDescriptor remoteDescriptor, int flags, final IComponentHandle[] componentFilter, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (localWorkspaceHandle == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (remoteWorkspaceHandle == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // The flags are copied into a final local because the anonymous runnable below can only
        // capture final values.
        final int allFlags = flags;
        if (!WorkspaceComparisonFlags.isValid(allFlags))
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);

        Object finalResult = runInTransaction(true, new ScmRunnable()
        {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                return internal.prepareAcceptCombinedUpdateReport(localWorkspaceHandle, remoteWorkspaceHandle, remoteDescriptor, allFlags, componentFilter, syncTimes,
                        monitor);
            }
        }, defaultValidator, monitor);
        return (IAcceptCombinedUpdateReport) finalResult;
    }

    @Override
    public HistoryGraphNodesDTO fetchHistoryGraphNodes(final String hash, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
    {
        if (hash == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        HistoryGraphNodesDTO dto = runInTransaction(true, new IScmHistoryGraphNodeRunnable<HistoryGraphNodesDTO>()
        {
            public HistoryGraphNodesDTO run(IScmHistoryGraphNodeService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                return internal.fetchHistoryGraphNodes(hash, monitor);
            }
        }, monitorHandle);
        traceServiceResult("fetchHistoryGraphNodes", dto); //$NON-NLS-1$
        return dto;
    }

    @Override
    public List<IVersionable> fetchRemoteVersionables(List<IVersionableHandle> handles, RemoteRepoDescriptor remoteDescriptor) throws TeamRepositoryException
    {
        // checkDescriptor's result is ignored here; it is called only for its checks.
        checkValidTransaction(3);
        checkDescriptor(remoteDescriptor);
        if (handles == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        return ReplicationUtil.fetchVersionables(remoteDescriptor, handles, this);
    }

    @Override
    public WorkspaceUpdateReportResult harmonizeWorkspaceHistory(final IWorkspaceHandle workspace, final IWorkspaceHandle sourceWorkspaceHistory,
            final RemoteRepoDescriptor remoteDescriptor, final IComponentHandle componentHandle, final WorkspaceRefreshParameter delta,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // Harmonizes the history of one component from another workspace. Streams are refused, and
        // the caller must own the workspace or be an administrator.
        checkValidTransaction(1);
        if (workspace == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (sourceWorkspaceHistory == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (componentHandle == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        assertNotStream(workspace, Messages.getString("ScmService.18")); //$NON-NLS-1$
        assertWorkspaceOwnershipOrAdmin(workspace);

        LiveDataCollection supplements = null;
        // A null descriptor means the source history is local and nothing is replicated; otherwise
        // the remote data is negotiated before the write transaction.
        if (remoteDescriptor != null)
        {
            HarmonizeHistoryOperationDescriptor op = ScmDtoFactory.eINSTANCE.createHarmonizeHistoryOperationDescriptor();
            op.setWorkspace(sourceWorkspaceHistory);
            op.setComponent(componentHandle);
            supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
        }

        Object finalResult = runInTransaction(false, new ScmRunnable()
        {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                WorkspaceUpdateReportResult result = internal.harmonizeWorkspaceHistory(workspace, sourceWorkspaceHistory, remoteDescriptor, componentHandle, delta, monitor);
                // The report is rebuilt after saving so that it shows the workspace state that was
                // committed.
                return getUpdateReportAfterSave(result, workspace, false);
            }
        }, supplements, defaultValidator, monitor);
        return (WorkspaceUpdateReportResult) finalResult;
    }

    @Override
    public ComponentEntry getComponentEntry(final IWorkspaceHandle workspace, final IComponentHandle component, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException
    {
        if (workspace == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (component == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        return runInTransaction(true, new IScmRunnable<ComponentEntry>()
        {
            public ComponentEntry run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                return internal.getComponentEntry(workspace, component, monitor);
            }
        }, monitor);
    }

    /**
     * A null newOwnerHandle or newScope that is not a sentinel gets through the defaulting below
     * and is rejected by the internal method.
     */
    @Override
    public IComponent setComponentOwnerAndVisibility(IComponentHandle componentHandle, IAuditableHandle newOwnerHandle, IReadScope newScope,
            ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (componentHandle == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        final Component comp = (Component) getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);

        // Both sentinels are compared by identity, so only the exact NOOP_OWNER and
        // DEFAULT_VISIBILITY objects count; with both present the component is returned as
        // fetched, with no permission check and no transaction.
        if (newOwnerHandle == NOOP_OWNER && newScope == DEFAULT_VISIBILITY)
            return comp;

        final ComponentOwner currentOwner = (ComponentOwner) getRepositoryItemServiceForScm().fetchItem(getComponentOwnerRecord(comp), IRepositoryItemService.COMPLETE);
        final IAuditableHandle finalNewOwner;
        final IReadScope finalNewScope;
        // With the owner left as it is, the current owner is kept and only the scope changes.
        if (newOwnerHandle == NOOP_OWNER)
        {
            finalNewOwner = currentOwner.getOwner();
            finalNewScope = newScope;
        }
        else if (newScope == DEFAULT_VISIBILITY)
        {
            if (newOwnerHandle instanceof IContributorHandle)
            {
                finalNewScope = IReadScope.FACTORY.createPrivateScope();
            }
            else if (newOwnerHandle instanceof IProjectAreaHandle)
            {
                finalNewScope = IReadScope.FACTORY.createProcessAreaScope();
            }
            else if (newOwnerHandle instanceof ITeamAreaHandle)
            {
                // A team-to-team move keeps the current read scope; a process area scope has its
                // area cleared so it does not keep naming the old owner, which the match check
                // further down would reject.
                if (currentOwner.getOwner() instanceof ITeamAreaHandle)
                {
                    // move within team cloud
                    finalNewScope = currentOwner.getReadScope();

                    if (finalNewScope instanceof IProcessAreaScope)
                    {
                        ProcessAreaScope scope = (ProcessAreaScope) finalNewScope;
                        scope.setProcessArea(null);
                    }
                }
                else
                {
                    // moving from contributor or project area to team area
                    finalNewScope = IReadScope.FACTORY.createTeamAreaPrivateScope();
                }
            }
            else
            {
                // Any other owner type has no default visibility.
                throw new TeamRepositoryException(
                        new IllegalArgumentException("Don't know how to find default visibility for " + newOwnerHandle.getClass().getName())); //$NON-NLS-1$ 
            }

            finalNewOwner = newOwnerHandle;
        }
        else
        {
            finalNewOwner = newOwnerHandle;
            finalNewScope = newScope;
        }
        return internalSetComponentOwnerAndVisibility(comp, finalNewOwner, finalNewScope, syncTimes, monitor);
    }

    private IComponent internalSetComponentOwnerAndVisibility(final Component component, final IAuditableHandle newOwnerHandle, final IReadScope newScope,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (newOwnerHandle == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (newScope == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Only contributors and process areas may own a component; any other auditable handle is
        // rejected before the scope rules are checked.
        if (!(newOwnerHandle instanceof IContributorHandle) && !(newOwnerHandle instanceof IProcessAreaHandle))
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Allowed owner and scope pairs: a contributor takes private, public,
        // contributor-deferring or access-group scope; a project area takes process area or
        // access-group scope; a team area takes team-private, process area or access-group scope.
        if (newOwnerHandle instanceof IContributorHandle && !(newScope instanceof PrivateScope) && !(newScope instanceof PublicScope)
                && !(newScope instanceof ContributorDeferringScope) && !(newScope instanceof AccessGroupScope))
        {
            throw new TeamRepositoryException(
                    new IllegalArgumentException("Contributor owner is not compatible with scope:" + newScope.getClass().getName())); //$NON-NLS-1$
        }
        if (newOwnerHandle instanceof IProjectAreaHandle && !(newScope instanceof ProcessAreaScope) && !(newScope instanceof AccessGroupScope))
        {
            throw new TeamRepositoryException(
                    new IllegalArgumentException("Project Area owner is not compatible with scope: " + newScope.getClass().getName())); //$NON-NLS-1$
        }
        if (newOwnerHandle instanceof ITeamAreaHandle && !(newScope instanceof TeamAreaPrivateScope) && !(newScope instanceof ProcessAreaScope)
                && !(newScope instanceof AccessGroupScope))
        {
            throw new TeamRepositoryException(
                    new IllegalArgumentException("Team Area owner is not compatible with scope: " + newScope.getClass().getName())); //$NON-NLS-1$
        }
        // A contributor-deferring scope must name a project area that exists; an unknown item
        // becomes an IllegalArgumentException instead of surfacing as ItemNotFoundException.
        if (newScope instanceof ContributorDeferringScope)
        {
            ContributorDeferringScope cds = (ContributorDeferringScope) newScope;
            if (cds.getScope() == null)
            {
                throw new TeamRepositoryException(new IllegalArgumentException("Missing scope")); //$NON-NLS-1$
            }
            if (!(cds.getScope() instanceof IProjectAreaHandle))
            {
                throw new TeamRepositoryException(new IllegalArgumentException("Wrong scope type: " + cds.getScope().getClass().getName())); //$NON-NLS-1$
            }
            try
            {
                getRepositoryItemServiceForScm().fetchItem(cds.getScope(), null);
            }
            catch (ItemNotFoundException e)
            {
                throw new TeamRepositoryException(new IllegalArgumentException("Scope not found", e)); //$NON-NLS-1$
            }
        }

        // A process area scope with a null area is accepted; when an area is set, it must be the
        // same item as the new owner.
        if (newScope instanceof ProcessAreaScope)
        {
            IAuditableHandle processArea = ((ProcessAreaScope) newScope).getProcessArea();
            if (processArea != null)
            {
                if (!(processArea instanceof IProcessAreaHandle))
                {
                    throw new TeamRepositoryException(new IllegalArgumentException());
                }
                if (!processArea.sameItemId(newOwnerHandle))
                {
                    throw new TeamRepositoryException(new IllegalArgumentException("Owner and scope must match: " + processArea + " != " + newOwnerHandle)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        // The access group id must resolve through IAccessGroupService, otherwise the change is
        // refused.
        if (newScope instanceof IAccessGroupScope)
        {
            IAccessGroupService service = (IAccessGroupService) getService(IAccessGroupService.class);
            if (service.getAccessGroupForGroupContextId(((IAccessGroupScope) newScope).getAccessGroupId()) == null)
            {
                throw new TeamRepositoryException(new IllegalAccessException("Access group not found")); //$NON-NLS-1$
            }
        }

        checkSyncTimes(syncTimes);
        // This first transaction only checks permissions and runs advisors and always returns
        // null; the owner record is changed afterwards in a separate transaction, so a failure
        // here leaves the component untouched.
        runInTransaction(false, new IScmTransactionContextRunnable<Object>()
        {

            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                IProcessArea targetArea = null;
                // Default case: changing the owner attribute on the component itself, checked
                // against the component.
                String[] sourceActionsIds = ProcessUtils.computeComponentAttributeActionPaths(ScmProcessConstants.COMPONENT_OWNER);
                String[] targetActionsIds = new String[0];

                ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
                ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
                IAuditableHandle oldOwner = ownerRecord.getOwner();
                ComponentPermissionsOverride componentPermissionsOverride = new ComponentPermissionsOverride(oldOwner, component, rtc);

                IAuditableHandle sourceArea = component;
                // The old owner comes from the latest stored record, so a caller cannot shape
                // these checks by passing a stale owner.
                if (newOwnerHandle instanceof IProcessAreaHandle)
                {
                    if (oldOwner instanceof IContributorHandle)
                    {
                        // move from private to project area owned
                        componentPermissionsOverride.validateAndThrow();

                        sourceActionsIds = new String[] { "modify/component/create" }; //$NON-NLS-1$
                        sourceArea = newOwnerHandle;
                        componentPermissionsOverride = null;
                    }
                    else if (oldOwner instanceof IProcessAreaHandle)
                    {
                        // Between process areas the move counts as deleting the component from the
                        // old owner and creating it in the new one.
                        targetArea = (IProcessArea) rtc.fetchLatest((IAuditableHandle) newOwnerHandle);
                        targetActionsIds = new String[] { "modify/component/create" }; //$NON-NLS-1$
                        try
                        {
                            IProcessArea currentOwner = (IProcessArea) rtc.fetchLatest(oldOwner);
                            sourceActionsIds = new String[] { "modify/component/delete" }; //$NON-NLS-1$
                            // When the move crosses project areas, create permission is asserted
                            // on the target right away and the target is then cleared, so the
                            // combined check below only covers deletion from the source.
                            if (!currentOwner.getProjectArea().sameItemId(targetArea.getProjectArea()))
                            {
                                assertAllPermissions(targetArea, null, "com.ibm.team.scm.server.modifyComponent", targetActionsIds, new String[0], null, //$NON-NLS-1$
                                        componentPermissionsOverride);
                                targetArea = null;
                                targetActionsIds = new String[0];
                            }
                        }
                        catch (ItemNotFoundException e)
                        {
                            // IGNORE
                        }
                    }
                }
                else if (newOwnerHandle instanceof IContributorHandle)
                {
                    // Giving a component back to a contributor takes it away from the process
                    // area, so it needs the same permission as deleting it.
                    if (oldOwner instanceof IProcessAreaHandle)
                    {
                        // move from processarea to private scope
                        // This is similar to deleting a component, so need component deletion permission
                        sourceActionsIds = new String[] { "modify/component/delete" }; //$NON-NLS-1$
                    }
                    else
                    {
                        sourceActionsIds = ProcessUtils.computeComponentAttributeActionPaths(ScmProcessConstants.COMPONENT_VISIBILITY);
                        // Contributor to contributor changes only visibility; any other old owner
                        // type cannot occur here and is rejected.
                        if (oldOwner instanceof IContributorHandle)
                        {
                            componentPermissionsOverride = new ComponentPermissionsOverride(oldOwner, component, rtc);
                            sourceArea = component;
                        }
                        else
                        {
                            throw new TeamRepositoryException(new IllegalArgumentException());
                        }
                    }
                }
                assertAllPermissions(sourceArea, targetArea, "com.ibm.team.scm.server.modifyComponent", sourceActionsIds, targetActionsIds, null, //$NON-NLS-1$
                        componentPermissionsOverride);
                // Component advisors run only when the new owner is a process area, reporting a
                // CHANGE_OWNER operation with the old and new owner and the current name.
                if (newOwnerHandle instanceof IProcessAreaHandle)
                {
                    final IProcessArea pa = (IProcessArea) rtc.fetchLatest((IAuditableHandle) newOwnerHandle);
                    IComponentModificationData data = new IComponentModificationData()
                    {
                        public OpType getOpType()
                        {
                            return OpType.CHANGE_OWNER;
                        }

                        public IAuditableHandle getNewOwner()
                        {
                            return pa;
                        }

                        public String getNewName()
                        {
                            return null;
                        }

                        public IAuditableHandle getPreviousOwner()
                        {
                            return oldOwner;
                        }

                        public String getPreviousName()
                        {
                            return component.getName();
                        }

                        public IComponentHandle getComponent()
                        {
                            return component;
                        }
                    };
                    ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.component", null, pa, component, data, null, rtc); //$NON-NLS-1$
                }
                return null;
            }
        }, monitor);

        // The owner and scope are applied through the internal service; the saved item is wrapped
        // so the caller gets its post-save state.
        Object finalResult = runInTransaction(false, new IScmRunnable<Object>()
        {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                IComponent result = internal.setComponentOwnerAndVisibility(component, newOwnerHandle, newScope, syncTimes, monitor);
                return new ItemCurrentAfterSave(result);
            }
        }, monitor);
        return (IComponent) finalResult;
    }

}
