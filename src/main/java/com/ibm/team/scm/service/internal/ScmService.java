package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.NewWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.process.ComponentPermissionsOverride;
import com.ibm.team.scm.service.internal.process.IComponentModificationData;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {
    public static final String TRACE_PREFIX = "com.ibm.team.scm.common.IScmService.";
    public static final String TRACE_GET_CONSOLIDATED_CHANGES = TRACE_PREFIX
            + "getConsolidatedChanges";
    public static final String TRACE_CALCULATE_PATHS = TRACE_PREFIX + "calculateParentPaths";
    private static final IComponentHandle[] EMPTY_COMPONENT_ARRAY = new IComponentHandle[0];
    public static final String SERVER_DEFAULT_LINE_DELIMITER_HANDLING = "server.default.line.delimiter.handling";

    private void traceServiceResult(String methodName, Object result) {
        ScmTracingMonitor.traceServiceResult(TRACE_PREFIX + methodName, result, 8);
    }

    @Override
    public IComponent createComponent(final String componentName, 
            final IAuditableHandle ownerHandle, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        if ((componentName == null) || componentName.equals("")) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (ownerHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (!(ownerHandle instanceof IProcessAreaHandle)
                && !(ownerHandle instanceof IContributorHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        // Check permissions and run the component advisors before creating
        runInTransaction(false, new IScmTransactionContextRunnable() {

            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

                IAuditable scope = rtc.fetchLatest(ownerHandle);

                // Pre-tests
                assertAllPermissions(scope,
                        null,
                        "com.ibm.team.scm.server.modifyComponent",
                        new String[] { "modify/component/create" },
                        new String[0],
                        null,
                        new ComponentPermissionsOverride(scope, null, rtc));

                // Component advisors run only for process-area owners. A component owned by a
                // contributor passes the permission check but never reaches the advisors.
                if (ownerHandle instanceof IProcessAreaHandle) {
                    IProcessArea newOwner = (IProcessArea) getRepositoryItemServiceForScm()
                            .fetchItem(ownerHandle, ScmService.COMPLETE);

                    // Describes a create for the advisors. There is no previous owner or name yet,
                    // and no component handle, so those getters return null.
                    IComponentModificationData data = new IComponentModificationData() {

                        public OpType getOpType() {
                            return OpType.CREATE;
                        }

                        public IAuditableHandle getNewOwner() {
                            return ownerHandle;
                        }

                        public String getNewName() {
                            return componentName;
                        }

                        public IAuditableHandle getPreviousOwner() {
                            return null;
                        }

                        public String getPreviousName() {
                            return null;
                        }

                        public IComponentHandle getComponent() {
                            return null;
                        }
                    };

                    ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.component",
                            null,
                            newOwner,
                            null,
                            data,
                            null,
                            rtc);
                }

                return null;
            }

        }, monitor);

        // Runs only after the first transaction has returned, so a failed permission check or a
        // vetoing advisor throws before anything is created. The item returned by the internal
        // service is wrapped so that the caller receives the saved state.
        Object response = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                IComponent result = internal.createComponent(componentName, 
                        ownerHandle, syncTimes, monitorHandle);
                return new ItemCurrentAfterSave(result);
            }
        }, monitor);

        return (IComponent) response;
    }

    @Override
    public IComponent renameComponent(final IComponentHandle componentHandle, final String newName,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((newName == null) || newName.equals("")) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        // Check access to the component and run the component advisors
        runInTransaction(false, new IScmTransactionContextRunnable() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

                IAuditable scope = ComponentUtils.getComponentOwner(componentHandle,
                        rtc);

                final IComponent component = (IComponent) rtc.fetchLatest(componentHandle);

                IComponentModificationData data = new IComponentModificationData() {

                    public OpType getOpType() {
                        return OpType.RENAME;
                    }

                    public IAuditableHandle getNewOwner() {
                        return null;
                    }

                    public String getNewName() {
                        return newName;
                    }

                    // Resolved lazily through the ComponentOwner record. The lookup only happens
                    // if an advisor asks for the previous owner, and it runs inside the same
                    // transaction context.
                    public IAuditableHandle getPreviousOwner() throws TeamRepositoryException {
                        ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component,
                                rtc);
                        ComponentOwner ownerRecord = (ComponentOwner) rtc
                                .fetchLatest(ownerRecordHandle);

                        return ownerRecord.getOwner();
                    }

                    public String getPreviousName() {
                        return component.getName();
                    }

                    public IComponentHandle getComponent() {
                        return component;
                    }

                };

                // Pre-tests

                assertAllPermissions(scope,
                        null,
                        "com.ibm.team.scm.server.modifyComponent",
                        ProcessUtils.computeComponentAttributeActionPaths(IComponent.NAME_PROPERTY),
                        new String[0],
                        data,
                        new ComponentPermissionsOverride(scope, component, rtc));

                // As with create, advisors run only when the current owner is a process area. The
                // scope is cast to IProcessArea here, so it must be a fetched item and not just a
                // handle.
                if (scope instanceof IProcessAreaHandle) {
                    ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.component",
                            null,
                            (IProcessArea) scope,
                            component,
                            data,
                            null,
                            rtc);
                }

                return null;
            }

        }, monitor);

        // Runs only after the checking transaction has passed. Permissions and advisors see the
        // component as it was fetched before the rename.
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                IComponent result = internal.renameComponent(componentHandle, newName,
                        syncTimes, monitorHandle);
                return new ItemCurrentAfterSave(result);
            }
        }, monitor);

        return (IComponent) finalResult;
    }

    @Override
    public IComponent setComponentOwner(final IComponentHandle componentHandle,
            final IAuditableHandle newOwnerHandle, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        if (newOwnerHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // Delegates with DEFAULT_VISIBILITY, so only the owner is meant to change here. Unlike the
        // other mutators, this method does not call checkSyncTimes itself.
        return setComponentOwnerAndVisibility(componentHandle,
                newOwnerHandle,
                DEFAULT_VISIBILITY,
                syncTimes,
                monitor);

    }
    @Override
    public IComponent setComponentVisibility(final IComponentHandle componentHandle,
            final CustomVisibility visibility, final IAuditableHandle optionalContext, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        if (visibility == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        
        // A context is allowed only as a project area, and only together with PROJECT visibility.
        // For example, PUBLIC with a project area is rejected, while PROJECT with a null context
        // passes.
        if(optionalContext != null && !(optionalContext instanceof IProjectAreaHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        
        if (optionalContext != null && !visibility.equals(CustomVisibility.PROJECT_LITERAL)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);
        
        // The scope is converted before the transaction starts, so an unknown visibility fails
        // without opening one.
        final IReadScope scope = convertVisibilityToReadScope(visibility, optionalContext);
        
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                // NOOP_OWNER leaves the owner as it is, so only the read scope changes.
                return setComponentOwnerAndVisibility(componentHandle,
                        NOOP_OWNER,
                        scope,
                        syncTimes,
                        monitorHandle);
            }
        }, monitor);

        return (IComponent) finalResult;

    }

    // Maps each visibility literal to a read scope. Literals are compared by identity, and any
    // other value is rejected.
    private IReadScope convertVisibilityToReadScope(final CustomVisibility visibility,
            final IAuditableHandle optionalContext) throws TeamRepositoryException {
        IReadScope scope = null;
        if (visibility == CustomVisibility.PRIVATE_LITERAL) {
            scope = IReadScope.FACTORY.createPrivateScope();
        } else if (visibility == CustomVisibility.PUBLIC_LITERAL) {
            scope = IReadScope.FACTORY.createPublicScope();
        } else if (visibility == CustomVisibility.PROJECT_LITERAL) {
            // For PROJECT visibility the context is stored as given, which may be null.
            IContributorDeferringScope def = IReadScope.FACTORY.createContributorDeferringScope();
            def.setScope(optionalContext);
            scope = def;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException("Unknown visibility: "
                    + visibility));
        }
        return scope;
    }


    @Override
    public void deleteWorkspace(final IWorkspaceHandle workspaceHandle,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {

        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        // The deletion is wrapped in a block that runs only if the advisable operation lets it
        // execute. It does not run at the point where it is built.
        RepositoryRunnable block = new RepositoryRunnable() {

            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                return runInTransaction(false, new IScmRunnable() {
                    public Object run(
                            IScmService internal,
                            IRepositoryProgressMonitorHandle monitorHandle)
                            throws TeamRepositoryException {
                        internal.deleteWorkspace(workspaceHandle,
                                syncTimes,
                                monitorHandle);
                        return null;
                    }
                }, repoMonitor);
            }

        };

        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IRepositoryItemService itemService = getRepositoryItemServiceForScm();

        IContributorHandle authenticatedContributor = getAuthenticatedContributor();

        IWorkspace targetWorkspace = (IWorkspace) itemService.fetchItem(workspaceHandle,
                IRepositoryItemService.COMPLETE);

        // Stream data is built only for streams. A personal workspace sends null opData to the
        // operation.
        ModifyStreamOperationData opData = null;
        if (targetWorkspace.isStream()) {
            // The second argument is passed as 2.
            opData = new ModifyStreamOperationData(targetWorkspace, 2);
        }

        RunnableAdvisableOperation operation = new ServerAdvisableOperation(this,
                processService,
                itemService,
                (IScmQueryService) getService(IScmQueryService.class),
                authenticatedContributor,
                "com.ibm.team.scm.server.modifyStream",
                opData,
                targetWorkspace);
        operation.setAction(new String[] { "modify/stream/delete" });
        operation.setBlock(block);
        // The ownership override is built from the workspace and the caller, and it can affect how
        // the stream/delete permission is decided.
        operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this,
                targetWorkspace,
                getAuthenticatedContributor()));
        // Permission checks, advisors and then the block all run from here. If the operation is
        // vetoed, the workspace is not deleted.
        operation.processExec(false, null);
    }

    @Override
    public IBaselineSet backupAndDeleteStream(final IWorkspaceHandle streamHandle,
            final IWorkspaceHandle peerWorkspaceHandle, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

        if (streamHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (peerWorkspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // A stream cannot be its own backup target, so the peer must be a different item.
        if (peerWorkspaceHandle.sameItemId(streamHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        IRepositoryItemService itemService = getRepositoryItemServiceForScm();
        IWorkspace stream = (IWorkspace) itemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);

        IWorkspace targetWorkspace = (IWorkspace) itemService.fetchItem(peerWorkspaceHandle, IRepositoryItemService.COMPLETE);

        // A target process area is resolved only when the peer is a stream. Its owner is cast to a
        // process-area handle, so stream owners are assumed to be process areas. For a personal
        // workspace targetArea stays null.
        IProcessArea targetArea = null;
        if (targetWorkspace.isStream()) {
            IProcessAreaHandle pah = (IProcessAreaHandle) targetWorkspace.getOwner();
            targetArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(pah, IRepositoryItemService.COMPLETE);
        }
       
        // The caller needs delete rights on the stream and snapshot rights on the target.
        assertAllPermissions(stream, targetArea, "com.ibm.team.scm.server.modifyStream",
                new String[] { "modify/stream/delete" },
                new String[] { "modify/stream/snapshots" }, null, null);

        // Unlike the other operations, this call passes defaultValidator, and it returns the
        // baseline set from the internal service without wrapping it.
        return (IBaselineSet) runInTransaction(false, new IScmRunnable<Object>() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                return internal.backupAndDeleteStream(streamHandle, peerWorkspaceHandle,
                        syncTimes, monitorHandle);
            }
        }, defaultValidator, repoMonitor);
    }

    @Override
    public IWorkspaceHandle createWorkspaceWithoutFlows(final IContributorHandle scopeHandle,
            final String workspaceName, final String description, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        if (scopeHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((workspaceName == null) || workspaceName.equals("")) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);
        // The license is checked after the arguments are validated, so bad input fails with
        // IllegalArgumentException before a licensing error is raised.
        assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");

        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                IWorkspaceHandle result = internal.createWorkspaceWithoutFlows(scopeHandle,
                        workspaceName, description, syncTimes, monitorHandle);
                // The handle is returned without an after-save wrapper.
                return result;
            }
        }, monitor);

        return (IWorkspaceHandle) finalResult;

    }

    @Override
    public WorkspaceRefreshResult createWorkspace(final IContributorHandle scopeHandle,
            final String workspaceName, final String description,
            final IWorkspaceHandle defaultFlow, final RemoteRepoDescriptor remoteDescriptorForDefaultFlow, 
            final IWorkspaceHandle sourceChangeHistory, final RemoteRepoDescriptor remoteDescriptorForSeed, 
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        if (scopeHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((workspaceName == null) || workspaceName.equals("")) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);
        assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
        
        LiveDataCollection supplements = null;
        // Replication is negotiated only when a seed descriptor is given and checkDescriptor
        // accepts it. checkDescriptor either returns true or throws.
        if (remoteDescriptorForSeed != null && checkDescriptor(remoteDescriptorForSeed)) {
            NewWorkspaceOperationDescriptor op = ScmDtoFactory.eINSTANCE.createNewWorkspaceOperationDescriptor();

            op.setWorkspace(sourceChangeHistory);
            
            // This happens outside the transaction, before any save. The supplements that result
            // are handed to runInTransaction.
            supplements = ReplicationUtil.negotiateReplication(remoteDescriptorForSeed, op, this, monitor);
        }

        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                WorkspaceRefreshResult result = internal
                        .createWorkspace(scopeHandle, workspaceName,
                                description, defaultFlow, remoteDescriptorForDefaultFlow,
                                sourceChangeHistory, remoteDescriptorForSeed,
                                syncTimes, monitorHandle);
                
                // The wrapper lets the result be adjusted after the transaction saves.
                return new WorkspaceRefreshAfterSave(result);
            }
        }, supplements, defaultValidator,
                monitor);

        return (WorkspaceRefreshResult) finalResult;

    }

    @Override
    public WorkspaceRefreshResult createWorkspaceFromBaselineSet(
            final IContributorHandle scopeHandle, final String workspaceName,
            final String description, final IBaselineSetHandle sourceBaselineSet,
            IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {

        if (scopeHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((workspaceName == null) || workspaceName.equals("")) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (sourceBaselineSet == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // There is no checkSyncTimes call here, because this method takes no sync times.
        assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
        
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                WorkspaceRefreshResult result = internal.createWorkspaceFromBaselineSet(
                        scopeHandle,
                        workspaceName,
                        description,
                        sourceBaselineSet,
                        monitorHandle);
                
                return new WorkspaceRefreshAfterSave(result);
            }
        }, repoMonitor);

        return (WorkspaceRefreshResult) finalResult;
    }
    
    // Requires both a repository root and a URI. The descriptor must name a repository other than
    // this server's own root, because seeding from itself is rejected.
    private boolean checkDescriptor(RemoteRepoDescriptor remoteDescriptorForSeed) throws TeamRepositoryException {
        if (remoteDescriptorForSeed.getRepoRoot() == null || remoteDescriptorForSeed.getRepoURI() == null) { 
            throw new TeamRepositoryException(new IllegalArgumentException()); 
        } 
        IRepositoryItemService repoItemService = getRepositoryItemServiceForScm(); 
        if (repoItemService.getRepositoryRoot().getItemId().equals(remoteDescriptorForSeed.getRepoRoot())) { 
            throw new TeamRepositoryException(new IllegalArgumentException()); 
        } 
        return true; 
    }
}
