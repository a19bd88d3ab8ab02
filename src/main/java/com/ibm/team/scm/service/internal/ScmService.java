/*
 * Server-side entry point for source control requests. Each public method checks its arguments,
 * optimistic sync times, licenses, ownership and process permissions, then hands the real work to
 * an inner IScmService, IScmFsService or validation service through runInTransaction. The boolean
 * passed to runInTransaction picks a read transaction (true) or a write transaction (false).
 * Remote operations first negotiate replication with the remote repository and pass the returned
 * LiveDataCollection into the transaction. Stream changes run process advisors through a
 * ServerAdvisableOperation whose block holds the write transaction. A few operations
 * (createChangeSet, batchCommit, closeChangeSets, updateLocks, setPermissions) do their work here
 * against a ScmTransactionContext instead of delegating.
 */
package com.ibm.team.scm.service.internal;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.linking.CALMBackLinkUpdater;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.AcceptQueueFlags;
import com.ibm.team.scm.common.BaselineSetFlags;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.CloneSnapshotOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.NewWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.PrivateScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.UpdateComponentsOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.VersionablePermissionDeniedExceptionData;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.internal.process.StreamComponentChanges;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.ApplyItemLocksOperation;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.process.ChangeSetOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.process.ComponentPermissionsOverride;
import com.ibm.team.scm.service.internal.process.IComponentModificationData;
import com.ibm.team.scm.service.internal.process.OwnershipProcessOverride;
import com.ibm.team.scm.service.internal.process.ScmProcessConstants;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.StreamFlowChange;
import com.ibm.team.scm.service.internal.process.StreamPropertyChange;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;
import com.ibm.team.scm.service.internal.utils.UpdateReportUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.net.URI;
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

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The warnings are suppressed because much of the class uses raw Set, Map, Iterator and
 * IScmRunnable types. Most methods follow one of two shapes: check, then run one delegating
 * transaction; or check permissions and run advisors in a first transaction, then apply the change
 * in a second one. Because the checks run before the transaction that changes data, a permission
 * or advisor failure leaves nothing to undo.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {
    // Prefix for trace keys. traceServiceResult appends a method name to it, so "getConfiguration"
    // is traced under "com.ibm.team.scm.common.IScmService.getConfiguration".
    public static final String TRACE_PREFIX = "com.ibm.team.scm.common.IScmService.";
    // Full trace key used only by getConsolidatedChanges, which calls ScmTracingMonitor directly
    // with 10 as the last argument instead of going through traceServiceResult.
    public static final String TRACE_GET_CONSOLIDATED_CHANGES = TRACE_PREFIX
            + "getConsolidatedChanges";
    // Full trace key used only by calculateParentPaths, which traces its result with 4 as the last
    // argument.
    public static final String TRACE_CALCULATE_PATHS = TRACE_PREFIX + "calculateParentPaths";
    // Zero-length array that compareBaselineSets passes in place of a null excludedComponents
    // argument. It has no elements to change, so one shared instance serves every call.
    private static final IComponentHandle[] EMPTY_COMPONENT_ARRAY = new IComponentHandle[0];
    // Key of the server configuration property that getLineDelimiterHandling reads through
    // getStringConfigProperty. Its value becomes the server-wide line delimiter setting that
    // components may override.
    public static final String SERVER_DEFAULT_LINE_DELIMITER_HANDLING = "server.default.line.delimiter.handling";

    // Traces a service result under TRACE_PREFIX plus the method name. The last argument is always
    // 8 here, while the two callers that trace with their own keys pass 10 and 4.
    private void traceServiceResult(String methodName, Object result) {
        ScmTracingMonitor.traceServiceResult(TRACE_PREFIX + methodName, result, 8);
    }

    // Creates a component in two separate transactions. The first checks permissions and runs the
    // component advisors; the second has the inner service create the component. A denial or
    // advisor failure in the first transaction therefore stops the call before anything is
    // created.
    @Override
    public IComponent createComponent(final String componentName, 
            final IAuditableHandle ownerHandle, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // A null or empty name is rejected. Here, and in every method below, a bad argument is
        // reported as an IllegalArgumentException wrapped in a TeamRepositoryException.
        if ((componentName == null) || componentName.equals("")) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (ownerHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Only process areas and contributors may own a component. Any other auditable handle, for
        // example a workspace handle, is rejected before any transaction starts.
        if (!(ownerHandle instanceof IProcessAreaHandle)
                && !(ownerHandle instanceof IContributorHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        // Check permissions and run the component advisors before creating
        runInTransaction(false, new IScmTransactionContextRunnable() {

            // Body of the check-only transaction. It returns no value; its only job is to throw if
            // the caller may not create the component.
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

                // Fetches the latest owner inside the transaction. The permission check needs the
                // item itself and not just the handle the client sent.
                IAuditable scope = rtc.fetchLatest(ownerHandle);

                // Pre-tests
                assertAllPermissions(scope,
                        null,
                        "com.ibm.team.scm.server.modifyComponent",
                        new String[] { ProcessUtils.CREATE_COMPONENT },
                        new String[0],
                        null,
                        new ComponentPermissionsOverride(scope, null, rtc));

                // Only process area owners run the component advisors. A component created under a
                // contributor needs only the permission check above.
                if (ownerHandle instanceof IProcessAreaHandle) {
                    // The owning process area is fetched in full because the advisor call needs
                    // the area item itself.
                    IProcessArea newOwner = (IProcessArea) getRepositoryItemServiceForScm()
                            .fetchItem(ownerHandle, ScmService.COMPLETE);

                    // Describes a CREATE to the advisors: the new owner and name are the
                    // arguments, there is no previous owner or name, and there is no component yet
                    // because it is only created by the second transaction.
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

                    // Runs the advisors registered for the component operation against the new
                    // owning process area. Any advisor that throws aborts this transaction, and
                    // the creating transaction below is never reached.
                    ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.component",
                            null,
                            newOwner,
                            null,
                            data,
                            null,
                            rtc);
                }

                // Nothing is created here. Reaching this return means every check passed, so the
                // second transaction may go ahead.
                return null;
            }

        }, monitor);

        // Second transaction: the inner service creates the component using the same arguments the
        // checks were run against.
        Object response = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                IComponent result = internal.createComponent(componentName, 
                        ownerHandle, syncTimes, monitorHandle);
                // The inner result is wrapped in ItemCurrentAfterSave and handed back through
                // runInTransaction, and the caller casts what comes out to IComponent.
                return new ItemCurrentAfterSave(result);
            }
        }, monitor);

        return (IComponent) response;
    }

    // Renames a component, following the same two-transaction shape as createComponent. Checks and
    // advisors run first, then the rename. Unlike creation, the permission scope is the
    // component's current owner, looked up through its owner record.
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

                // Scope for the permission check is the component's current owner, resolved by
                // ComponentUtils inside the transaction.
                IAuditable scope = ComponentUtils.getComponentOwner(componentHandle,
                        rtc);

                final IComponent component = (IComponent) rtc.fetchLatest(componentHandle);

                // Describes a RENAME to advisors. Only the new name changes and there is no new
                // owner. The previous owner is not cached: every call to getPreviousOwner looks up
                // the owner record again with findOwner and fetchLatest.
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

                    // Resolves the owner through the component's owner record, so advisors see the
                    // owner as it is stored in this transaction.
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

                // Advisors only run when the current owner is a process area. Renaming a
                // contributor-owned component needs only the permission check above.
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

        // Second transaction performs the rename through the inner service once every check has
        // passed.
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

    // Changes only the owner. DEFAULT_VISIBILITY tells setComponentOwnerAndVisibility to work out
    // a read scope from the type of the new owner. Sync times are not checked here; they are
    // checked further down, inside internalSetComponentOwnerAndVisibility.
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

        return setComponentOwnerAndVisibility(componentHandle,
                newOwnerHandle,
                DEFAULT_VISIBILITY,
                syncTimes,
                monitor);

    }
    // Changes only the read scope, keeping the owner through NOOP_OWNER. The visibility is turned
    // into an IReadScope before the transaction starts.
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
        
        // A context is optional, but when one is given it must be a project area handle.
        if(optionalContext != null && !(optionalContext instanceof IProjectAreaHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        
        // A context is only meaningful for PROJECT visibility; passing one with PRIVATE or PUBLIC
        // is rejected.
        if (optionalContext != null && !visibility.equals(CustomVisibility.PROJECT_LITERAL)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);
        
        final IReadScope scope = convertVisibilityToReadScope(visibility, optionalContext);
        
        // Runs this class's own setComponentOwnerAndVisibility inside a write transaction.
        // NOOP_OWNER keeps the current owner, so only the scope changes.
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                return setComponentOwnerAndVisibility(componentHandle,
                        NOOP_OWNER,
                        scope,
                        syncTimes,
                        monitorHandle);
            }
        }, monitor);

        return (IComponent) finalResult;

    }

    // Maps a CustomVisibility literal to a new read scope object. PRIVATE and PUBLIC become the
    // plain private and public scopes. PROJECT becomes a contributor deferring scope that holds
    // optionalContext exactly as given, which may be null here. Any other value, including null,
    // is rejected.
    private IReadScope convertVisibilityToReadScope(final CustomVisibility visibility,
            final IAuditableHandle optionalContext) throws TeamRepositoryException {
        IReadScope scope = null;
        // The literals are compared by identity. A null visibility matches none of the branches
        // and ends in the "Unknown visibility: null" exception.
        if (visibility == CustomVisibility.PRIVATE_LITERAL) {
            scope = IReadScope.FACTORY.createPrivateScope();
        } else if (visibility == CustomVisibility.PUBLIC_LITERAL) {
            scope = IReadScope.FACTORY.createPublicScope();
        } else if (visibility == CustomVisibility.PROJECT_LITERAL) {
            IContributorDeferringScope def = IReadScope.FACTORY.createContributorDeferringScope();
            def.setScope(optionalContext);
            scope = def;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException("Unknown visibility: "
                    + visibility));
        }
        return scope;
    }


    // Deletes a workspace or stream under process control. The delete transaction is wrapped in a
    // RepositoryRunnable block, and a ServerAdvisableOperation runs that block only after the
    // modifyStream checks for DELETE_STREAM pass. Workspace ownership is enforced through the
    // process override.
    @Override
    public void deleteWorkspace(final IWorkspaceHandle workspaceHandle,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {

        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        // The block the process operation runs once its checks pass. The actual delete happens in
        // a write transaction inside it.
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

        IProcessServerService processService = getService(IProcessServerService.class);
        IRepositoryItemService itemService = getRepositoryItemServiceForScm();

        IContributorHandle authenticatedContributor = getAuthenticatedContributor();

        // Fetched outside any transaction, only to learn whether the target is a stream and to
        // give the operation its target item.
        IWorkspace targetWorkspace = (IWorkspace) itemService.fetchItem(workspaceHandle,
                IRepositoryItemService.COMPLETE);

        ModifyStreamOperationData opData = null;
        // Operation data is only built for streams, with kind code 2. For a plain workspace the
        // advisors get null data.
        if (targetWorkspace.isStream()) {
            opData = new ModifyStreamOperationData(targetWorkspace, 2);
        }

        RunnableAdvisableOperation operation = new ServerAdvisableOperation(this,
                processService,
                itemService,
                getService(IScmQueryService.class),
                authenticatedContributor,
                "com.ibm.team.scm.server.modifyStream",
                opData,
                targetWorkspace);
        operation.setAction(new String[] { ProcessUtils.DELETE_STREAM });
        operation.setBlock(block);
        // The ownership override is built for the authenticated contributor, tying the delete of a
        // workspace to who owns it.
        operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this,
                targetWorkspace,
                getAuthenticatedContributor()));
        // Runs the process checks and then the block. Whatever processExec returns is ignored
        // because the delete produces no result.
        operation.processExec(false, null);
    }

    // Backs up a stream into a peer workspace or stream and then deletes it. The caller needs
    // DELETE_STREAM on the stream; when the peer is a stream, they also need
    // MOD_BASELINESET_STREAM in the peer's owning process area.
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
        // The peer must be a different item. Backing a stream up into itself is rejected before
        // anything is fetched.
        if (peerWorkspaceHandle.sameItemId(streamHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        IRepositoryItemService itemService = getRepositoryItemServiceForScm();
        IWorkspace stream = (IWorkspace) itemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);

        IWorkspace targetWorkspace = (IWorkspace) itemService.fetchItem(peerWorkspaceHandle, IRepositoryItemService.COMPLETE);

        IProcessArea targetArea = null;
        // Only a stream peer has a process area owner to check. For a workspace peer, targetArea
        // stays null and only the source actions are checked.
        if (targetWorkspace.isStream()) {
            IProcessAreaHandle pah = (IProcessAreaHandle) targetWorkspace.getOwner();
            targetArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(pah, IRepositoryItemService.COMPLETE);
        }
       
        assertAllPermissions(stream, targetArea, "com.ibm.team.scm.server.modifyStream",
                new String[] { ProcessUtils.DELETE_STREAM },
                new String[] { ProcessUtils.MOD_BASELINESET_STREAM }, null, null);

        // Runs the backup and delete in a write transaction with defaultValidator, unlike most
        // delegating calls, which pass no validator.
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

    // Creates a contributor-scoped workspace with no flows. Beyond argument and sync time checks,
    // the only gate is the personal-workspace license.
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
        assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");

        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(
                    IScmService internal,
                    IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                IWorkspaceHandle result = internal.createWorkspaceWithoutFlows(scopeHandle,
                        workspaceName, description, syncTimes, monitorHandle);
                return result;
            }
        }, monitor);

        return (IWorkspaceHandle) finalResult;

    }

    // Creates a workspace, optionally seeded from a change history in another repository. When a
    // seed descriptor is given, replication is negotiated first and the returned supplements are
    // passed into the write transaction. The default flow's remote descriptor is only passed
    // through to the inner service.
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
        // checkDescriptor either throws or returns true. This condition therefore means "a seed
        // descriptor was given and it names a different repository that has a root and a URI".
        if (remoteDescriptorForSeed != null && checkDescriptor(remoteDescriptorForSeed)) {
            NewWorkspaceOperationDescriptor op = ScmDtoFactory.eINSTANCE.createNewWorkspaceOperationDescriptor();

            // The workspace whose history seeds the new workspace is what gets replicated from the
            // remote side.
            op.setWorkspace(sourceChangeHistory);
            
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
                
                // The refresh result is wrapped in WorkspaceRefreshAfterSave and handed back
                // through runInTransaction; the caller casts what comes out.
                return new WorkspaceRefreshAfterSave(result);
            }
        }, supplements, defaultValidator,
                monitor);

        return (WorkspaceRefreshResult) finalResult;

    }

    // Creates a workspace from a baseline set. Sync times are not checked because this call takes
    // none; the personal-workspace license is the only check besides the arguments.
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
    
    // Checks a remote descriptor before replication. It needs both a repository root id and a URI,
    // and the root must differ from this repository's own root, since a "remote" that is this
    // repository is rejected. It never returns false: it either throws or returns true.
    private boolean checkDescriptor(RemoteRepoDescriptor remoteDescriptorForSeed) throws TeamRepositoryException {
        if (remoteDescriptorForSeed.getRepoRoot() == null || remoteDescriptorForSeed.getRepoURI() == null) { 
            throw new TeamRepositoryException(new IllegalArgumentException()); 
        } 
        IRepositoryItemService repoItemService = getRepositoryItemServiceForScm(); 
        // Example: if the descriptor's root equals this server's repository root item id, the call
        // fails with IllegalArgumentException instead of trying to replicate from itself.
        if (repoItemService.getRepositoryRoot().getItemId().equals(remoteDescriptorForSeed.getRepoRoot())) { 
            throw new TeamRepositoryException(new IllegalArgumentException()); 
        } 
        return true; 
    }


	// Creates a stream under a process area. The stream's initial properties are collected as
	// operation data so advisors can inspect them, and CREATE_STREAM is required on the owning
	// area.
	@Override
	public WorkspaceRefreshResult createStream(
			final IProcessAreaHandle scopeHandle, final String streamName,
			final String description,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (scopeHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (streamName == null || streamName.equals(""))
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkSyncTimes(syncTimes);
		// There is no existing stream yet, so the operation data has a null stream and kind code
		// 5.
		ModifyStreamOperationData opData = new ModifyStreamOperationData(null,5);
		// Each property change records null as the old value because the stream is new.
		opData.addChange(new StreamPropertyChange(
				"com.team.ibm.scm.name",
				null, streamName));
		opData.addChange(new StreamPropertyChange(
				"com.team.ibm.scm.owner",
				null, scopeHandle));
		// The description is only reported to advisors when one is given; name and owner are
		// always reported.
		if (description != null)
			opData.addChange(new StreamPropertyChange(
					"com.team.ibm.scm.description",
					null, description));
		// Permission is checked against the scope handle, meaning the process area that will own
		// the new stream.
		assertAllPermissions(scopeHandle, null,
				"com.ibm.team.scm.server.modifyStream",
				new String[] { ProcessUtils.CREATE_STREAM }, new String[0], opData, null);
		return (WorkspaceRefreshResult) runInTransaction(false,
				new IScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						return internal.createStream(scopeHandle, streamName,
								description, syncTimes, monitorHandle);
					}
				}, monitor);
	}

	// Read-only delegate that returns summaries of every component in a workspace.
	@Override
	public IComponentStateSummary[] getWorkspaceComponentStateSummaries(
			final IWorkspaceHandle workspace,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		return (IComponentStateSummary[]) runInTransaction(true,
				new IScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						return internal.getWorkspaceComponentStateSummaries(
								workspace, monitorHandle);
					}
				}, monitor);
	}

	// Read-only delegate that returns the summary of one component in a workspace; both handles
	// are required.
	@Override
	public IComponentStateSummary getWorkspaceComponentStateSummary(
			final IWorkspaceHandle workspace,
			final IComponentHandle component,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspace == null || component == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		return (IComponentStateSummary) runInTransaction(true,
				new IScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						return internal.getWorkspaceComponentStateSummary(
								workspace, component, monitorHandle);
					}
				}, monitor);
	}

	// Copies a workspace or stream, which may live in a remote repository. The new owner must
	// match the kind of item copied: a stream needs a process area scope, and a workspace needs a
	// contributor scope. A create-stream permission check runs against that scope with an override
	// tied to the license check.
	@Override
	public WorkspaceRefreshResult copyWorkspace(final IAuditableHandle scopeHandle,
			final IWorkspaceHandle peerWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptor, final String workspaceName,
			final String description, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (scopeHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(peerWorkspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (workspaceName == null || workspaceName.equals(""))
			throw new TeamRepositoryException(new IllegalArgumentException());
		LiveDataCollection supplements = null;
		IWorkspace ws=null;
		IRepositoryItemService svc = getRepositoryItemServiceForScm();
		// For a remote source, replication is negotiated first and the source workspace is read
		// from the replicated supplements instead of from this repository.
		if( remoteDescriptor!=null){
			NewWorkspaceOperationDescriptor op = ScmDtoFactory.eINSTANCE.createNewWorkspaceOperationDescriptor();
			op.setWorkspace(peerWorkspaceHandle);
			supplements=ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
			ws = findWorkspaceInSupplements(peerWorkspaceHandle, supplements);
		} else ws = (IWorkspace)svc.fetchItem(peerWorkspaceHandle, IRepositoryItemService.COMPLETE);
		// Copied into a final local because the anonymous override below refers to it.
		final IWorkspace workspace=ws;
		checkSyncTimes(syncTimes);
		// Stream copies must go to a process area owner.
		if( workspace.isStream() && !(scopeHandle instanceof IProcessAreaHandle))			
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Workspace copies must go to a contributor owner. Mismatches are rejected before any
		// permission check.
		if( (!workspace.isStream()) && !(scopeHandle instanceof IContributorHandle))
			throw new TeamRepositoryException(new IllegalArgumentException());
		IAuditable scope = (IAuditable)svc.fetchItem(scopeHandle, IRepositoryItemService.COMPLETE);
		assertAllPermissions(
				scope,
				null,
				"com.ibm.team.scm.server.modifyStream",
				new String[] { ProcessUtils.CREATE_STREAM },
				new String[0],
				null,
				new ProcessOverride() {
			
					// The override reports that it should run only when the copied item is a
					// workspace, not a stream.
					@Override
					public boolean shouldRun() {
						return !workspace.isStream();
					}
					
					// The override's validation asserts the personal-workspace license and returns
					// no report.
					@Override
					public IOperationReport validate() throws TeamRepositoryException {
						assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
						return null;
					}
					});
		// Runs the copy in a write transaction, passing the replicated supplements (null for a
		// local source) and defaultValidator.
		return (WorkspaceRefreshResult) runInTransaction(false,
				new IScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						return internal.copyWorkspace(scopeHandle, peerWorkspaceHandle, remoteDescriptor, workspaceName,
								description, syncTimes, monitorHandle);
					}
				}, supplements, defaultValidator, monitor);
	}

	// Looks up a workspace in replicated supplements. It fails with IllegalArgumentException when
	// the remote side did not supply that workspace.
	private IWorkspace findWorkspaceInSupplements(
			IWorkspaceHandle peerWorkspaceHandle,
			LiveDataCollection supplements) throws TeamRepositoryException {
		LiveWorkspaceData data = supplements.findWorkspaceData(peerWorkspaceHandle);
		if(data==null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		return data.getWorkspace();
	}

	
	// Moves folders, with their history, from one component to another in a workspace (not a
	// stream). foldersToMove and newParents are paired by index, so folder i goes under parent i.
	@Override
	public WorkspaceUpdateReportResult moveFoldersWithHistory(
			final IWorkspaceHandle workspaceHandle,
			final IComponentHandle sourceComponent,
			final IComponentHandle targetComponent,
			final IFolderHandle[] foldersToMove, final IFolderHandle[] newParents,
			final String sourceChangeSetComment,
			final String targetChangeSetComment,
			WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (workspaceHandle == null)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Workspace in move must not be null"));
		if (sourceComponent == null)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Source component in move must not be null"));
		if (targetComponent == null)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Target component in move must not be null"));
		if (foldersToMove == null || foldersToMove.length == 0)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Source component in move must not be null or empty"));
		// newParents must be exactly as long as foldersToMove. For example, two folders with three
		// parents are rejected.
		if (newParents == null || newParents.length != foldersToMove.length)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Source component in move must not be null or empty"));
		checkSyncTimes(syncTimes);
		// Streams are refused; only the workspace owner or an admin may move folders.
		assertNotStream(workspaceHandle, Messages.getString("ScmService.6")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		
		Object finalResult = runInTransaction(false, new ScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				// The inner call receives null rather than the caller's currentState, and its
				// report goes through getUpdateReportAfterSave as a non-preflight result.
				WorkspaceUpdateReportResult result = internal.moveFoldersWithHistory(workspaceHandle,
						sourceComponent, targetComponent, foldersToMove,
						newParents, sourceChangeSetComment, targetChangeSetComment, 
						null, syncTimes, monitorHandle);
				return getUpdateReportAfterSave(result, workspaceHandle, false);
			}
		}, monitor);
		return (WorkspaceUpdateReportResult) finalResult;
	}

	// Creates a change set directly in this class instead of delegating the whole call. In one
	// write transaction it locks the component, checks read access, prepares the refresh,
	// validates sync times, runs CreateChangeSetOperation and attaches a refreshed workspace state
	// to the result.
	public WorkspaceItemResult createChangeSet(
			final IWorkspaceHandle workspaceHandle,
			final IComponentHandle componentHandle, final String comment,
			final boolean setCurrent, final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// The transaction kind check comes first, before the argument checks. A null comment is
		// rejected, but an empty one is allowed.
		checkValidTransaction(5);
		if(workspaceHandle==null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(componentHandle==null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (comment == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.7")); //$NON-NLS-1$
		assertAllPermissions(workspaceHandle,"");
		final List<IChangeSet> toValidate = new ArrayList<IChangeSet>();
        return (WorkspaceItemResult)runInTransaction(false, new ScmTransactionRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            	// Only one component is involved, so every lock, access check and refresh below
            	// works on this one-element list.
            	List<IComponentHandle> components = Collections.singletonList(componentHandle);
            	// Locks the component within the workspace before any state is read in this
            	// transaction. The other lock categories are left empty or null.
            	rtc.lock(null,Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST,null,null);
            	// Read access is checked on both the workspace and the component by this class's
            	// checkReadAccess.
            	checkReadAccess(rtc,workspaceHandle,componentHandle);
            	WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState,components, false, rtc);
            	// Sync times are checked inside the transaction, after locking. This
            	// validateSyncTimes opens its own read transaction through the file service, and
            	// returns at once when syncTimes is null or empty.
            	validateSyncTimes(syncTimes);
				// Creates the change set and, when setCurrent is true, makes it current; the
				// operation kind is recorded as CREATE_CHANGE_SET.
				CreateChangeSetOperation operation = new CreateChangeSetOperation(workspaceHandle, componentHandle, comment, setCurrent, HistoricEntry.OperationKind.CREATE_CHANGE_SET, rtc);
				WorkspaceItemResult result = (WorkspaceItemResult) operation.run(monitor);
				// Attaches the refreshed state of the single component so the client can update
				// without another round trip.
				result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
				toValidate.add((IChangeSet) result.getItem());
				return new ItemCurrentResultAfterSave(result);
			}
        }, monitor);
	}
	// Returns the predecessor of a versionable state. The provider must be a valid
	// HistoryProvider, and the handle must carry a state id, not just an item id.
	@Override
	public IVersionableHandle historyGetPredecessorState(final ServiceHistoryProvider provider,
			final IVersionableHandle state,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if(provider==null || !checkValidity(provider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(state==null || !state.hasStateId())
			throw new TeamRepositoryException(new IllegalArgumentException());
		return runInTransaction(true, new IScmRunnable<IVersionableHandle>() {
			@Override
			public IVersionableHandle run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
				return internal.historyGetPredecessorState(provider, state, monitor);
			}
		}, monitor);
	}
	// Returns recent entries of a change history after checking the provider (including the read
	// license) and the sync times.
	@Override
	public ChangeHistoryEntry[] recentEntries(
			final ServiceHistoryProvider historyProvider,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if(historyProvider==null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.recentEntries(historyProvider, syncTimes, monitor);
			}
		}, monitor);
		return (ChangeHistoryEntry[]) finalResult;
	}
	
	// Lists the children of several folders within a configuration through the file service. The
	// array and each folder must be non-null; no monitor is passed on.
	@Override
	public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(
			final ConfigurationHandle configHandle, final IFolderHandle[] folders,
			final ISynchronizationTimes[] syncTimes)
					throws TeamRepositoryException {
		if (configHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (folders == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (IFolderHandle folder : folders) {
			if (folder == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		return (FolderEntryReport[]) runInTransaction(true, new IScmFsRunnable() {
			@Override
			public Object run(IScmFsService internal) throws TeamRepositoryException {
				return internal.retrieveChildrenOfItemsFromConfig(configHandle, folders,
						syncTimes);
			}
		}, null);
	}
	
	// Lists the children of several folders in a configuration, going through a provider that must
	// pass checkValidity, which also asserts the read license.
	@Override
	public FolderEntryReport[] configurationChildEntriesMultiple(final ServiceConfigurationProvider configProvider,
			final IFolderHandle[] folderHandles, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(configProvider==null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (folderHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (IFolderHandle folder : folderHandles) {
			if (folder == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		return (FolderEntryReport[]) runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
      		  throws TeamRepositoryException {
				return internal.configurationChildEntriesMultiple(configProvider,
						folderHandles, syncTimes, monitor);
			}
		}, monitor);
	}
	
	
	// Lists the children of a configuration's root folder after checking the provider and the sync
	// times.
	@Override
	public FolderEntryReport configurationChildEntriesForRoot(final ServiceConfigurationProvider configProvider,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
		if(configProvider==null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		return (FolderEntryReport) runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationChildEntriesForRoot(configProvider, syncTimes, monitor);
			}
		}, monitor);
	}

	// Checks one commit instruction: each of its seven lists must be non-null and hold no null
	// entries. Empty lists pass. batchCommit and createChangeSetForStream call it before any
	// transaction starts.
	private void checkInstruction(CommitParameter parm) throws TeamRepositoryException {

		{
			// Each list is checked in its own block so the loop variables can reuse the name item
			// without clashing.
			List<IVersionable> itemsToSave = parm.getItemsToSave();
			if (itemsToSave == null)
				throw new TeamRepositoryException(new IllegalArgumentException());

			for (Iterator<IVersionable> it = itemsToSave.iterator(); it.hasNext();) {
				IVersionable item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IVersionableHandle> itemsToDelete = parm.getItemsToDelete();
			if (itemsToDelete == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IVersionableHandle> it = itemsToDelete.iterator(); it.hasNext();) {
				IVersionableHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IVersionableHandle> itemsToRevert = parm.getItemsToRevert();
			if (itemsToRevert == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IVersionableHandle> it = itemsToRevert.iterator(); it.hasNext();) {
				IVersionableHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IFolderHandle> foldersToDeleteSubtree = parm.getFoldersToDeleteSubtree();
			if (foldersToDeleteSubtree == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IFolderHandle> it = foldersToDeleteSubtree.iterator(); it.hasNext();) {
				IFolderHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IVersionableHandle> itemsToUndo = parm.getItemsToUndo();
			if (itemsToUndo == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IVersionableHandle> it = itemsToUndo.iterator(); it.hasNext();) {
				IVersionableHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<IVersionableHandle> itemsToMarkAsMerged = parm.getItemsToMarkAsMerged();
			if (itemsToMarkAsMerged == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<IVersionableHandle> it = itemsToMarkAsMerged.iterator(); it.hasNext();) {
				IVersionableHandle item = it.next();
				if (item == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		{
			List<PredecessorInfo> predecessorInfos = parm.getPredecessorInfos();
			if (predecessorInfos == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			for (Iterator<PredecessorInfo> it = predecessorInfos.iterator(); it.hasNext();) {
				PredecessorInfo info = it.next();
				if (info == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}

	}

	// Commits a batch of instructions, each aimed at one change set, in a single write
	// transaction. It locks the components the change sets touch, checks read and write access for
	// all of them before changing anything, runs one CommitOperation per component and merges the
	// per-component reports. A custom validator decides afterwards how much history to validate.
	public WorkspaceUpdateReportResult batchCommit(final IWorkspaceHandle workspaceHandle, final ICommitParameter[] instructions,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		checkValidTransaction(5);
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		assertNotStream(workspaceHandle, Messages.getString("ScmService.8")); //$NON-NLS-1$
		if (instructions == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// An empty instruction array is rejected outright, as is any instruction without a change
		// set.
		if (instructions.length == 0)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (int i = 0; i < instructions.length; i++) {
			// Instructions are cast to the CommitParameter implementation; any other
			// ICommitParameter type fails with ClassCastException here.
			CommitParameter parm = (CommitParameter) instructions[i];
			if (parm.getChangeSet() == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			checkInstruction(parm);
		}
		WorkspaceUpdateReportResult result;
		checkSyncTimes(syncTimes);
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		// Collects the validateAllHistory flag of each CommitOperation. The validator below only
		// asks whether TRUE was ever added, so two entries are the most it can hold.
		final Set<Boolean> runValidation = new HashSet<Boolean>(2);
		result = (WorkspaceUpdateReportResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {
			@SuppressWarnings("synthetic-access")
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				// Gathers the change set of each instruction, in instruction order, to decide
				// which components to lock.
				int len = instructions.length;

				// Lock all components in which instructions reside.
				IChangeSetHandle[] changeSets = new IChangeSetHandle[len];
				int k = 0;
				for (ICommitParameter instruction : instructions) {
					CommitParameter parm = (CommitParameter) instruction;
					changeSets[k++] = parm.getChangeSet();
				}
				// Locks the components of the given change sets in the workspace and returns them.
				// This list drives the access checks, the refresh and the write access loop below.
				List<IComponentHandle> lockedComponents = ScmServiceInternal.lockComponentsForChangesetsBaselines(rtc,
						workspaceHandle, null, true, changeSets);

				checkReadAccess(rtc, workspaceHandle, lockedComponents.toArray(new IComponentHandle[lockedComponents.size()]));
				final WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState, lockedComponents, false, rtc);
				validateSyncTimes(syncTimes);
				// Lets a cancelled request stop before any change is written.
				rtc.checkCancelled(monitor);
				Workspace w = WorkspaceUtils.retrieve(workspaceHandle, rtc);
				// The workspace time before any commit is kept and later stored as stateBefore on
				// the merged report.
				long timeBefore = w.getTime();
				// Compute sufficient capacity for .75 load factor
				Map<UUID, IChangeSetHandle> csetsByIds = new HashMap<UUID, IChangeSetHandle>((int) (len / .75));
				Map<UUID, ICommitParameter> parametersByCsId = new HashMap<UUID, ICommitParameter>((int) (len / .75));
				// If two instructions name the same change set, the later one replaces the earlier
				// in both maps, so only one instruction per change set is committed.
				for (ICommitParameter p : instructions) {

					CommitParameter current = (CommitParameter) p;
					IChangeSetHandle cs = current.getChangeSet();
					csetsByIds.put(cs.getItemId(), cs);
					parametersByCsId.put(cs.getItemId(), p);
				}
				// Fetches the change sets and groups them by component item id; each group becomes
				// one CommitOperation below.
				Map<UUID, List<ChangeSet>> byComponent = ChangeSetUtils.organizeChangeSetHandles(csetsByIds.values().toArray(
						new IChangeSetHandle[len]), rtc);
				// for security write we want to do this all at once before the
				// main
				// operation itself
				List<VersionablePermissionDeniedException> pdes = new ArrayList<VersionablePermissionDeniedException>(1);
				// Builds, for each locked component, the set of versionables that will be saved,
				// deleted or subtree-deleted, and checks write access on them. Reverts, undos and
				// merge marks are not part of this check.
				for (IComponentHandle ch : lockedComponents) {
					List<ChangeSet> changeSetsForComponent = byComponent.get(ch.getItemId());
					// Keyed by item id, so an item touched by several change sets in one component
					// is checked only once.
					Map<UUID, IVersionableHandle> versionables = new HashMap<UUID, IVersionableHandle>();
					for (ChangeSet cs : changeSetsForComponent) {
						ICommitParameter icp = parametersByCsId.get(cs.getItemId());
						CommitParameter cp = (CommitParameter) icp;
						for (Iterator iter = cp.getItemsToSave().iterator(); iter.hasNext();) {
							IVersionable v = (IVersionable) iter.next();
							versionables.put(v.getItemId(), (IVersionableHandle) v.getItemHandle());
						}
						for (Iterator iter = cp.getItemsToDelete().iterator(); iter.hasNext();) {
							IVersionableHandle v = (IVersionableHandle) iter.next();
							versionables.put(v.getItemId(), v);
						}
						for (Iterator iter = cp.getFoldersToDeleteSubtree().iterator(); iter.hasNext();) {
							IVersionableHandle v = (IVersionableHandle) iter.next();
							versionables.put(v.getItemId(), v);
						}
					}
					// A denial is collected instead of thrown, so every component is checked and
					// the client can learn about all of them at once.
					try {
						rtc.validateWriteAccess(ch, versionables.values().toArray(new IVersionableHandle[versionables.size()]));
					} catch (final VersionablePermissionDeniedException e) {
						pdes.add(e);
					}
				}
				// Exactly one denial: a readable description is attached and the original
				// exception is rethrown.
				if (pdes.size() == 1) {
					VersionablePermissionDeniedException e = pdes.get(0);
					UUID repoId = e.getRepoId();
					generateAml(rtc, w, parametersByCsId, byComponent, e, repoId);
					throw e;
				}
				// Several denials are merged into one exception that carries this repository's
				// root id and the contributor's name, then described and thrown the same way.
				if (!pdes.isEmpty()) {
					VersionablePermissionDeniedException e = VersionablePermissionDeniedException.exceptionFor(
							NLS.bind(Messages.getString("ScmService.3"), rtc.getLoggedInContributor().getName()), //$NON-NLS-1$
							getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), null, pdes, false);
					UUID repoId = e.getRepoId();
					generateAml(rtc, w, parametersByCsId, byComponent, e, repoId);
					throw e;

				}
				// One report per component; they are merged into a single report afterwards.
				List<UpdateReport> reports = new ArrayList<UpdateReport>(byComponent.size());
				for (List<ChangeSet> perComponent : byComponent.values()) {
					// Rebuilds this component's instructions in the order of its grouped change
					// sets; they are looked up by change set id.
					ICommitParameter[] subset = new ICommitParameter[perComponent.size()];
					int i = 0;
					for (i = 0; i < perComponent.size(); i++) {
						subset[i] = parametersByCsId.get(perComponent.get(i).getItemId());
					}
					CommitOperation op = new CommitOperation(workspaceHandle, subset, rtc);
					CommitOperation.Result commitResult = op.run(monitor);
					// Remembers whether this commit asked for full history validation; the
					// validator below reads this flag.
					runValidation.add(commitResult.validateAllHistory());
					reports.add(commitResult.getReport());
				}
				WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
				// Merges the per-component reports into one, stamps it with the pre-commit
				// workspace time and attaches a refresh of all locked components.
				UpdateReport mergeUpdates = UpdateReportUtil.mergeUpdates(reports);
				mergeUpdates.setStateBefore(timeBefore);
				result.setReport(mergeUpdates);
				result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, lockedComponents, true, rtc));
				return getUpdateReportAfterSave(result, workspaceHandle, false);

			}

			// Builds an XML description for a permission denial and stores it on the exception
			// data. For each denied component it adds a bold component link, a paragraph and a
			// bullet list. Items to save are listed only when they are in the denied set; items to
			// delete and folders to subtree-delete are listed by their id text without that
			// filter.
			@SuppressWarnings("synthetic-access")
			private void generateAml(ScmTransactionContext rtc, Workspace w, Map<UUID, ICommitParameter> parametersByCsId,
					Map<UUID, List<ChangeSet>> byComponent, final VersionablePermissionDeniedException e, UUID repoId) throws TeamRepositoryException {
				Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
				Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
				Text message = doc.createTextNode(e.getMessage());
				desc.appendChild(message);
				for (IComponentHandle ch : e.getComponents()) {
					String componentName = rtc.fetchLatest(ch).getName();
					Element compLink = AdvisorDetailConstants.makeComponentLink(doc, componentName, repoId, ch, componentName, w);
					Element boldCompLink = doc.createElement("b");
					boldCompLink.appendChild(compLink);
					Element probPara = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
					UnifiedProcessDescriptionUtil.xmlBind(doc, probPara, Messages.getString("ScmService.39"), //$NON-NLS-1$
							new Object[] { boldCompLink });
					// now enumerate the names of the affected versionables
					Element versionableList = AdvisorDetailConstants.makeList(doc, AdvisorDetailConstants.ListType.BULLETS);
					List<ChangeSet> changeSetsForComponent = byComponent.get(ch.getItemId());
					// Ids of the versionables the exception reports as denied for this component;
					// only items to save are filtered against it.
					Set<UUID> inaccessible = new HashSet<UUID>();
					for (IVersionableHandle vh : e.getVersionables(ch)) {
						inaccessible.add(vh.getItemId());
					}

					for (ChangeSet cs : changeSetsForComponent) {
						ICommitParameter icp = parametersByCsId.get(cs.getItemId());
						CommitParameter cp = (CommitParameter) icp;
						for (Iterator iter = cp.getItemsToSave().iterator(); iter.hasNext();) {
							IVersionable v = (IVersionable) iter.next();
							if (inaccessible.contains(v.getItemId()))
								VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc, repoId, w, ch,
										(IVersionableHandle) v.getItemHandle(), v.getName());
						}
						for (Iterator iter = cp.getItemsToDelete().iterator(); iter.hasNext();) {
							IVersionableHandle v = (IVersionableHandle) iter.next();
							VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc, repoId, w, ch, v, NLS.bind(Messages
									.getString("ScmService.40"), v.getItemId().getUuidValue())); //$NON-NLS-1$
						}
						for (Iterator iter = cp.getFoldersToDeleteSubtree().iterator(); iter.hasNext();) {
							IVersionableHandle v = (IVersionableHandle) iter.next();
							VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc, repoId, w, ch, v, NLS.bind(Messages
									.getString("ScmService.41"), v.getItemId().getUuidValue())); //$NON-NLS-1$
						}
					}
					desc.appendChild(versionableList);
				}

				((VersionablePermissionDeniedExceptionData) e.getData()).setAml(UnifiedProcessDescriptionUtil.serializeDoc(doc));
			}
		}, new ITransactionValidator() {
			// Chooses how the transaction is validated. If any commit asked for it, the full
			// defaultValidator runs. Otherwise only the modified change sets are validated, and
			// any non-empty message is logged and thrown as an IllegalStateException wrapped in a
			// TeamRepositoryException.
			public void validate(ScmTransactionContext rtc) throws TeamRepositoryException {
				if (runValidation.contains(Boolean.TRUE))
					defaultValidator.validate(rtc);
				else {
					IScmHistoryValidationService service = getService(IScmHistoryValidationService.class);
					// validateModifiedChangesets returns an empty string when nothing is wrong;
					// any other text describes the problem.
					String v = service.validateModifiedChangesets(monitor);
					if (v.length() != 0) {
						IllegalStateException ise = new IllegalStateException(v.toString());
						rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
						throw new TeamRepositoryException(ise);
					}
				}
			}
		}, monitor);
		return result;
	}

	// Moves single items between change sets in a workspace. The three arrays are parallel:
	// itemsToMove[i] goes from sourceChangeSets[i] to targetChangeSets[i]. Apart from the
	// workspace check, argument errors here are thrown as bare IllegalArgumentException, not
	// wrapped.
	public WorkspaceItemListResult relocateChanges(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle[] targetChangeSets,
			final IVersionableHandle[] itemsToMove, final IChangeSetHandle[] sourceChangeSets, final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (targetChangeSets == null)
			throw new IllegalArgumentException();
		if (itemsToMove == null)
			throw new IllegalArgumentException();
		if (sourceChangeSets == null)
			throw new IllegalArgumentException();
		if (targetChangeSets.length != sourceChangeSets.length)
			throw new IllegalArgumentException();
		int size = itemsToMove.length;
		// All three arrays must have the same length; for example, two items with three source
		// change sets are rejected.
		if (size != sourceChangeSets.length)
			throw new IllegalArgumentException();
		Set<UUID> itemIds = new HashSet<UUID>();
		for (int i = 0; i < size; i++) {
			IChangeSetHandle source = sourceChangeSets[i];
			IChangeSetHandle target = targetChangeSets[i];
			IVersionableHandle item = itemsToMove[i];
			if (item == null)
				throw new IllegalArgumentException();
			// Each item may appear only once. Moving the same item twice in one call is rejected.
			if (!itemIds.add(item.getItemId()))
				throw new IllegalArgumentException();
			if (source == null)
				throw new IllegalArgumentException();
			if (target == null)
				throw new IllegalArgumentException();
		}
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.9")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);

		return (WorkspaceItemListResult) runInTransaction(false, new ScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				WorkspaceItemListResult result = internal.relocateChanges(workspaceHandle, targetChangeSets, itemsToMove, sourceChangeSets, currentState,
						syncTimes, monitor);
				return new ItemListCurrentsResultAfterSave(result);
			}
		}, monitor);
	}
	
	// Closes change sets in a workspace directly in one write transaction. Components are locked,
	// with a clearer error when a change set's component is not in the workspace, and read access
	// is checked. Change sets are grouped by component and one CloseChangeSetsOperation runs per
	// group. The latest change sets are returned together with a refresh.
	public WorkspaceItemListResult closeChangeSets(IWorkspaceHandle workspaceHandle,
            IChangeSetHandle[] changeSetHandles, boolean checkActive, WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
		
		// The transaction kind check comes first. Every change set handle must be non-null, but
		// duplicates are not rejected here.
		checkValidTransaction(5);
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (changeSetHandles == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < changeSetHandles.length; ++i) {
			if (changeSetHandles[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
        assertNotStream(workspaceHandle, Messages.getString("ScmService.10")); //$NON-NLS-1$
		// Validate the workspace ownership
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		
		// Collects the results of the close operations
		final Set<Boolean> fullValidation = new HashSet<Boolean>();
		
		// Execute the operation
		return (WorkspaceItemListResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				
				List<IComponentHandle> components = null;
				try {
				    // Locks the components of the change sets, and the suspended set when needed.
				    // If a component is missing from the workspace, this throws
				    // ComponentNotInWorkspaceException.
				    components = ScmServiceInternal.lockComponentsForChangeSetsAndSuspendedSetIfNecessary(rtc, workspaceHandle, true, changeSetHandles); 
					} catch (ComponentNotInWorkspaceException e) {
				    // Make more specific error check to find out whether a changeset is complete
				    IChangeSet cs = ChangeSetUtils.validateChangeSetComponentsInWorkspace(workspaceHandle, changeSetHandles, rtc);
				    // When a change set's component is not in the workspace, the error names that
				    // change set through COMPLETED_CHANGE_SET instead of reporting a bare missing
				    // component.
				    if (cs != null) {
				        throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CloseChangeSetsOperation.0"), cs); //$NON-NLS-1$
				    }
				    throw e;
				}
				
		        // Only require read access to the components used in the workspace
                checkReadAccess(rtc, workspaceHandle, components.toArray(new IComponentHandle[components.size()]));
                
				// Prepares the refresh parameter for the locked components; true is passed here,
				// whereas createChangeSet passes false.
				WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState, components, true, rtc);
				
				// Validate the sync times for the workspace to ensure nothing is changing
				validateSyncTimes(syncTimes);
                
                // Groups the change sets by component id so each CloseChangeSetsOperation works on
                // one component.
                Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
                
                // Iterate over the change sets for each component
                for(Iterator iter = changeSetsMap.values().iterator(); iter.hasNext();) {
                    List<ChangeSet> csets = (List<ChangeSet>)iter.next();
                
    				// Execute the operation
    				CloseChangeSetsOperation op = new CloseChangeSetsOperation(workspaceHandle, csets, rtc, checkActive, true, HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
    				// Cancellation is checked before each component's close, so a cancel stops
    				// between components.
    				rtc.checkCancelled(monitor);
    				fullValidation.add(op.run(monitor));
                }
				
				// Build the result
                WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
                // The returned items are the latest versions of the change sets, in the order the
                // caller gave them.
                result.getItems().addAll(rtc.fetchLatest(Arrays.asList(changeSetHandles)));
                result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
				
				return new ItemListCurrentsResultAfterSave(result);
			}
		}, monitor);
	}
	
	// Throws unless the authenticated contributor passes the workspace ownership override built
	// with the three-argument constructor. Most workspace-changing calls in this class use it.
	protected void assertWorkspaceOwnershipOrAdmin(IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, workspaceHandle, 
			getAuthenticatedContributor());
		override.validateAndThrow();
	}

	// Same kind of check, but on an already fetched workspace and with the four-argument
	// constructor given false. deliverCombined uses it for a non-stream target.
	protected void assertWorkspaceOwnership(IWorkspace workspace) throws TeamRepositoryException {
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, workspace, 
				getAuthenticatedContributor(), false);
			override.validateAndThrow();
	}
	
	// Discards change sets from a workspace. When preflight is true, the ownership check is
	// skipped and the inner call runs in a read transaction, so the caller only sees the would-be
	// report.
	public WorkspaceUpdateReportResult discardChangeSets(IWorkspaceHandle workspaceHandle, final boolean preflight,
            IChangeSetHandle[] changeSetHandles, final WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (changeSetHandles == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.11")); //$NON-NLS-1$
		
		// Verify the user is owner or admin
		if( !preflight ){
			assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		}
		
		// Verify there are no duplicate changeset handles
		Set discardedChangeSetIds = new HashSet();
		for( int i = 0; i < changeSetHandles.length; i++ )
		{
			if( changeSetHandles[i] == null ){
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			else if( !discardedChangeSetIds.add(changeSetHandles[i].getItemId()) ){
				throw new TeamRepositoryException(Messages.getString("ScmService.12")); //$NON-NLS-1$
			}
		}
			
		// Final copies so the anonymous runnable can use the arguments.
		final IWorkspaceHandle h = workspaceHandle;
		final IChangeSetHandle[] discardedChangeSets = changeSetHandles;
		final ISynchronizationTimes[] times = syncTimes;
		
		boolean transType = preflight;
		
        return (WorkspaceUpdateReportResult)runInTransaction(
            transType, 
            new ScmRunnable() {
                public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                    WorkspaceUpdateReportResult result = internal.discardChangeSets(h, preflight, discardedChangeSets, currentState, times, monitorHandle);
                    return getUpdateReportAfterSave(result, h, preflight);
                }
            }, monitor);
	}
	
	// Changes a change set's comment. An active change set only needs to pass the ownership
	// override. A closed one goes through the modifyChangeset permission check, which includes the
	// comment action only when the caller is not the author.
	public IChangeSet setComment(IChangeSetHandle changeSets, String comments,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (comments == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		
		// Validate the ownership of the change sets. Admins are allowed.
		IChangeSet changeSet = (IChangeSet)getRepositoryItemServiceForScm().fetchItem(
				changeSets, IRepositoryItemService.COMPLETE);		
		ChangeSetOwnershipProcessOverride override = new ChangeSetOwnershipProcessOverride(
				this, Messages.getString("ScmService.13"), changeSet, getAuthenticatedContributor(),  //$NON-NLS-1$
				changeSet.getAuthor()); 
        // Active change sets skip the process permission check; the ownership override alone
        // decides.
        if (changeSet.isActive()) { 
            override.validateAndThrow(); 
        }
        else {
            String actionId[] = new String[0];
            // Example: an author editing the comment of their own closed change set passes an
            // empty action list, so only the operation data and override are checked; anyone else
            // also needs CHANGESET_COMMENT.
            if (!getAuthenticatedContributor().sameItemId(changeSet.getAuthor())) {
                actionId = new String[] { ProcessUtils.CHANGESET_COMMENT };
            }
            assertAllPermissions(changeSet, null, "com.ibm.team.scm.server.modifyChangeset", //$NON-NLS-1$
                actionId, new String[0], new SaveClosedChangeSetOperationData(changeSet, SaveClosedChangeSetOperationData.ChangeType.COMMENT), override); 
        }

		final IChangeSetHandle h = changeSets;
		final String c = comments;
		final ISynchronizationTimes[] times = syncTimes;
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                
                return new ItemCurrentAfterSave(internal.setComment(h, c, times, monitorHandle));
            }
        }, monitor);
        return (IChangeSet)finalResult;
       
	}
	
	
    // Renames a baseline set. If its owning workspace no longer exists, only the creator or a
    // JazzAdmins member may rename it. Otherwise modifySnapshot SAVE_ACTION is checked on the set.
    // When the owner is a stream, the rename also runs through a modifyStream process operation so
    // stream advisors see the new name.
    public IBaselineSet setBaselineSetName(IBaselineSetHandle baselineSetHandle, String name, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if( baselineSetHandle == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if( name == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        IBaselineSet baselineSet = (IBaselineSet)getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
        IWorkspaceHandle owner = baselineSet.getOwner();
        IWorkspace o = null;
        // A missing owner workspace is not an error here; it leaves o null, which selects the
        // snapshot rules below.
        try { 
            o= (IWorkspace)getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE); 
        } catch (ItemNotFoundException ex) { 
        } 
        if (o == null) { // snapshot    
            // Ensure user is administrator or creator of snapshot
            if (!getAuthenticatedContributor().sameItemId(baselineSet.getCreator())) {
                getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.35"));                 //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        else { // baseline set    
            WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this,
                    owner, getAuthenticatedContributor());
            assertAllPermissions(baselineSet, null, "com.ibm.team.scm.server.modifySnapshot", new String[] { ProcessUtils.SAVE_ACTION }, //$NON-NLS-1$
                new String[0], null, override);
        }
        
        // A stream owner needs the stream process operation; a workspace owner or a missing owner
        // uses the plain transaction in the else branch.
        if (o != null && o.isStream()) {
            final IWorkspace owningStream = o;
            final IWorkspace workspace = o;
            final IBaselineSetHandle h = baselineSetHandle;
            final String n = name;
            final ISynchronizationTimes[] times = syncTimes;
            
            // One-element array because the block's run must return null to the process operation,
            // yet the renamed set still has to reach this method.
            final IBaselineSet[] finalResult = new IBaselineSet[1];
            final RepositoryRunnable block = new RepositoryRunnable() {
                public Object run(IProgressMonitor pm) throws TeamRepositoryException {
                    finalResult[0] = (IBaselineSet) runInTransaction(false, new IScmRunnable() {
                        public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                            return new ItemCurrentAfterSave(internal.setBaselineSetName(h, n, times, monitorHandle));
                        }
                    }, monitor); 
                    return null;
                }
            };

			IProcessServerService processService = getService(IProcessServerService.class);
			
            IRepositoryItemService itemService = getRepositoryItemServiceForScm();
            IContributorHandle authenticatedContributor = getAuthenticatedContributor();
			// Kind code 8, with the new name recorded so advisors can check it.
			ModifyStreamOperationData opData = new ModifyStreamOperationData(owningStream, 8);
            opData.setAddedBaselineSetName(n);
			RunnableAdvisableOperation operation = 
				new ServerAdvisableOperation(this, processService, itemService, getService(IScmQueryService.class), 
											 authenticatedContributor, "com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
											 opData, workspace);
            operation.setAction(new String[] { ProcessUtils.MOD_BASELINESET_STREAM });
            operation.setBlock(block);
            operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, workspace, authenticatedContributor));
            operation.processExec(false, null);
            // If processExec returns without running the block, this element is still null and
            // null is returned.
            return finalResult[0];
        }
        else {
            final IBaselineSetHandle h = baselineSetHandle;
            final String n = name;
            final ISynchronizationTimes[] times = syncTimes;
            Object finalResult = runInTransaction(false, new IScmRunnable() {
                public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                    return new ItemCurrentAfterSave(internal.setBaselineSetName(h, n, times, monitorHandle));
                }
            }, monitor);
            return (IBaselineSet) finalResult;
        }  
    }
	
    // Sets a baseline set's comment. It follows the same owner rules as setBaselineSetName, but
    // has no stream process operation: the comment is always applied in one plain write
    // transaction. For a live owner, the permission scope is the owning workspace handle.
    public IBaselineSet setBaselineSetComment(
            IBaselineSetHandle baselineSet, String comment, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if( baselineSet == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if( comment == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        final IBaselineSet fetchedSet = (IBaselineSet)
            getRepositoryItemServiceForScm().fetchItem(baselineSet, IRepositoryItemService.COMPLETE);
        IWorkspaceHandle owner = fetchedSet.getOwner();
        IWorkspace o = null;
        try { 
            o= (IWorkspace)getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);		
        } catch (ItemNotFoundException ex) {
        } 
        // The owning workspace is gone: the creator may proceed, anyone else must hold JazzAdmins.
        if (o == null) { // snapshot	
            // Ensure user is administrator or creator of snapshot
        	if (!getAuthenticatedContributor().sameItemId(fetchedSet.getCreator())) {
        		getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.36"));                 //$NON-NLS-1$ //$NON-NLS-2$
        	}
        }
        else { // baseline set
			WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this,
					                        owner, getAuthenticatedContributor());
            assertAllPermissions(owner, null, "com.ibm.team.scm.server.modifySnapshot", new String[] { ProcessUtils.SAVE_ACTION}, //$NON-NLS-1$
                new String[0], null, override);    
        }
        
        final IBaselineSetHandle h = baselineSet;
		final ISynchronizationTimes[] times = syncTimes;
		final String c = comment;
        Object finalResult =  runInTransaction(false, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return new ItemCurrentAfterSave(internal.setBaselineSetComment(h, c, times,
                        monitorHandle));
            }
        }, monitor);
        return (IBaselineSet)finalResult;
    }
	
    // Adds or removes custom attributes on a baseline set. At least one of attrs and
    // attributesToRemove must be given. No permission check is made here; everything is left to
    // the inner service.
    public IBaselineSet setBaselineSetCustomAttributes(
            final IBaselineSetHandle baselineSet, 
            final IGenericAttributes attrs,
            final String[] attributesToRemove,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) 
    throws TeamRepositoryException {
        if( baselineSet == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if( attrs == null && attributesToRemove == null){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        
        return 
            (IBaselineSet) runInTransaction(false, new IScmRunnable() {
            public IBaselineSet run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) 
                throws TeamRepositoryException {
                return internal.setBaselineSetCustomAttributes(
                        baselineSet, attrs, attributesToRemove, syncTimes, monitorHandle);
            }
        }, monitor);
    }


    
	
    // Same contract as setBaselineSetCustomAttributes, applied to a single baseline.
    public IBaseline setBaselineCustomAttributes(
            final IBaselineHandle baseline,
            final IGenericAttributes attrs,
            final String[] attributesToRemove,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) 
    throws TeamRepositoryException {
        if( baseline == null ){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if( attrs == null && attributesToRemove == null){
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        
        return 
            (IBaseline) runInTransaction(false, new IScmRunnable() {
            public IBaseline run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) 
                throws TeamRepositoryException {
                return internal.setBaselineCustomAttributes(
                        baseline, attrs, attributesToRemove, syncTimes,
                        monitorHandle);
            }
        }, monitor);
    }

    
	// Renames a baseline. The permission check is modifyBaseline SAVE_ACTION on the baseline, with
	// an ownership override comparing the caller to the baseline's creator.
	public IBaseline setBaselineName(IBaselineHandle baseline, String name,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (baseline == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (name == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		checkSyncTimes(syncTimes);

        // Ensure the user is owner of the baseline
        IBaseline fetchedBaseline  = (IBaseline)getRepositoryItemServiceForScm().fetchItem(
                baseline, IRepositoryItemService.COMPLETE);
        OwnershipProcessOverride override = new OwnershipProcessOverride(this, Messages.getString("ScmService.14"), fetchedBaseline,  //$NON-NLS-1$
                getAuthenticatedContributor(), fetchedBaseline.getCreator()); 
        assertAllPermissions(fetchedBaseline, null, "com.ibm.team.scm.server.modifyBaseline", new String[] { ProcessUtils.SAVE_ACTION }, //$NON-NLS-1$
            new String[0], null, override); 

		
		final IBaselineHandle h = baseline;
		final String n = name;
		final ISynchronizationTimes[] times = syncTimes;
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return new ItemCurrentAfterSave(internal.setBaselineName(h, n, times,
                        monitorHandle));
            }
        }, monitor);
        return (IBaseline) finalResult;       
		
	}

	// Sets a baseline comment with the same creator override and modifyBaseline SAVE_ACTION check
	// as setBaselineName.
	public IBaseline setBaselineComment(IBaselineHandle baseline,
			String comment, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (baseline == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (comment == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		checkSyncTimes(syncTimes);
		IBaseline fetchedBaseline  = (IBaseline)getRepositoryItemServiceForScm().fetchItem(
				baseline, IRepositoryItemService.COMPLETE);
        OwnershipProcessOverride override = new OwnershipProcessOverride(this, Messages.getString("ScmService.15"), fetchedBaseline,  //$NON-NLS-1$
                getAuthenticatedContributor(), fetchedBaseline.getCreator()); 
        assertAllPermissions(fetchedBaseline, null, "com.ibm.team.scm.server.modifyBaseline", new String[] { ProcessUtils.SAVE_ACTION }, //$NON-NLS-1$
        new String[0], null, override); 
			
		final IBaselineHandle h = baseline;
		final String c = comment;
		final ISynchronizationTimes[] times = syncTimes;
        Object finalResult = runInTransaction(false, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return new ItemCurrentAfterSave(internal.setBaselineComment(h, c, times,
                        monitorHandle));
            }
        }, monitor);
		return (IBaseline) finalResult;
	}
	
	// Adds or removes custom attributes on a component; at least one of attrs and
	// attributesToRemove must be given. Permissions are left to the inner service.
	public IComponent setComponentCustomAttributes(
			final IComponentHandle component,
			final IGenericAttributes attrs,
			final String[] attributesToRemove,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (attrs == null && attributesToRemove == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		checkSyncTimes(syncTimes);
        
        return 
            (IComponent)runInTransaction(false, new IScmRunnable() {
            public IComponent run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) 
                throws TeamRepositoryException {
                return internal.setComponentCustomAttributes(
                        component, attrs, attributesToRemove, syncTimes,
                        monitorHandle);
            }
        }, monitor);
	}

	// Read-only delegate that reports which of the given change sets are in the workspace.
	// csHandles is passed through without checks.
	@Override
	public IChangeSetHandle[] changeSetsInWorkspace(
			final IWorkspaceHandle workspaceHandle,
			final IChangeSetHandle[] csHandles,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		Object result = runInTransaction(
				true,
				new IScmRunnable() {
					public Object run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal.changeSetsInWorkspace(workspaceHandle, csHandles, syncTimes, monitor);
					}
				},
				monitor);
		return (IChangeSetHandle[]) result;
	}

	// Read-only delegate that reports which of the given change sets are in the baseline.
	@Override
	public IChangeSetHandle[] changeSetsInBaseline(
            final IBaselineHandle baselineHandle,
            final IChangeSetHandle[] csHandles, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (baselineHandle == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
        Object result = runInTransaction(true, new IScmRunnable() {
            public Object run(IScmService internal,
                    IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                return internal.changeSetsInBaseline(baselineHandle, csHandles, monitor);
            }
        }, monitor);
        return (IChangeSetHandle[])result;
    }
    
	// Compares two workspaces, either of which may be remote. flags must pass
	// WorkspaceComparisonFlags.isValid, and the read license is asserted. The descriptor is passed
	// through without negotiating replication, and the read transaction uses defaultValidator.
	@Override
	public IChangeHistorySyncReport compareWorkspaces(
			final IWorkspaceHandle localWorkspaceHandle,
			final IWorkspaceHandle remoteWorkspaceHandle,
			final RemoteRepoDescriptor remoteRepoDescriptor, final int flags,
			final IComponentHandle[] excludedComponents, final ISynchronizationTimes syncTimes[],
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (localWorkspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		if (remoteWorkspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		if (!WorkspaceComparisonFlags.isValid(flags)) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return runInTransaction(true,
				new IScmRunnable<IChangeHistorySyncReport>() {
					public IChangeHistorySyncReport run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						IChangeHistorySyncReport result;
						result = internal.compareWorkspaces(
								localWorkspaceHandle,
								remoteWorkspaceHandle, remoteRepoDescriptor,
								flags, excludedComponents, syncTimes,
								monitor);
						return result;
					}
				}, defaultValidator, monitor);
	}

	// Compares two baseline sets in a read transaction; a null excludedComponents becomes
	// EMPTY_COMPONENT_ARRAY before the inner call.
	@Override
	public IChangeHistorySyncReport compareBaselineSets(
			final IBaselineSetHandle localBaselineSetHandle, final IBaselineSetHandle removeBaselineSetHandle,
			final IComponentHandle[] excludedComponents, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (localBaselineSetHandle == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		if (removeBaselineSetHandle == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				IChangeHistorySyncReport result;
				IComponentHandle[] excluded = excludedComponents == null ? EMPTY_COMPONENT_ARRAY : excludedComponents;
				result = internal.compareBaselineSets(localBaselineSetHandle, removeBaselineSetHandle, excluded, monitor);
				return result;
			}
		}, defaultValidator, monitor);
		return (IChangeHistorySyncReport) finalResult;
	}

	// Read-only delegate that returns the current conflict report of a workspace.
	@Override
	public IUpdateReport conflictReport(
            final IWorkspaceHandle workspaceHandle,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        return (IUpdateReport)runInTransaction(true,
                new IScmRunnable() {
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        return internal.conflictReport(workspaceHandle, syncTimes, monitor);
                    }
                }, monitor);
    }

	// Accepts baselines and change sets from another workspace, possibly in a remote repository.
	// Bit 1 of flags selects preflight, which skips the ownership check and uses a read
	// transaction. After a real accept, conflicts on subcomponent data files are resolved in
	// follow-up transactions.
	@Override
	public WorkspaceUpdateReportResult acceptCombined(
			final IWorkspaceHandle workspaceHandle, final int flags,
			final IWorkspaceHandle remoteWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptor,
			final IBaselineHandle[] baselineHandles,
			final IChangeSetHandle[] incomingChangeSetHandles,
			final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Example: flags = 1 gives preflight, and the transaction type passed to
		// checkValidTransaction becomes 1 | 2 = 3; flags = 0 leaves it at 1.
		boolean preflight = (flags & 1) != 0;
		int transactionType = 1;
		if (preflight) {
			transactionType |= 2;
		}
		checkValidTransaction(transactionType);
		// Validate that the workspaceHandle is not null
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that the source workspaceHandle is not null
		if (remoteWorkspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that the baselineHandles is not null
		if (baselineHandles == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that the incomingChangeSetHandles is not null
		if (incomingChangeSetHandles == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that the flags argument is valid
		if (!AcceptFlags.isValid(flags)) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		
		// Streams cannot accept directly, even in preflight.
		assertNotStream(workspaceHandle, Messages.getString("ScmService.16")); //$NON-NLS-1$
		if (!preflight)
		{
			assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		}

		// Validate that the incoming change sets are non-null and unique
		final Set<UUID> incomingChangeSetIds = new HashSet<UUID>();
		// Incoming change sets must be non-null and unique by item id; a repeated id fails with a
		// message. Entries of baselineHandles are not checked here.
		for (int i = 0; i < incomingChangeSetHandles.length; i++) {
			if (incomingChangeSetHandles[i] == null) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			} else if (!incomingChangeSetIds
					.add(incomingChangeSetHandles[i].getItemId())) {
				throw new TeamRepositoryException(
						Messages.getString("ScmService.17")); //$NON-NLS-1$
			}
		}
		// Fetch change sets if remoteDescriptor is valid
		boolean transType = preflight;
		LiveDataCollection supplements = null;
		// As elsewhere, checkDescriptor only throws or returns true, so a non-null descriptor
		// always leads to negotiation.
		if (remoteDescriptor != null
				&& checkDescriptor(remoteDescriptor)) {
			// The negotiation covers the remote workspace together with every incoming change set
			// and baseline.
			AcceptCombinedOperationDescriptor op = ScmDtoFactory.eINSTANCE
					.createAcceptCombinedOperationDescriptor();

			op
					.setWorkspace(remoteWorkspaceHandle);
			op.getChangeSets().addAll(
					Arrays.asList(incomingChangeSetHandles));
			op.getBaselines().addAll(Arrays.asList(baselineHandles));
			supplements = ReplicationUtil
					.negotiateReplication(remoteDescriptor, op,
							this, monitor);
		}
		WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(transType,
				new ScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						// The inner accept gets null instead of currentState; the report goes
						// through getUpdateReportAfterSave with the preflight flag.
						WorkspaceUpdateReportResult result = internal
								.acceptCombined(workspaceHandle,
										flags, remoteWorkspaceHandle,
										remoteDescriptor,
										baselineHandles,
										incomingChangeSetHandles,
										null, syncTimes, monitor);
						return getUpdateReportAfterSave(result,
								workspaceHandle, preflight);
					}
				}, supplements, defaultValidator, monitor);
		// Runs only after the accept transaction has finished, because resolving subcomponent
		// conflicts works on the committed result in its own transactions.
		if (!preflight)
		{
			resolveSubcomponentConflicts(workspaceHandle, finalResult, monitor);
		}
		return finalResult;
	}
	
	// Accepts change sets into a workspace. Unlike acceptCombined, ownership is asserted even for
	// preflight. Any non-null descriptor triggers replication for the change sets before the
	// transaction.
	@Override
	public WorkspaceUpdateReportResult accept(
			final IWorkspaceHandle workspaceHandle, final int flags,
			final IChangeSetHandle[] incoming,
			final RemoteRepoDescriptor remoteRepoDescriptor,
			final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		checkValidTransaction(1);
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(
                    new IllegalArgumentException());
        }
        // Validate that the incoming change sets is not null
        if (incoming == null) {
            throw new TeamRepositoryException(
                    new IllegalArgumentException());
        }
        // Validate that the flags argument is valid
        if (!AcceptFlags.isValid(flags)) {
            throw new TeamRepositoryException(
                    new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        
		assertNotStream(workspaceHandle, Messages.getString("ScmService.18")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        // Validate that the incoming change sets is a valid set
        Set incomingChangeSetIds = new HashSet();
        // Incoming change sets must be non-null and unique; a repeated id fails with a message.
        for (int i = 0; i < incoming.length; i++) {
            if (incoming[i] == null) {
                throw new TeamRepositoryException(
                        new IllegalArgumentException());
            }
            else if (!incomingChangeSetIds.add(incoming[i]
                    .getItemId())) {
                throw new TeamRepositoryException(
                        Messages.getString("ScmService.19")); //$NON-NLS-1$
            }
        }
        // Fetch change sets if remoteRepoDescriptor is valid
        LiveDataCollection supplements = null;
        if (remoteRepoDescriptor != null) {
            AcceptOperationDescriptor op = ScmDtoFactory.eINSTANCE
                    .createAcceptOperationDescriptor();

            op.getChangeSets().addAll(Arrays.asList(incoming));
            supplements = ReplicationUtil.negotiateReplication(
                    remoteRepoDescriptor, op, this, monitor);
        }
        // Bit 1 of flags selects preflight, which runs the inner accept in a read transaction.
        boolean preflight = (flags & 1) != 0;
        boolean transType = preflight;
        Object finalResult = runInTransaction(transType,
                new ScmRunnable() {
                    public Object run(IScmService internal,
                            IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceUpdateReportResult result = internal
                                .accept(workspaceHandle, flags,
                                        incoming,
                                        remoteRepoDescriptor,
                                        currentState,
                                        syncTimes, monitor);
                        return getUpdateReportAfterSave(
                                result, workspaceHandle,
                                preflight);
                    }
                }, supplements, defaultValidator, monitor);
        return (WorkspaceUpdateReportResult)finalResult;
	}

	// Read-only delegate that returns the active change sets of a workspace.
	@Override
	public IChangeSetHandle[] activeChangeSets(
			final IWorkspaceHandle workspaceHandle,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true,
				new IScmRunnable() {
					public Object run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal
								.activeChangeSets(workspaceHandle, syncTimes,
										monitor);
					}
				}, monitor);
		return (IChangeSetHandle[]) finalResult;
	}

	// Read-only delegate that returns active change sets grouped by component.
	@Override
	public ComponentChangeSetsPair[] activeChangeSetsByComponent(
			final IWorkspaceHandle workspaceHandle,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true,
				new IScmRunnable() {
					public Object run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal
								.activeChangeSetsByComponent(workspaceHandle,
										syncTimes, monitor);
					}
				}, monitor);
		return (ComponentChangeSetsPair[])finalResult;
	}

	// Delivers baselines and change sets to a target workspace or stream. The source is optional
	// and may be remote. A local source must be owned by the caller. A non-stream target must pass
	// the stricter ownership check, while stream targets are left to the inner service. The
	// delivery always runs in a write transaction.
	@Override
	public IObjectsResponse deliverCombined(
			final IWorkspaceHandle sourceWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptorForSource,
			final IWorkspaceHandle targetWorkspaceHandle,
			final IBaselineHandle[] baselineHandles,
			final IChangeSetHandle[] outgoingChangeSetHandles,
			final WorkspaceRefreshParameter currentState,
			final WorkspaceRefreshParameter targetState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Validate the targetWorkspaceHandle argument is valid
		if (targetWorkspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate the baselineHandles argument is valid
		if (baselineHandles == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate the outgoingChangeSetHandles argument is valid
		if (outgoingChangeSetHandles== null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that no outgoing change set handle is null
		for (int i = 0; i < outgoingChangeSetHandles.length; i++) {
			if (outgoingChangeSetHandles[i] == null) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}
		// Always false, so delivery always runs in a write transaction.
		boolean transType = false;
		// Fetch change sets if remoteDescriptorForSource is valid
		LiveDataCollection supplements = null;
		// As elsewhere, a non-null descriptor either fails validation or leads to negotiation.
		if (remoteDescriptorForSource != null
				&& checkDescriptor(remoteDescriptorForSource)) {
			DeliverCombinedOperationDescriptor deliver = ScmDtoFactory.eINSTANCE
					.createDeliverCombinedOperationDescriptor();
			deliver.setWorkspace(sourceWorkspaceHandle);
			deliver.getBaselines().addAll(Arrays.asList(baselineHandles));
			deliver.getChangeSets().addAll(Arrays.asList(outgoingChangeSetHandles));
			supplements = ReplicationUtil.negotiateReplication(
					remoteDescriptorForSource, deliver, this, monitor);
		}
		// Look up the remote source workspace in the replicated supplements
		if (sourceWorkspaceHandle != null && remoteDescriptorForSource != null) {
			// The returned workspace is ignored; the call only confirms that the remote source
			// workspace came back in the supplements, and throws if not.
			findWorkspaceInSupplements(sourceWorkspaceHandle, supplements);
		}
		checkSyncTimes(syncTimes);
		// if the source workspace belongs to the local repository, assert ownership of
		// that workspace
		if (sourceWorkspaceHandle != null
				&& remoteDescriptorForSource == null) {
			assertWorkspaceOwnershipOrAdmin(sourceWorkspaceHandle);
		}
		IRepositoryItemService itemSvc = getRepositoryItemServiceForScm();
		final IWorkspace targetWorkspace = (IWorkspace) itemSvc.fetchItem(
					targetWorkspaceHandle, IRepositoryItemService.COMPLETE);

        if (!targetWorkspace.isStream()) {
        	assertWorkspaceOwnership(targetWorkspace);
        }

		Object finalResult = runInTransaction(transType,
				new ScmRunnable() {
					@Override
					public Object run(IScmService impl,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						// Both refresh parameters are replaced by null for the inner call; the
						// response is wrapped with the source handle and the fetched target
						// workspace.
						IObjectsResponse resp = impl.deliverCombined(sourceWorkspaceHandle, remoteDescriptorForSource,
								targetWorkspaceHandle, baselineHandles, outgoingChangeSetHandles, null, null, syncTimes, monitor);
						return getDeliveryResultAfterSave(resp, sourceWorkspaceHandle, targetWorkspace);
					}
				}, supplements, defaultValidator, monitor);
		return (IObjectsResponse)finalResult;
	}
    
	// Creates a baseline of one component. The check is modifyStream MOD_COMPONENTS_STREAM on the
	// workspace, with an ownership override. Name and comment are passed through unchecked.
	@Override
	public WorkspaceItemListResult createBaseline(
            final IWorkspaceHandle workspaceHandle,
            final IComponentHandle componentHandle, final String name,
            final String comment,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(
				this, workspaceHandle, getAuthenticatedContributor());
		assertAllPermissions(workspaceHandle, null,
				"com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
				new String[] { ProcessUtils.MOD_COMPONENTS_STREAM },
				new String[0], null, override);
        
        Object finalResult = runInTransaction(false,
                new ScmRunnable() {
                    public Object run(IScmService internal,
                            IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceItemListResult result = internal
                                .createBaseline(workspaceHandle,
                                        componentHandle, name, comment,
                                        currentState, syncTimes,
                                        monitor);
                        return new ItemListCurrentsResultAfterSave(result);
                    }
                }, monitor);
		return (WorkspaceItemListResult)finalResult;
	}
	
    /**
     * Create multiple baselines for the given components in the same SCM transaction. The method performs same validation
     * and access control checks as createBaseline and creates a baseline for each given component with the same name and
     * comment in the same transaction.
     */
	@Override
	public WorkspaceItemListResult createMultipleBaselines(
            final IWorkspaceHandle workspaceHandle,
            final IComponentHandle[] componentHandles, final String baselineName,
            final String baselineComment,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        // Same checks as createBaseline, for a whole array of components. An empty array passes
        // and reaches the inner service.
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (componentHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (int i = 0; i < componentHandles.length; i++) {
			if (componentHandles[i] == null) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}
        checkSyncTimes(syncTimes);
        
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(
				this, workspaceHandle, getAuthenticatedContributor());
		assertAllPermissions(workspaceHandle, null,
				"com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
				new String[] { ProcessUtils.MOD_COMPONENTS_STREAM },
				new String[0], null, override);
        
        Object finalResult = runInTransaction(false,
                new ScmRunnable() {
                    public Object run(IScmService internal,
                            IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                    	
                    	WorkspaceItemListResult result = internal
                                .createMultipleBaselines(workspaceHandle,
                                        componentHandles, baselineName, baselineComment,
                                        currentState, syncTimes,
                                        monitor);
                        return new ItemListCurrentsResultAfterSave(result);
                    }
                }, monitor);
		return (WorkspaceItemListResult)finalResult;
	}
	
	// Creates a baseline set (snapshot) of a workspace or stream under a modifyStream process
	// operation for MOD_BASELINESET_STREAM. The real work runs in a write transaction inside the
	// operation's block, and the result comes back through a one-element array. Names and comments
	// must be non-null, and every excluded component handle must be non-null.
	@Override
	public WorkspaceItemListResult createBaselineSet2(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle[] excludedComponents, final String name, final String comment, int flags,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (excludedComponents == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (int i = 0; i < excludedComponents.length; i++)
		{
			if (excludedComponents[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (name == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (comment == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		BaselineSetFlags.isValid(flags);
		checkSyncTimes(syncTimes);

		// One-element array because the block returns null to the process operation.
		final WorkspaceItemListResult[] finalResult = new WorkspaceItemListResult[1];
		final IRepositoryProgressMonitorHandle repoMonitor = monitor;

		RepositoryRunnable block = new RepositoryRunnable()
		{
			@Override
			public Object run(IProgressMonitor iProgressMonitor) throws TeamRepositoryException
			{

				// Runs the inner create with the caller's flags and monitor, then wraps the
				// result.
				finalResult[0] = (WorkspaceItemListResult) runInTransaction(false, new IScmRunnable()
				{
					@Override
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
					{
						WorkspaceItemListResult result = internal.createBaselineSet2(workspaceHandle, excludedComponents,
																						name, comment, flags,
																						currentState, syncTimes, monitor);
						return new ItemListCurrentsResultAfterSave(result);
					}
				}, repoMonitor);
				return null;
			}
		};
		IProcessServerService processService = getService(IProcessServerService.class);
		IRepositoryItemService itemService = getRepositoryItemServiceForScm();
		IScmQueryService queryService = getService(IScmQueryService.class);
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();
		IWorkspace targetWorkspace = (IWorkspace) itemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		ModifyStreamOperationData opData = null;
		// Only streams get operation data (kind code 8, with the new baseline set name) for
		// advisors.
		if (targetWorkspace.isStream())
		{
			opData = new ModifyStreamOperationData(targetWorkspace, 8);
			opData.setAddedBaselineSetName(name);
		}
		RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService,
							queryService, authenticatedContributor, "com.ibm.team.scm.server.modifyStream", opData, //$NON-NLS-1$
							targetWorkspace);
		operation.setAction(new String[] {ProcessUtils.MOD_BASELINESET_STREAM});
		operation.setBlock(block);
		// The ownership override ties workspace snapshots to the workspace owner.
		operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, targetWorkspace, authenticatedContributor));
		operation.processExec(false, null);
		
		return finalResult[0];
	}
	
	// Maps the boolean option to baseline set flags and delegates to createBaselineSet2.
	public WorkspaceItemListResult createBaselineSet(IWorkspaceHandle workspaceHandle,
			IComponentHandle[] excludedComponents, String name, String comment, boolean createNewBaselines,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Example: createNewBaselines = true becomes flags 1, false becomes 0.
		int flags = createNewBaselines ? 1 : 0;

		return createBaselineSet2(workspaceHandle, excludedComponents, name, comment, flags, currentState, syncTimes, monitor);
	}
	
	// Returns the root folder handle of a configuration after checking the provider, license and
	// sync times.
	@Override
	public IFolderHandle configurationRootFolderHandle(final ServiceConfigurationProvider configProvider, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		return (IFolderHandle) runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.configurationRootFolderHandle(configProvider, syncTimes, monitor);
			}
		}, monitor);
	}

	// Locates ancestors of several versionables in a configuration; the array and every entry must
	// be non-null.
	@Override
	public IAncestorReport[] configurationLocateAncestors(final ServiceConfigurationProvider configProvider, final IVersionableHandle[] versionableItemHandles, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (versionableItemHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (int i = 0; i < versionableItemHandles.length; i++)
		{
			if (versionableItemHandles[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.configurationLocateAncestors(configProvider, versionableItemHandles,
						syncTimes, monitor);
			}
		}, monitor);

		return (IAncestorReport[]) finalResult;
	}

	// Finds versionables by exact name in a configuration. The provider is only null-checked here,
	// not passed through checkValidity, and the name must be non-empty.
	@Override
	public IAncestorReport[] configurationFindByName(final ServiceConfigurationProvider configurationProvider, final String exactName, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException
	{
		if (configurationProvider == null)
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (exactName == null || exactName.equals(""))
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		return runInTransaction(true, new IScmRunnable<IAncestorReport[]>()
		{
			@Override
			public IAncestorReport[] run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.configurationFindByName(configurationProvider, exactName, syncTimes, monitor);
			}
		}, monitorFor);
	}

	// Finds versionables by exact name across a workspace's components; the name must be
	// non-empty.
	@Override
	public IComponentizedAncestorList[] workspaceFindVersionablesByName(final IWorkspaceHandle workspace, final String exactName, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor)
			throws TeamRepositoryException
	{
		if (workspace == null)
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (exactName == null || exactName.equals(""))
		{
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		return runInTransaction(true,
				new IScmRunnable<IComponentizedAncestorList[]>() {
				@Override
				public IComponentizedAncestorList[] run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException
					{
						return internal.workspaceFindVersionablesByName(workspace, exactName, syncTimes, monitor);
					}
				}, monitorFor);
	}
	
	// Resolves a path below a folder one segment at a time; the segments array holds the path
	// parts in order.
	@Override
	public IVersionableHandle configurationResolvePath(final ServiceConfigurationProvider configProvider, final IFolderHandle folderHandle, final String[] nameSegments, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (folderHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (nameSegments == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (int i = 0; i < nameSegments.length; i++) {
			String s = nameSegments[i];
			// Each segment must be 1 to 250 characters. For example, "src" passes, while "" or a
			// 251-character name is rejected.
			if (s == null || s.length() < 1 || s.length() > 250)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.configurationResolvePath(configProvider, folderHandle, nameSegments, syncTimes, monitor);
			}
		}, monitor);

		return (IVersionableHandle) finalResult;
	}

	// Reports whether a history is available; the Boolean from the transaction is unboxed on
	// return.
	@Override
	public boolean isAvailable(final ServiceHistoryProvider historyProvider, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.isAvailable(historyProvider, syncTimes, monitor);
			}
		}, monitor);

		return (Boolean) finalResult;
	}

	// Returns the handle of the previous change history for a valid provider.
	@Override
	public ChangeHistoryHandle previousHistory(final ServiceHistoryProvider historyProvider, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.previousHistory(historyProvider, syncTimes, monitor);
			}
		}, monitor);

		return (ChangeHistoryHandle)finalResult;
	}

	// Returns the era descriptor of a change history; requireStateHandles is passed through.
	@Override
	public EraDescriptor getChangeHistoryDescriptor(final ServiceHistoryProvider historyProvider, final boolean requireStateHandles, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException
	{
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		return runInTransaction(true, new IScmRunnable<EraDescriptor>()
		{
			@Override
			public EraDescriptor run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.getChangeHistoryDescriptor(historyProvider, requireStateHandles, syncTimes, monitor);
			}
		}, monitorFor);
	}

	// Returns era descriptors covering numberOfChangeSets change sets; that count is not
	// range-checked here.
	@Override
	public EraDescriptor[] getChangeHistoryDescriptors(final ServiceHistoryProvider historyProvider, final int numberOfChangeSets, final boolean requireStateHandles, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException
	{
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		return runInTransaction(true, new IScmRunnable<EraDescriptor[]>()
		{
			@Override
			public EraDescriptor[] run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.getChangeHistoryDescriptors(historyProvider, numberOfChangeSets, requireStateHandles, syncTimes, monitor);
			}
		}, monitorFor);
	}

	// Compares two baselines in a read transaction; both handles are required.
	@Override
	public IChangeHistorySyncReport compareBaselines(final IBaselineHandle baselineHandle, final IBaselineHandle otherBaselineHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (baselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (otherBaselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.compareBaselines(baselineHandle, otherBaselineHandle, syncTimes, monitor);
			}
		}, monitor);

		return (IChangeHistorySyncReport) finalResult;
	}

	// Compares a local and a remote change history; both providers must pass checkValidity.
	@Override
	public IChangeHistorySyncReport compareChangeHistories(final ServiceHistoryProvider localHistoryProvider, final ServiceHistoryProvider remoteHistoryProvider, final RemoteRepoDescriptor remoteRepoDescriptor, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (localHistoryProvider == null || !checkValidity(localHistoryProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (remoteHistoryProvider == null || !checkValidity(remoteHistoryProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				return internal.compareChangeHistories(localHistoryProvider, remoteHistoryProvider, remoteRepoDescriptor, syncTimes, monitorHandle);
			}
		}, monitor);
		return (IChangeHistorySyncReport) finalResult;
	}

	// Returns the history of one versionable, limited to limit entries. A limit of zero or less
	// throws a bare IllegalArgumentException. versionableHandle is passed through unchecked.
	@Override
	public ChangeHistoryEntry[] getHistoryForVersionable(final ServiceHistoryProvider historyProvider, final IVersionableHandle versionableHandle, final int limit, final boolean examineEras, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Restricts the transaction modes this call may run in.
		checkValidTransaction(3);

		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (limit <= 0)
			throw new IllegalArgumentException();
		checkSyncTimes(syncTimes);

		return (ChangeHistoryEntry[]) runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.getHistoryForVersionable(historyProvider, versionableHandle, limit, examineEras, syncTimes, monitor);
			}
		}, monitor);
	}
	
	// Compares a workspace with a baseline, after asserting the read license.
	@Override
	public IChangeHistorySyncReport compareWorkspaceToBaseline(final IWorkspaceHandle workspace, final IBaselineHandle baseline, 
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null || baseline == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkSyncTimes(syncTimes);
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		Object finalResult = runInTransaction(true, new IScmRunnable()
		{
			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				return internal.compareWorkspaceToBaseline(workspace, baseline, syncTimes, monitor);
			}
		}, monitor);
		return (IChangeHistorySyncReport) finalResult;
	}
	
	// Suspends change sets in a workspace the caller owns. Streams are refused, and each change
	// set must be non-null and appear only once.
	@Override
	public WorkspaceUpdateReportResult suspend(final IWorkspaceHandle workspace, final IChangeSetHandle[] changeSets, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		if (workspace == null || changeSets == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		assertNotStream(workspace, Messages.getString("ScmService.22")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspace);
		
		Set suspendedChangeSetIds = new HashSet();
		for (int i = 0; i < changeSets.length; i++) {
			if (changeSets[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (!suspendedChangeSetIds.add(changeSets[i].getItemId())) {
				throw new TeamRepositoryException(Messages.getString("ScmService.23"));
			}
		}

		Object result = runInTransaction(false, new ScmRunnable() {

			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				
				WorkspaceUpdateReportResult result = internal.suspend(workspace, changeSets, currentState, syncTimes, monitor);
				return getUpdateReportAfterSave(result, workspace, false);
			}
			
		}, monitor); 
		
		return (WorkspaceUpdateReportResult)result;
	}
	
	// Returns the caller's suspended change sets. The inner call is given a null monitor.
	@Override
	public IChangeSetHandle[] getSuspended(final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		checkSyncTimes(syncTimes);
		Object result = runInTransaction(true, new IScmRunnable() {

			@Override
			public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.getSuspended(syncTimes, null);
			}
			
		}, monitor); 
		
		return (IChangeSetHandle[]) result;
	}

    /**
     * Performs the remove suspended operation in a transaction and wraps the result so that
     * the refreshed state is saved after the operation.
     *
     * @param changeSets the change sets to remove from the suspended list
     * @param currentState See the javadoc for
     * getWorkspaceComponentRefreshGoal
     * @param syncTimes synchronization times to check
     * @param monitor progress monitor
     * @return a contributor refresh result
     */
    @Override
    public ContributorRefreshResult removeSuspended(final IChangeSetHandle[] changeSets,
            final ContributorRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
    		IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	// Removes change sets from the suspended list in a write transaction. The change set
    	// entries themselves are not checked here.
    	if(changeSets==null)
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	checkSyncTimes(syncTimes);
    	return (ContributorRefreshResult)runInTransaction(false, new ScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            	ContributorRefreshResult r = internal.removeSuspended(changeSets,currentState,syncTimes,monitor);
            	return new ContributorRefreshAfterSave(r);
            }
        }, monitor);
    }

    // Returns the change sets in the history of a versionable from a given history; limit must be
    // positive.
    @Override
    public ItemHistoryResult getHistoryChangeSets(final IVersionableHandle versionableHandle,
            final ChangeHistory changeHistory, final int limit) throws TeamRepositoryException {
        checkValidTransaction(3);
        if(versionableHandle==null || changeHistory==null || limit<=0)
            throw new TeamRepositoryException(new IllegalArgumentException());

        return (ItemHistoryResult)runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.getHistoryChangeSets(versionableHandle,changeHistory,limit);
            }
        },null);
    }

    // Returns an iterator over history graph nodes that affect the given versionables. The array
    // must be non-empty and a history hash is required. The iterator is traced before being
    // returned.
    @Override
    public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItems(final String historyHash,
            final IVersionableHandle[] versionableHandles)
            throws TeamRepositoryException {
        checkValidTransaction(3);
        if (versionableHandles == null || versionableHandles.length == 0 || historyHash == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        Merger.ScmIterator<HistoryGraphNode> iterator = (Merger.ScmIterator<HistoryGraphNode>) runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.getGraphNodesAffectingVersionableItems(historyHash, versionableHandles);
            }

        }, null);
        traceServiceResult("getGraphNodesAffectingVersionableItems", iterator); //$NON-NLS-1$
        return iterator;
    }

    // Locates ancestors of versionables in a configuration through the file service; the result is
    // cast to the AncestorReport array type.
    @Override
    public IAncestorReport[] locateAncestors(final ConfigurationHandle configHandle,
            final IVersionableHandle[] versionableItemHandles) throws TeamRepositoryException {
        if (configHandle == null || versionableItemHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (int i = 0; i < versionableItemHandles.length; i++) {
            if (versionableItemHandles[i] == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        return (AncestorReport[])runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.locateAncestors(configHandle, versionableItemHandles);
            }
        }, null);
    }

    // Returns the configuration handle of a baseline.
    @Override
    public ConfigurationHandle retrieveConfigHandleFromBaseline(final IBaselineHandle baselineHandle)
            throws TeamRepositoryException {
        if (baselineHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        return (ConfigurationHandle)runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.retrieveConfigHandleFromBaseline(baselineHandle);
            }
        }, null);
    }

    // Returns the configuration handle of a component in a workspace.
    @Override
    public ConfigurationHandle retrieveConfigHandleFromWorkspace(final IWorkspaceHandle workspaceHandle,
    final IComponentHandle componentHandle) throws TeamRepositoryException {
        if (workspaceHandle == null || componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        return (ConfigurationHandle)runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.retrieveConfigHandleFromWorkspace(workspaceHandle, componentHandle);
            }
        }, null);
    }

    // Fetches versionables from a configuration. At most 2048 handles are allowed per call.
    @Override
    public IVersionable[] retrieveItemsFromConfig(final ConfigurationHandle configHandle,
            final IVersionableHandle[] versionableItemHandles,
            final String[] properties, final ISynchronizationTimes[] syncTimes)
            throws TeamRepositoryException {

        if (configHandle == null || versionableItemHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // Example: 2049 handles fail with "Item handle array cannot exceed 2048 elements."
        if (versionableItemHandles.length > 2048) {
            final String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, Integer.valueOf(2048))));
        }

        for (int i = 0; i < versionableItemHandles.length; i++) {
            if (versionableItemHandles[i] == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }

        checkSyncTimes(syncTimes);
        

        IVersionable retr[] = (IVersionable[])runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.retrieveItemsFromConfig(configHandle, versionableItemHandles, properties, syncTimes);
            }
        }, null);
        return retr;
    }

    // Checks the sync times against current state. A null or empty array returns at once without
    // opening a transaction; other callers in this class rely on that.
    @Override
    public void validateSyncTimes(final ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        if(syncTimes==null || syncTimes.length==0)
            return;
        checkSyncTimes(syncTimes);
        runInTransaction(true, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                internal.validateSyncTimes(syncTimes);
                return null;
            }
        },null);
    }

    // Takes locks on workspaces and components in a write transaction after the transaction kind
    // check; the arguments are passed through unchecked.
    @Override
    public void lock(final Collection<IWorkspaceHandle> workspaces,
            final Map<IWorkspaceHandle, Collection<IComponentHandle>> components) throws TeamRepositoryException {
        checkValidTransaction(4);
        runInTransaction(false, new IScmFsRunnable() {
            @Override
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                internal.lock(workspaces, components);
                return null;
            }
        },null);
    }

    /**
     * Sets many flows for the workspace in one go.
     *
     * @param workspace workspace that the flows are added/removed for.
     * @param acceptFlows flows to be added as default flows
     * @param deliverFlows flows to added as default delivery targets
     * @param currentFlows current flows to be set
     * @param components components whose current flow is to be set
     * @param componentCurrentFlows current flows for components
     * @param mon progress monitor
     * @return Updated workspace
     * @throws TeamRepositoryException if any of the arguments is null
     */
    @Override
    public IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace,
    		IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows,
    		CurrentFlows currentFlows, IComponentHandle[] components, CurrentFlows[] componentCurrentFlows,
            ISynchronizationTimes[] syncTimes,
    		IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException {
        // None of the six arguments may be null. The monitor is ignored: modifyWorkspace runs
        // without one.
        if (workspace == null || acceptFlows == null || deliverFlows == null || currentFlows == null ||
        		components == null || componentCurrentFlows == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        // For 3.0.x clients, a flow whose remote descriptor is marked as set but is null has that
        // setting cleared before saving.
        if (CompatibilityUtil.is30xClient()) {
            for (IFlowEntry flow : acceptFlows) {
                if (flow instanceof FlowEntry) {
                    FlowEntry fe = (FlowEntry) flow;
                    if (fe.getRemoteDescriptor() == null && fe.isSetRemoteDescriptor()) {
                        fe.unsetRemoteDescriptor();
                    }
                }
            }
            for (IFlowEntry flow : deliverFlows) {
                if (flow instanceof FlowEntry) {
                    FlowEntry fe = (FlowEntry) flow;
                    if (fe.getRemoteDescriptor() == null && fe.isSetRemoteDescriptor()) {
                        fe.unsetRemoteDescriptor();
                    }
                }
            }
        }

        // All flow arguments are packed into one FlowArgument so modifyWorkspace can carry them as
        // a single value for both advisors and the inner call.
        ProcessUtils.FlowArgument arg = new ProcessUtils.FlowArgument();
        arg.acceptFlows = acceptFlows;
        arg.deliverFlows = deliverFlows;
        arg.currentFlows = currentFlows;
        arg.components = components;
        arg.componentCurrentFlows = componentCurrentFlows;

        return modifyWorkspace(workspace, arg, Workspace.FLOWS_PROPERTY, syncTimes);
    }

    // Returns the current change set of a component in a workspace.
    @Override
    public IChangeSetHandle getCurrentChangeSet(final IWorkspaceHandle workspaceHandle,
	    final IComponentHandle componentHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null || componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);

        Object result = runInTransaction(true, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getCurrentChangeSet(workspaceHandle, componentHandle, syncTimes, monitor);
            }
        }, monitor);
        return (IChangeSetHandle)result;
    }

    // Makes a change set current in a workspace; streams are refused.
    @Override
    public WorkspaceRefreshResult setCurrentChangeSet(final IWorkspaceHandle workspaceHandle,
            final IChangeSetHandle changeSetHandle, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null || changeSetHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);
        
        assertNotStream(workspaceHandle, Messages.getString("ScmService.25")); //$NON-NLS-1$
        assertAllPermissions(workspaceHandle, ""); // Any action will do //$NON-NLS-1$

        Object finalResult = runInTransaction(false, new ScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            	WorkspaceRefreshResult r = internal.setCurrentChangeSet(workspaceHandle, changeSetHandle, currentState, syncTimes, monitor);
            	return new WorkspaceRefreshAfterSave(r);
            }
        }, monitor);
        return (WorkspaceRefreshResult)finalResult;
    }

	// Clears a component's current change set; the inner call receives null instead of
	// currentState.
	@Override
	public WorkspaceRefreshResult unsetCurrentChangeSet(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle componentHandle, final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		
		if (workspaceHandle == null || componentHandle==null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		assertNotStream(workspaceHandle, Messages.getString("ScmService.26")); //$NON-NLS-1$
		assertAllPermissions(workspaceHandle, ""); // Any action will do //$NON-NLS-1$
		
        return (WorkspaceRefreshResult)runInTransaction(false, new ScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            	WorkspaceRefreshResult r = internal.unsetCurrentChangeSet(workspaceHandle, componentHandle, null, syncTimes, monitor);
            	return new WorkspaceRefreshAfterSave(r);
			}
        }, monitor);
	}
    
    // Renames a workspace through modifyWorkspace; a null name is rejected there, and the monitor
    // is not used.
    @Override
    public IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String desiredName, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException {
        return modifyWorkspace(workspace, desiredName, IWorkspace.NAME_PROPERTY, syncTimes);
    }

    // Sets a named workspace property after checking its name; neither sync times nor permissions
    // are checked here.
    @Override
    public IWorkspace setWorkspaceProperty(final IWorkspaceHandle workspace, final String propertyName,
            final String propertyValue, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (propertyName == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Leading or trailing whitespace is rejected: " build" fails because trimming changes its
        // length.
        if (propertyName.trim().length() != propertyName.length())
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind(
                    Messages.getString("ScmService.30"), //$NON-NLS-1$
                    propertyName)));
        // Names longer than 128 characters are rejected.
        if (propertyName.length() > 128)
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind(
                    Messages.getString("ScmService.31"), //$NON-NLS-1$
                    propertyName)));
        // An empty name passes the two checks above (trimming "" keeps length 0, and 0 ≤ 128) and
        // is caught here.
        if (propertyName.length() == 0)
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind(
                    Messages.getString("ScmService.32"), //$NON-NLS-1$
                    propertyValue)));
        // Names starting with "scm" are rejected, for example "scmOwner".
        if (propertyName.startsWith("scm")) {
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind(
                    Messages.getString("ScmService.33"), //$NON-NLS-1$
                    propertyName)));
        }

        return (IWorkspace)runInTransaction(false, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.setWorkspaceProperty(workspace, propertyName, propertyValue, syncTimes, monitor);
            }
        }, repoMonitor);
    }

    // Removes a named workspace property; only null arguments are rejected.
    @Override
    public IWorkspace removeWorkspaceProperty(final IWorkspaceHandle workspace, final String propertyName,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (propertyName == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        return (IWorkspace)runInTransaction(false, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.removeWorkspaceProperty(workspace, propertyName, syncTimes, monitor);
            }
        }, repoMonitor);
    }
    
	// Changes a workspace's visibility while keeping its owner. The visibility is converted first,
	// so a null visibility fails there with "Unknown visibility".
	public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace,
			CustomVisibility visibility,
			IAuditableHandle optionalContext,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        
        IReadScope scope = convertVisibilityToReadScope(visibility, optionalContext);
		return setWorkspaceOwnerAndVisibility(workspace, NOOP_OWNER, scope, syncTimes, monitor);
	}
    
    // Adds or removes custom attributes on a workspace or stream; at least one of attrs and
    // attrToRemove must be given.
    @Override
    public IWorkspace setWorkspaceCustomAttributes(final IWorkspaceHandle streamHandle, final IGenericAttributes attrs,
            final String[] attrToRemove, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        if (streamHandle == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (attrs == null && attrToRemove == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        checkSyncTimes(syncTimes);

        return (IWorkspace)runInTransaction(false, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.setWorkspaceCustomAttributes(streamHandle, attrs, attrToRemove, syncTimes, monitor);
            }
        }, repoMonitor);
    }

	/**
	 * Sets the owner and read access scope of the stream. This method resolves
	 * DEFAULT_VISIBILITY and NOOP_OWNER before applying the change.
	 */
	@Override
	public IWorkspace setWorkspaceOwnerAndVisibility(IWorkspaceHandle streamHandle,
			IAuditableHandle newOwner,
			IReadScope newScope,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon)
			throws TeamRepositoryException {

	    // The workspace is fetched in full, and the two sentinels are resolved into a concrete
	    // owner and scope before the internal method validates and applies them.
	    if(streamHandle == null) throw new TeamRepositoryException(new IllegalArgumentException("Stream may not be null"));
	    
        checkSyncTimes(syncTimes);
        
        Workspace stream = (Workspace)getRepositoryItemServiceForScm().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);

        // Identity comparison with the sentinels: asking to change neither returns the fetched
        // item without running any check.
        if (newOwner == IScmService.NOOP_OWNER && newScope == IScmService.DEFAULT_VISIBILITY) {
        	return stream;
        }
        
		IAuditableHandle finalNewOwner;
		IReadScope scopeValue;
        // Keeping the owner means only the scope changes, so the stream's current owner is used.
        if (newOwner == IScmService.NOOP_OWNER) {
        	finalNewOwner = stream.getOwner();
        	scopeValue = newScope;
        } else {
        	if (newScope == IScmService.DEFAULT_VISIBILITY) {
        		// Default scope for a new owner. A project area owner gets a process area scope. A
        		// team area owner keeps the current scope if the stream is already team owned, and
        		// otherwise gets a team area private scope. A contributor owner follows the same
        		// rule with the private scope. Any other owner type is rejected.
        		if (newOwner instanceof IProjectAreaHandle) {
        			// Transition to a project area - process area scope
        			scopeValue = IReadScope.FACTORY.createProcessAreaScope();
        		} else if (newOwner instanceof ITeamAreaHandle) {
        			if (stream.getOwner() instanceof ITeamAreaHandle) {
        				scopeValue = stream.getReadScope(); // Transition between team areas - stay the same
        			} else {
        				scopeValue = IReadScope.FACTORY.createTeamAreaPrivateScope(); // Transition from anything else - private to that team area
        			}
        		} else if (newOwner instanceof IContributorHandle) {
        			if (stream.getOwner() instanceof IContributorHandle) {
        				scopeValue = stream.getReadScope(); // Transition between contributors - stay the same
        			} else {
        				scopeValue = IReadScope.FACTORY.createPrivateScope(); // Transition from anything else - private to that contributor
        			}
        		} else {
        			throw new TeamRepositoryException(new IllegalArgumentException("Don't know how to find default visibility for "+newOwner.getClass().getName()));
        		}
            	finalNewOwner = newOwner;
        	} else {
            	finalNewOwner = newOwner;
        		scopeValue = newScope;
        	}
        }

        return internalSetWorkspaceOwnerAndVisibility(stream, finalNewOwner, scopeValue, syncTimes, mon);
	}

	/**
	 * Validates the new owner and scope of a stream or workspace, checks the permissions,
	 * and then applies the change through setWorkspaceOwnerAndVisibility in a transaction.
	 * @param stream			stream or workspace to change
	 * @param newOwner			new owner of stream
	 * @param newScope			new scope of stream
	 * @param syncTimes			synchronization times for optimistic lock on affected repository items
	 * @param mon				progress monitor to use for reporting progress, or <code>null</code>
	 * @return <code>stream</code> as updated with the owner/visibility change; or <code>stream</code> unchanged if no change is being made
	 * @throws TeamRepositoryException if the owner or scope is invalid, or the change is not permitted
	 */
	private IWorkspace internalSetWorkspaceOwnerAndVisibility(IWorkspace stream, IAuditableHandle newOwner,
			IReadScope newScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException
	{
		/* Validate scopes */
		if (stream.isStream())
		{
			// Streams may only be owned by process areas, and workspaces only by contributors.
			if (!(newOwner instanceof IProcessAreaHandle))
				throw new TeamRepositoryException(new IllegalArgumentException("Stream may only have process area owners, not: " + newScope.getClass().getName()));
		}
		else
		{
			if (!(newOwner instanceof IContributorHandle))
				throw new TeamRepositoryException(new IllegalArgumentException("Workspace may only have contributor owners, not: " + newScope.getClass().getName()));
		}
		// Checks that the scope fits the owner and binds scope objects to the owner. A process
		// area scope gets the owner set as its process area. A team area private scope gets it set
		// as its team area. A public scope gets it set as its owner. An access group scope is
		// accepted as is. A contributor deferring scope is accepted only with a project area
		// target.
		if (newOwner instanceof IProjectAreaHandle)
		{
			if (newScope instanceof IProcessAreaScope)
				((ProcessAreaScope) newScope).setProcessArea(newOwner);
			else if (newScope instanceof AccessGroupScope)
				;
			else
				throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope for Project Area owner: " + newScope.getClass().getName()));
		}
		else if (newOwner instanceof ITeamAreaHandle)
		{
			if (newScope instanceof IProcessAreaScope)
				((ProcessAreaScope) newScope).setProcessArea(newOwner);
			else if (newScope instanceof ITeamAreaPrivateScope)
				((TeamAreaPrivateScope) newScope).setTeamArea(newOwner);
			else if (newScope instanceof AccessGroupScope)
				;
			else
				throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope for Team Area owner: " + newScope.getClass().getName()));
		}
		else if (newOwner instanceof IContributorHandle)
		{
			if (newScope instanceof IPublicScope)
				((PublicScope) newScope).setOwner(newOwner);
			else if (newScope instanceof IPrivateScope)
				;
			else if (newScope instanceof AccessGroupScope)
				;
			else if (newScope instanceof IContributorDeferringScope)
			{
				IAuditableHandle scope =  ((IContributorDeferringScope) newScope).getScope();
				if (scope instanceof IProjectAreaHandle)
					;
				else
					throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope target for IContributorDeferringScope: " + newScope.getClass().getName()));
			}
			else
				throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope for Contributor owner: " + newScope.getClass().getName()));
		}
		else
			throw new TeamRepositoryException(new IllegalArgumentException("Owner must be a project area or team area, not a: " + newOwner.getClass().getName()));

		// The target of a deferring scope must exist, and the group of an access group scope must
		// be known to the access group service.
		if (newScope instanceof IContributorDeferringScope)
		{
			IAuditableHandle scope = ((IContributorDeferringScope) newScope).getScope();
			try
			{
				getRepositoryItemServiceForScm().fetchItem(scope, IRepositoryItemService.COMPLETE);
			}
			catch (ItemNotFoundException e)
			{
				throw new TeamRepositoryException(new IllegalArgumentException("Invalid scope target for IContributorDeferringScope", e));
			}
		}
		else if (newScope instanceof IAccessGroupScope)
		{
			IAccessGroupService accessGroupService = getService(IAccessGroupService.class);
			if (accessGroupService.getAccessGroupForGroupContextId(((IAccessGroupScope)newScope).getAccessGroupId()) == null)
			{
				throw new TeamRepositoryException(new IllegalArgumentException("Access group not found for IAccessGroupScope" ));
			}
		}


		/* Return unchanged if neither owner nor scope changes */
		IAuditableHandle currentOwner = (IAuditableHandle) getRepositoryItemServiceForScm().fetchItem(stream.getOwner(), IRepositoryItemService.COMPLETE);
		if (newOwner.sameItemId(currentOwner) && ReadScopeUtils.equals(stream.getReadScope(), newScope))
			return stream;

		ModifyStreamOperationData opData = null;
		// For streams the operation data (kind code 4) records each change that actually happens:
		// the owner, the visibility, or both.
		if (stream.isStream())
		{
			opData = new ModifyStreamOperationData(stream, 4);
			if (!newOwner.sameItemId(currentOwner))
				opData.addChange(new StreamPropertyChange("com.team.ibm.scm.owner", currentOwner, newOwner));
			if (!ReadScopeUtils.equals(stream.getReadScope(), newScope))
				opData.addChange(new StreamPropertyChange("com.team.ibm.scm.visibility", stream.getReadScope(), newScope));
		}

		IProcessArea targetArea;
		String[] sourceActionsIds;
		String[] targetActionsIds;
		ProcessOverride override;
		// Stream cases. Staying in the same process area is an in-place scope change that needs
		// only the owner attribute action. Moving to another area first checks CREATE_STREAM in
		// the new area, then checks the owner action plus DELETE_STREAM on the stream.
		if (newOwner instanceof IProcessAreaHandle)
		{
			// Stream
			targetArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(newOwner, IRepositoryItemService.COMPLETE);
			if (currentOwner.sameItemId(targetArea))
			{
				/* Just an in-place scope change */
				targetArea = null;
				sourceActionsIds = new String[] { ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY)[0] };
				targetActionsIds = new String[0];
			}
			else
			{
				assertAllPermissions(targetArea, null, "com.ibm.team.scm.server.modifyStream", new String[] { ProcessUtils.CREATE_STREAM }, new String[0], opData, null);
				sourceActionsIds = new String[] { ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY)[0], ProcessUtils.DELETE_STREAM };
				targetActionsIds = new String[] { };
				targetArea = null;
			}
			override = null;
		}
		else
		{
			// Workspace
			targetArea = null;
			// Workspace case: all owner attribute action paths, with the ownership override
			// deciding for the workspace's owner.
			sourceActionsIds = ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY);
			targetActionsIds = new String[] { };
			override = new WorkspaceOwnershipProcessOverride(this, stream, getAuthenticatedContributor());
		}

		// Final check on the stream itself, then the change is applied by the inner service in a
		// write transaction.
		assertAllPermissions(stream, targetArea, "com.ibm.team.scm.server.modifyStream", sourceActionsIds, targetActionsIds, opData, override);
		return (IWorkspace) runInTransaction(false, new IScmRunnable()
		{
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				return new ItemCurrentAfterSave(internal.setWorkspaceOwnerAndVisibility(stream, newOwner, newScope, syncTimes, monitorHandle));
			}
		}, mon);
	}

	// Sets a workspace description; null is allowed because modifyWorkspace exempts the
	// description property from its null check.
	public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		return modifyWorkspace(workspace, desiredDescription, IWorkspace.DESCRIPTION_PROPERTY, syncTimes);
	}

	// Changes the owner and lets setWorkspaceOwnerAndVisibility derive the scope through
	// DEFAULT_VISIBILITY.
	public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspaceHandle, IAuditableHandle desiredOwner,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (desiredOwner == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		return setWorkspaceOwnerAndVisibility(workspaceHandle, desiredOwner, DEFAULT_VISIBILITY, syncTimes, monitor);
	}

	// Shared path for name, description and flow changes. It rejects a null value except for the
	// description, tells stream advisors about the change, checks the attribute's permission
	// paths, then dispatches to the matching inner setter in a write transaction.
	private IWorkspace modifyWorkspace(IWorkspaceHandle workspaceHandle, final Object newValue, final String attributeName, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException
	{
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (newValue == null && !attributeName.equals(IWorkspace.DESCRIPTION_PROPERTY))
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);

		ModifyStreamOperationData opData = null;
		// Only streams get operation data (kind code 4), holding the old and new value of the
		// changed attribute, or the flow argument for flows.
		if (targetWorkspace.isStream())
		{
			opData = new ModifyStreamOperationData(workspaceHandle, 4);
			if (attributeName.equals(IWorkspace.NAME_PROPERTY))
			{
				opData.addChange(new StreamPropertyChange("com.team.ibm.scm.name", targetWorkspace.getName(), newValue));
			}
			else if (attributeName.equals(IWorkspace.DESCRIPTION_PROPERTY))
			{
				opData.addChange(new StreamPropertyChange("com.team.ibm.scm.description", targetWorkspace.getDescription(), newValue));
			}
			else if (attributeName.equals(Workspace.FLOWS_PROPERTY))
			{
				opData.addChange(new StreamFlowChange((ProcessUtils.FlowArgument) newValue));
			}
		}
		// Permission paths are computed from the attribute name, so each attribute has its own
		// action.
		assertAllPermissions(workspaceHandle, ProcessUtils.computeStreamAttributeActionPaths(attributeName), opData);

		return (IWorkspace) runInTransaction(false, new IScmRunnable()
		{
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				IWorkspace response;
                if (attributeName.equals(IWorkspace.NAME_PROPERTY))
                {
                	response =  internal.setWorkspaceName(workspaceHandle, (String)newValue, syncTimes, null);
                }
                else if (attributeName.equals(IWorkspace.DESCRIPTION_PROPERTY))
                {
                    response = internal.setWorkspaceDescription(workspaceHandle, (String)newValue, syncTimes, null);
                }
                else if (attributeName.equals(Workspace.FLOWS_PROPERTY))
                {
                	ProcessUtils.FlowArgument arg = (ProcessUtils.FlowArgument) newValue;
                    response = internal.setWorkspaceFlows(workspaceHandle, arg.acceptFlows, arg.deliverFlows, arg.currentFlows, arg.components, arg.componentCurrentFlows, syncTimes, null);
                }
                else
                {
                	// Any other attribute name is logged and thrown as an internal error; the
                	// public callers only pass the three known names.
                	InternalRepositoryException ire = new InternalRepositoryException("Undefined attribute: " + attributeName);
                    getLog().error(LogMessageUtil.getIREMessage(), ire);
                    throw ire;
                }
                return new ItemCurrentAfterSave(response);
			}
		}, null);
	}

	// Removes a baseline set from a workspace, then deletes it through the inner service in a
	// write transaction.
	public void removeBaselineSet(IWorkspaceHandle workspaceHandle, final IBaselineSetHandle baselineSet,
			 final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (workspaceHandle == null || baselineSet == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		// If the workspace is gone, only the snapshot's creator or an admin may
		// remove it; otherwise the permissions of the workspace are checked.
		IWorkspace ws = null;
		try
		{
			ws = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		}
		catch (ItemNotFoundException e)
		{
		}
		if (ws == null)
		{
			// workspace is gone; we only can proceed if we're the creator
			IBaselineSet bs = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSet, IRepositoryItemService.COMPLETE);
			if (getAuthenticatedContributor().sameItemId(bs.getCreator()))
			{
				// go ahead
			}
			else
			{
				// A workspace that no longer exists leaves the creator as the only non-admin
				// allowed to remove the set.
				getPermissionService().assertPermissionWithMessage("JazzAdmins",
	            					Messages.getString("ScmService.37"));
			}
		}
		else
		{
			WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, workspaceHandle, getAuthenticatedContributor());
			// For an existing workspace the check is modifySnapshot DELETE_ACTION, with the
			// ownership override.
			assertAllPermissions(workspaceHandle, null, "com.ibm.team.scm.server.modifySnapshot", new String[] { ProcessUtils.DELETE_ACTION },
			        new String[] { }, null, override);
		}

		runInTransaction(false, new IScmRunnable()
		{
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
        		internal.removeBaselineSet(workspaceHandle, baselineSet, syncTimes, monitorHandle);
        		return null;
        	}
         }, monitor);
	}

	// Returns the baseline sets of a workspace in a read transaction.
	public IBaselineSetHandle[] getBaselineSets(IWorkspaceHandle handle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (handle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		checkSyncTimes(syncTimes);

		return (IBaselineSetHandle[]) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getBaselineSets(handle, syncTimes, monitorHandle);
			}
		}, monitor);
}

	/**
	 * Add the specified baseline set to the set of baseline sets associated with the specified workspace,
	 * after checking the permissions on the baseline set's current owner and on the new owner.
	 *
	 * @param workspaceHandle The workspace to add the baseline set to
	 * @param baselineSetHandle The IBaselineSet to add
	 * @param syncTimes A non-null array of ISynchronizationTimes
	 * @param repoMonitor May be <code>null</code> if unused.
	 * @return The resulting IBaselineSet
	 *
	 * @throws TeamRepositoryException if an argument is <code>null</code> or the change is not permitted
	 */
	public IBaselineSet addBaselineSet(IWorkspaceHandle workspaceHandle,
			final IBaselineSetHandle baselineSetHandle,  final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
	{
		if (workspaceHandle == null || baselineSetHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		// Both the set and the new owner are fetched in full, outside any transaction, to decide
		// which checks apply.
		final IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
		final IWorkspace newOwner = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);

        // Check permissions.  This has to be done "by hand" because an
        // ownership check is needed on 'currentOwner' and/or 'newOwner'
        // when they are workspaces.

        // sourceArea is the stream whose permissions are checked before
        // the operation runs, or null if no such check is done.
        IWorkspaceHandle sourceArea = null;
        // targetArea is the owner of currentOwner when both are streams,
        // otherwise null.
        IProcessArea targetArea = null;
        // Action ids checked in sourceArea
        String[] sourceActionsIds = new String[] { ProcessUtils.MOD_BASELINESET_STREAM };
        // Action ids checked in targetArea
        String[] targetActionsIds = new String[] { ProcessUtils.MOD_BASELINESET_STREAM };
		IWorkspace currentOwner = null;
		try
		{
			// A missing current owner is tolerated and leads to the creator or admin rule below.
			currentOwner = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(baselineSet.getOwner(), IRepositoryItemService.COMPLETE);
		}
		catch (ItemNotFoundException e)
		{
		}
		if (currentOwner == null)
		{
			// workspace is gone; we only can proceed if we're the creator
			if (getAuthenticatedContributor().sameItemId(baselineSet.getCreator()))
			{
				// go ahead
			}
			else
			{
				getPermissionService().assertPermissionWithMessage("JazzAdmins",
	            					Messages.getString("ScmService.34"));
			}
		}
		else
		{
			// Stream to stream: the new stream is checked for MOD_BASELINESET_STREAM, and the
			// current stream's owning process area is the target area.
			if (currentOwner.isStream() && newOwner.isStream())
			{
				// stream to stream: check the new stream against the current stream's owner
				sourceArea = workspaceHandle;
				targetArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(currentOwner.getOwner(), IRepositoryItemService.COMPLETE);
			}
			else if (currentOwner.isStream() && !newOwner.isStream())
			{
				// moving from stream to workspace; we have to check both
				WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor());
				override.validateAndThrow();

				// Stream to workspace: the new workspace's ownership is validated first, then the
				// current stream is checked.
				sourceArea = currentOwner;
			}
			else if (!currentOwner.isStream() && newOwner.isStream())
			{
				// adding from workspace to stream
				WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, currentOwner, getAuthenticatedContributor());
				override.validateAndThrow();

				// Workspace to stream: ownership of the current workspace is validated, then the
				// new stream is checked.
				sourceArea = newOwner;
			}
			else
			{
				// workspace to workspace; we have to check both
				WorkspaceOwnershipProcessOverride override1 = new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor());
				// Workspace to workspace: ownership of both is validated, and no stream permission
				// check follows because sourceArea stays null.
				override1.validateAndThrow();
				WorkspaceOwnershipProcessOverride override2 = new WorkspaceOwnershipProcessOverride(this, currentOwner, getAuthenticatedContributor());
				override2.validateAndThrow();
			}
			if (sourceArea != null)
				assertAllPermissions(sourceArea, targetArea, "com.ibm.team.scm.server.modifyStream",
						sourceActionsIds, targetActionsIds, null, null);
		}

		// One-element array because the block returns null to the process operation.
		final IBaselineSet[] finalResult = new IBaselineSet[1];
		RepositoryRunnable block = new RepositoryRunnable()
		{
			public Object run(IProgressMonitor monitor) throws TeamRepositoryException
			{
				finalResult[0] = (IBaselineSet) runInTransaction(false, new IScmRunnable()
				{
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
					{
						IBaselineSet result = internal.addBaselineSet(workspaceHandle, baselineSetHandle, syncTimes, monitorHandle);
						return new ItemCurrentAfterSave(result);
					}
				}, repoMonitor);
				return null;
			}
		};
		IProcessServerService processService = getService(IProcessServerService.class);
		IRepositoryItemService itemService = getRepositoryItemServiceForScm();
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();
		ModifyStreamOperationData opData = null;
		// Only a stream owner gets operation data (kind code 8) with the set's name for advisors.
		if (newOwner.isStream())
		{
			opData = new ModifyStreamOperationData(newOwner, 8);
			opData.setAddedBaselineSetName(baselineSet.getName());
		}
		RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, getService(IScmQueryService.class), authenticatedContributor,
        		  "com.ibm.team.scm.server.modifyStream", opData, newOwner);
        operation.setAction(new String[] { ProcessUtils.MOD_BASELINESET_STREAM });
        operation.setBlock(block);
        operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, newOwner, authenticatedContributor));
        operation.processExec(false, null);

        return finalResult[0];
	}

	// Fetches one versionable state with the requested properties; nothing is checked here.
	public IVersionable fetchState(final IVersionableHandle itemStateHandle, final String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		return (IVersionable) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				return internal.fetchState(itemStateHandle, properties, monitorHandle);
			}
		}, monitor);
	}

	// Fetches several states directly from the item service, without runInTransaction. A null or
	// empty array throws a bare IllegalArgumentException.
	public IVersionable[] fetchStates(IVersionableHandle[] itemStateHandles, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (itemStateHandles == null || itemStateHandles.length == 0) {
			throw new IllegalArgumentException("State handles should not be null or empty");			//$NON-NLS-1$
		}

		return getScmItemService().fetchStates(itemStateHandles, properties);
	}

	// Fetches versionables from a configuration through a validated provider; at most 2048
	// handles, and none may be null.
	public IVersionable[] configurationFetch(final ServiceConfigurationProvider configProvider,final IVersionableHandle[] versionableItemHandles, final String[] properties, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		if(versionableItemHandles == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		if(versionableItemHandles.length > 2048) { String msg = "Item handle array cannot exceed %s elements.";  //$NON-NLS-1$
		throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048))); } 
		for(int i=0; i < versionableItemHandles.length; i++) { if(versionableItemHandles[i] == null) { throw new TeamRepositoryException(new IllegalArgumentException()); } }
		checkSyncTimes(syncTimes);

		Object finalResult  = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationFetch(configProvider, 
						versionableItemHandles, properties, syncTimes, monitor);
			}

		}, monitor);
		return (IVersionable[]) finalResult;	
	}

	// Fetches versionables from several configurations in one call. Providers and parameters are
	// parallel arrays, and every handle must be an IVersionableHandle.
	public ComponentizedFetchResult[] configurationBatchFetch(final ServiceConfigurationProvider[] configProviders,
			final ComponentizedFetchParameter[] toFetch, final String[] properties,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException
	{
		if(configProviders == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for(ServiceConfigurationProvider config : configProviders) {
			if(config == null || !checkValidity(config)) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}

		if(toFetch == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if(toFetch.length != configProviders.length)
			throw new TeamRepositoryException(new IllegalArgumentException());

		int totalSize = 0;
		// Counts handles across all parameters, so the 2048 cap applies to the whole batch. For
		// example, parameters holding 1500 and 600 handles (2100 in all) are rejected.
		for(ComponentizedFetchParameter parm : toFetch) {
			if(parm == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			List handles = parm.getHandles();
			for(Object h : handles) {
				if(h == null)
					throw new TeamRepositoryException(new IllegalArgumentException());
				if(!(h instanceof IVersionableHandle))
					throw new TeamRepositoryException(new IllegalArgumentException());
			}
			totalSize += handles.size();
		}

		if(totalSize > 2048) {
			String msg = "Item handle array cannot exceed %s elements.";  //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
		}

		checkSyncTimes(syncTimes);

		return runInTransaction(true, new AbstractScmService.IScmRunnable<ComponentizedFetchResult[]>() {
			public ComponentizedFetchResult[] run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.configurationBatchFetch(configProviders, toFetch, properties, syncTimes, monitor);
			}

		}, monitor);
	}


	// Lists the root entries of every component in a workspace.
	public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(final IWorkspaceHandle workspace,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if(workspace == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		checkSyncTimes(syncTimes);

		return runInTransaction(true, new AbstractScmService.IScmRunnable<ComponentizedFolderEntryReport[]>() {
			public ComponentizedFolderEntryReport[] run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
						return internal.configurationBatchChildEntriesForRoot(workspace, syncTimes, monitor);
					}

				}, monitor);
	}

	// Returns the root folder item of a configuration with the requested properties.
	public IFolder configurationRootFolder(final ServiceConfigurationProvider configProvider,
			final String[] properties, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if(configProvider == null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);

		return (IFolder) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationRootFolder(configProvider, 
						properties, syncTimes, monitor);
			}
		}, monitor);
	}

	// Finds ancestors in history. The provider must carry no configuration, so only history-based
	// providers are accepted. At most 2048 handles.
	public IAncestorReport[] configurationDetermineAncestorsInHistory(
			final ServiceConfigurationProvider configProvider, final IVersionableHandle[] versionableItemHandles,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if(configProvider == null || !checkValidity(configProvider) || ((ConfigurationProvider)configProvider).getConfiguration() != null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if(versionableItemHandles == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		if(versionableItemHandles.length > 2048 ) 
		{ throw new TeamRepositoryException(
				NLS.bind(Messages.getString("ScmService.45"), 2048), new IllegalArgumentException()); } //$NON-NLS-1$
		for(int i=0; i < versionableItemHandles.length; i++) { if(versionableItemHandles[i] == null) { throw new TeamRepositoryException(new IllegalArgumentException()); } }
		checkSyncTimes(syncTimes);
		Object finalResult  = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationDetermineAncestorsInHistory(configProvider, 
						versionableItemHandles, syncTimes, monitor);
			}

		}, monitor);
		return (IAncestorReport[]) finalResult;	
	}

	// A provider that is not a ConfigurationProvider counts as invalid and is returned false
	// without the license check. Otherwise the read license is asserted before the provider's own
	// validity is returned. Callers turn false into IllegalArgumentException.
	private boolean checkValidity(ServiceConfigurationProvider configProvider) throws TeamRepositoryException {

		if(!(configProvider instanceof ConfigurationProvider))
			return false;
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return ((ConfigurationProvider)configProvider).isValid();
	}

	// Same rule for history providers: a foreign type gives false, otherwise the license is
	// asserted and HistoryProvider.isValid decides.
	private boolean checkValidity(ServiceHistoryProvider historyProvider) throws TeamRepositoryException {

		if(!(historyProvider instanceof HistoryProvider))
			return false;
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return ((HistoryProvider)historyProvider).isValid();
	}

	// Returns change history entries related to a change set.
	public ChangeHistoryEntry[] getRelatedChangeEntries(final ServiceHistoryProvider historyProvider, final IChangeSetHandle cs, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(cs == null) { 
			throw new TeamRepositoryException(new IllegalArgumentException()); 
		}

		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.getRelatedChangeEntries(historyProvider, cs, syncTimes, monitor);
			}

		}, monitor);
		return (ChangeHistoryEntry[]) finalResult;
	}

	//stream operations
	
	public WorkspaceUpdateReportResult addComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, boolean produceDetailedReport, WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		// Wraps a single add in an operation descriptor and sends it through updateComponents
		// without force. Each single-component helper below does the same with its own descriptor.
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, produceDetailedReport);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, false, currentState, syncTimes, monitor);
	}

	public WorkspaceUpdateReportResult replaceComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, IContextHandle seed, boolean produceDetailedReports,
														boolean force, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		// Replace is the only helper that passes the caller's force flag on.
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.replaceComponent(component, seed, produceDetailedReports);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, force, currentState, syncTimes, monitor);
	}
	
	public WorkspaceUpdateReportResult addComponentFromWorkspace(IWorkspaceHandle workspaceHandle, IComponentHandle component, IWorkspaceHandle sourceWorkspace,
			boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, sourceWorkspace, produceDetailedReport);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, false, currentState, syncTimes, monitor);
	}
	
	public WorkspaceUpdateReportResult addComponentFromBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle component, IBaselineHandle baseline, boolean produceDetailedReport,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, baseline, produceDetailedReport);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, false, currentState, syncTimes, monitor);
	}
	
	public WorkspaceUpdateReportResult dropComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, boolean produceDetailedReport,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.dropComponent(component, produceDetailedReport);
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] { desc }, false, currentState, syncTimes, monitor);
	}
	
	// Adds, drops or replaces components in a workspace or stream. It checks that each component
	// has at most one operation with a consistent seed, then requires every needed action at once,
	// then replicates from a remote repository if asked, and finally applies all operations in one
	// write transaction.
	public WorkspaceUpdateReportResult updateComponents2(final IWorkspaceHandle workspaceHandle, final RemoteRepoDescriptor remoteDescriptor, final IComponentOpDescriptor[] componentOperations,
			final boolean createBackupBaselines, final boolean force, WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		if(workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		if(componentOperations == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		Set<UUID> components = new HashSet<UUID>(componentOperations.length); //hash of all components
		
		boolean remove = false;
		boolean add = false;
		boolean replace = false;

		//simple test to only allow 1 operation per component and not have the same seed as the target workspace
		for(int i = 0; i < componentOperations.length; ++i)
		{
			IComponentOpDescriptor op = componentOperations[i];
			if(op == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			
			// Only one operation per component. For example, adding and dropping component A in
			// the same call is rejected.
			if(!components.add(op.getComponent().getItemId()))
				throw new TeamRepositoryException(new IllegalArgumentException("Cannot have 2 operations on 1 component"));
			
			// kinds: 1 = add, 2 = drop, 3 = replace
			switch(op.getKind())
			{
			case 1:
				add = true;
				// An add may not use the target workspace itself as its seed.
				if(workspaceHandle.sameItemId(op.getReplaceOrAddSeed()))
					throw new TeamRepositoryException(new IllegalArgumentException("The source and target connection must not be the same"));
				break;
			case 2:
				remove = true;
				// A drop must not carry a seed.
				if(op.getReplaceOrAddSeed() != null)
					throw new TeamRepositoryException(new IllegalArgumentException("Drop does not need a seed"));
				break;
			case 3:
				replace = true;
				// A replace needs a seed, and it must not be the target workspace.
				if(op.getReplaceOrAddSeed() == null)
					throw new TeamRepositoryException(new IllegalArgumentException("Replace operations require a seed"));
				if(op.getReplaceOrAddSeed().sameItemId(workspaceHandle))
					throw new TeamRepositoryException(new IllegalArgumentException("The source and target connection must not be the same"));
				break;
			default:
				throw new TeamRepositoryException(new IllegalArgumentException("unknown component operation"));
			}
		}
		
		components = null; //enable for garbage collection
		
		checkSyncTimes(syncTimes);
		
		// Actions are added in a fixed order: remove, add, replace. For example, {drop A, add B}
		// asks for REMOVE and ADD.
		List<String> actions = new ArrayList<String>(3);
		if(remove)
			actions.add(ProcessUtils.MOD_COMPONENTS_REMOVE_STREAM);
		if(add)
			actions.add(ProcessUtils.MOD_COMPONENTS_ADD_STREAM);
		if(replace)
			actions.add(ProcessUtils.MOD_COMPONENTS_REPLACE_STREAM);
		
		IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		String[] action = actions.toArray(new String[0]);
		ModifyStreamOperationData opData = null;
		// Stream advisors get kind code 4 with the full list of component changes and the remote
		// descriptor.
		if(targetWorkspace.isStream()) {
			opData = new ModifyStreamOperationData(workspaceHandle, 4);
			opData.addChange(new StreamComponentChanges(remoteDescriptor, componentOperations));
		}
		assertAllPermissions(workspaceHandle, action, opData); //require all to avoid partial processing.
		
		LiveDataCollection supplements = null;
		// Replication covers every component operation; as elsewhere, a non-null descriptor either
		// fails validation or is negotiated.
		if(remoteDescriptor != null && checkDescriptor(remoteDescriptor))
		{
			UpdateComponentsOperationDescriptor op = ScmDtoFactory.eINSTANCE.createUpdateComponentsOperationDescriptor();
			op.getComponentOperations().addAll(Arrays.asList(componentOperations));
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor); 	
		}
		
		return (WorkspaceUpdateReportResult) runInTransaction(false, new ScmRunnable(){
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				// The inner call receives null instead of currentState; the report is wrapped as a
				// non-preflight result.
				WorkspaceUpdateReportResult response = internal.updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, createBackupBaselines, force, null, syncTimes, monitor);
				return getUpdateReportAfterSave(response, workspaceHandle, false);
			}
		}, supplements, defaultValidator, monitor);
	}

	// Old entry point: always asks updateComponents2 to create backup baselines.
	public WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations, boolean force, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		return updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, true, force, currentState, syncTimes, monitor);
	}
	
	// Returns the components that used to be in a workspace.
	public PastComponent[] getPastComponents(final IWorkspaceHandle workspaceHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.getPastComponents(workspaceHandle, syncTimes, monitor);
			}
		}, monitor);
		
		return (PastComponent[]) finalResult;
	}

	/**
	 * {@inheritDoc}
	 */
	public HistoricBasis[] getComponentHistory(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final long start, final long max, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(componentHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(start < 0)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(max < 1)
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.getComponentHistory(workspaceHandle, componentHandle, start, max, syncTimes, monitor);
			}
		}, monitor);
		
		return (HistoricBasis[]) finalResult;
	}

	// Returns up to max baselines from a history; max must be at least one.
	public BaselinesInHistoryResult getBaselinesInHistory(
			final ServiceHistoryProvider historyProvider, final int max,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (null == historyProvider || !checkValidity(historyProvider)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (max < 1) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		return runInTransaction(true,
				new IScmRunnable<BaselinesInHistoryResult>() {
					public BaselinesInHistoryResult run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
						return internal.getBaselinesInHistory(historyProvider, max,
								syncTimes, monitorHandle);
					};
				}, monitor);
	}
	
	// Pages through merged baseline history from an optional position marker.
	public MergedBaselineResult getMergedBaselineHistory(
			final IWorkspaceHandle workspace, final IComponentHandle component,
			final MergedBaselinePositionMarker position, final int max,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (max < 1) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Rules for a given position. A finished history may not point at a baseline or use index
		// -1. A baseline must have an item id. The index may not go below -2, so -2 is accepted
		// and -3 is rejected.
		if (position != null) {
			if (position.isFinishedHistory() && position.getBaseline() != null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (position.getBaseline() != null
					&& position.getBaseline().getItemId() == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (position.getIndex() < -2) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (position.isFinishedHistory() && position.getIndex() == -1) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
		return runInTransaction(true,
				new IScmRunnable<MergedBaselineResult>() {
					public MergedBaselineResult run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
						return internal.getMergedBaselineHistory(workspace, component,
								position, max, syncTimes, monitorHandle);
					};
				}, monitor);
	}

	// Returns link summaries for at most 1024 change sets, none of them null.
	public IChangeSetLinkSummary[] getChangeSetLinkSummaries(
			final IChangeSetHandle[] changeSets,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (changeSets.length > 1024) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < changeSets.length; ++i) {
			if (changeSets[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
		final Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return internal.getChangeSetLinkSummaries(changeSets,
						syncTimes, monitorHandle);
			};
		}, monitor);
		return (IChangeSetLinkSummary[]) finalResult;
	}
	
	// Links a change set to resource URIs, optionally also writing back-links on the remote
	// resources. The whole thing runs as an advised modifyChangesetChangeRequest operation. The
	// optional parallel arrays, when given, must match resourceUris in length.
	public CreateLinksResult createLinks(final String linkTypeId, final IWorkspaceHandle workspace,
			final IChangeSetHandle changeSet,
			final String[] resourceUris, final String[] comments,
			final String[] extraInfos, final String[] contentTypes,
			final boolean doBacklink, final boolean force, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		
		if (changeSet == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (resourceUris == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < resourceUris.length; ++i) {
			if (resourceUris[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		if (comments != null && comments.length != resourceUris.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (extraInfos != null && extraInfos.length != resourceUris.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (contentTypes != null && contentTypes.length != resourceUris.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Runs inside the advised operation: first the back-links, then, depending on how they
		// went, the links in a nested write transaction.
		RepositoryRunnable outerRunnable = new RepositoryRunnable() {
			public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
				boolean backLinksAdded = false;
				
				// first create the back-links on the resource URIs
				if (doBacklink) {
					// the backlinks for all resource URIs are written in one call
					// through the CALMBackLinkUpdater
					
					// get the URI of the changeset
			    	String repoURI = getRequestRepositoryURL();
			    	// The change set's web URL is what the remote resources link back to, built
			    	// from the change set, the workspace and this request's repository URL.
			    	URI changeSetURI = ChangeSetLocationFactory.createChangeSetWebURL(changeSet, workspace, repoURI, null);
			    	
			    	// the comment of the changeset that's being linked goes into the linked artifact
					IChangeSet cs = (IChangeSet)getRepositoryItemServiceForScm().fetchItem(changeSet, IRepositoryItemService.COMPLETE);
					String linkedResourceComment = cs.getComment();
					
					IHttpClient httpAccess =
						getService(IHttpService.class).getHttpClient(true);
					// All back-links are written in one updater call, each as an ADD of the change
					// set link type for one resource URI.
					CALMBackLinkUpdater updater = new CALMBackLinkUpdater(changeSetURI.toString(), linkedResourceComment);
					List<CALMBackLinkUpdater.BackLinkChange> changes = new ArrayList<CALMBackLinkUpdater.BackLinkChange>();
					for (String resourceUri : resourceUris) {
						CALMBackLinkUpdater.BackLinkChange change = new CALMBackLinkUpdater.BackLinkChange(resourceUri,
								"com.ibm.team.filesystem.oslc_cm.change_request.change_set",
								CALMBackLinkUpdater.OperationType.ADD);
						changes.add(change);
					}
					try {
						IStatus status = updater.updateBacklinks(httpAccess, changes, false);
						backLinksAdded = status.isOK();
					} catch(NotLoggedInException e) {
						throw e;
					} catch(TeamRepositoryException e) {
						if (!force) {
							throw e;
						}
					}
				}
				
				CreateLinksResult result = ScmDtoFactory.eINSTANCE
						.createCreateLinksResult();
				result.setBacklinksAdded(backLinksAdded);
				
				// Same as force || !doBacklink || backLinksAdded. For example, doBacklink with a
				// non-OK status and no force creates no links and returns backlinksAdded false
				// with an empty link list.
				boolean doLinks = (force || !doBacklink) || (doBacklink && backLinksAdded);
				if (doLinks) {
					// create the links in a nested transaction inside the advised operation
					Object linksResult = runInTransaction(false, new IScmRunnable() {
						public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
								throws TeamRepositoryException {

							return internal.createLinks(linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes, doBacklink, force, monitorHandle);
						}
					}, null
					);
					
					// The links created by the inner call are copied into the result that also
					// carries the back-link flag.
					CreateLinksResult linksAddedResult = (CreateLinksResult)linksResult;
					result.getLinksAdded().addAll(linksAddedResult.getLinksAdded());
				}
				return result;
			}
		};
		// Advises the outer runnable for the change set, passing ADD_LINK and the URIs for
		// advisors.
		return (CreateLinksResult)advise("com.ibm.team.scm.server.modifyChangesetChangeRequest",
				changeSet, SaveClosedChangeSetOperationData.ChangeType.ADD_LINK, resourceUris,
				outerRunnable);
	}

	// Deletes links under the same advised operation as createLinks. The URIs of URI-type targets
	// are collected for advisors, and the links are removed in a nested write transaction.
	public void deleteLinks(final ILink[] links, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (links == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		for (int i=0; i<links.length; ++i) {
			if (links[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		
		// collect the URIs of all of the items whose link is being removed
		ArrayList<String> uris = new ArrayList<String>();
		// Only targets that are URI references and yield a URI are reported; item references are
		// skipped.
		for (ILink curLink : links) {
			IReference iRef = curLink.getTargetRef();
			if (iRef != null && iRef.isURIReference()) {
				URI uri = iRef.createURI();
				if (uri != null) {
					uris.add(uri.toString());
				}
			}
		}
		
		RepositoryRunnable outerRunnable = new RepositoryRunnable() {
			public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
				// delete the links in a nested transaction inside the advised operation
				runInTransaction(false, new IScmRunnable() {
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						internal.deleteLinks(links, monitorHandle);
						return null;
					}
				}, null
				);
				return null;
			}
		};
		// The first link's source reference supplies the change set being advised. It is cast to
		// an item reference, and its item to a change set handle.
		advise("com.ibm.team.scm.server.modifyChangesetChangeRequest",
				(IChangeSetHandle) ((IItemReference) links[0]
						.getSourceRef()).getReferencedItem(),
				SaveClosedChangeSetOperationData.ChangeType.REMOVE_LINK, uris
						.toArray(new String[uris.size()]), outerRunnable);
	}

	// Compares two sets of baselines; both arrays and all their entries must be non-null.
	public IUpdateReport compareBaselineConfigurations(
			final IBaselineHandle[] sourceBaselines,
			final IBaselineHandle[] targetBaselines,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (sourceBaselines == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < sourceBaselines.length; ++i) {
			if (sourceBaselines[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		if (targetBaselines == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < targetBaselines.length; ++i) {
			if (targetBaselines[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
		Object result = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.compareBaselineConfigurations(
						sourceBaselines, targetBaselines, syncTimes, monitorHandle);
			}
		}, monitor);
		return (IUpdateReport)result;
	}

	// Compares workspace configurations, optionally restricted to some components; the read
	// license is asserted.
	public IUpdateReport compareWorkspaceConfigurations(
			final IWorkspaceHandle sourceWorkspace,
			final IWorkspaceHandle targetWorkspace, final IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (sourceWorkspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (targetWorkspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentsToConsider != null) {
			for (int i = 0; i < componentsToConsider.length; ++i) {
				if (componentsToConsider[i] == null) {
					throw new TeamRepositoryException(new IllegalArgumentException());
				}
			}
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		return (IUpdateReport)runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.compareWorkspaceConfigurations(sourceWorkspace, targetWorkspace, componentsToConsider, monitorHandle);
			}
		}, monitor);
	}
	
	// Compares baseline set configurations, optionally restricted to some components.
	public IUpdateReport compareBaselineSetConfigurations(final IBaselineSetHandle sourceBaselineSet, final IBaselineSetHandle targetBaselineSet,
			final IComponentHandle[] componentsToConsider, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (sourceBaselineSet == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (targetBaselineSet == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentsToConsider != null) {
			for (int i = 0; i < componentsToConsider.length; ++i) {
				if (componentsToConsider[i] == null) {
					throw new TeamRepositoryException(new IllegalArgumentException());
				}
			}
		}
		return (IUpdateReport)runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.compareBaselineSetConfigurations(sourceBaselineSet, targetBaselineSet, componentsToConsider, monitorHandle);
			}
		}, monitor);
	}

	// Resumes suspended change sets into a workspace the caller owns. Streams are refused, and
	// entries must be non-null and unique. After a real resume, subcomponent data file conflicts
	// are resolved as in acceptCombined.
	public WorkspaceUpdateReportResult resume(final IWorkspaceHandle workspaceHandle, final int flags,
			final IChangeSetHandle[] suspended, final WorkspaceRefreshParameter currentState, 
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (suspended == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.27")); //$NON-NLS-1$
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        Set suspendedChangeSetIds = new HashSet();
        for (int i=0; i<suspended.length; ++i) {
        	if (suspended[i] == null) {
    			throw new TeamRepositoryException(new IllegalArgumentException());
        	}
        	if (!suspendedChangeSetIds.add(suspended[i].getItemId())) {
        		throw new TeamRepositoryException(Messages.getString("ScmService.28")); //$NON-NLS-1$
        	}
        }
        // a preflight (flag bit 1) runs in a read transaction, otherwise a write transaction is used
        final boolean preflight = (flags & 1) != 0;
        final boolean transType = preflight;
        WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(transType, new ScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                WorkspaceUpdateReportResult result = internal.resume(workspaceHandle, flags, suspended, currentState, syncTimes, monitorHandle);
                return getUpdateReportAfterSave(result, workspaceHandle, preflight);
            }
        }, monitor);
        if (!preflight) {
        	resolveSubcomponentConflicts(workspaceHandle, finalResult, monitor);
        }
		return finalResult;
	}

	// Refreshes 1 to 1024 workspaces in one read transaction, after asserting the read license.
	public WorkspaceRefreshResult[] refreshWorkspaces(
			final WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (parameterArray == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parameterArray.length < 1 || parameterArray.length > 1024) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i=0; i<parameterArray.length; ++i) {
			if (parameterArray[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (parameterArray[i].getWorkspace() == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		ITransactionService txnSvc = getService(ITransactionService.class);
		// The current transaction type is read once, before the loop; only a value of 1 makes
		// retryable database errors repeat the refresh.
		int txnType = txnSvc.currentTransactionType();
		for (;;) {
			try {
		        Object finalResult = runInTransaction(true, new IScmRunnable() {
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
						return internal.refreshWorkspaces(
								parameterArray, monitorHandle);
					}
				}, monitor);
				return (WorkspaceRefreshResult[])finalResult;
			}
			catch(RetryableDatabaseException e) {
				// Example: with type 1, each RetryableDatabaseException runs the refresh again
				// until it succeeds or fails in another way; with any other type, the first one is
				// thrown.
				if (txnType == 1) {
					continue;
				}
				throw e;
			}
		}
	}
	
	// Lists the components in a workspace that contain a given versionable; the inner call is
	// given a null monitor.
	public IComponentHandle[] getComponentsContainingVersionable(final IWorkspaceHandle workspaceHandle, final IVersionableHandle versionableHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (versionableHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		final Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentsContainingVersionable(workspaceHandle, versionableHandle, syncTimes, null);
			}
		}, monitor);
		return (IComponentHandle[])finalResult;
	}

	// Saves progress through the inner service in its own write transaction.
	private IRepositoryProgressMonitor doSaveProgress(final IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return runInTransaction(false, new IScmRunnable<IRepositoryProgressMonitor>() {
			public IRepositoryProgressMonitor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.saveProgress(monitor);
			}
		}, null);
	}
	
	// Saves a working copy of a progress monitor, repeating the save whenever StaleDataException
	// is thrown. When the current transaction type is not 1, each attempt runs in a new
	// transaction so the save commits independently.
	public IRepositoryProgressMonitor saveProgress(
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		// Only working copies may be saved; anything else throws a bare IllegalArgumentException.
		if (!monitor.isWorkingCopy()) {
			throw new IllegalArgumentException();
		}
		
		// retry on stale data until the progress is saved
		boolean inTxn = getTransactionService().currentTransactionType() != 1;
        if (inTxn) {
			for (;;) {
				try {
					return getTransactionService().runInNewTransaction(
							false, new ITransactionRunnable<IRepositoryProgressMonitor>() {
						public IRepositoryProgressMonitor run() throws TeamRepositoryException {
							return doSaveProgress(monitor);
						}
					});
				} catch (StaleDataException e) {
				}
			}
        } else {
			for (;;) {
				try {
					return doSaveProgress(monitor);
				} catch (StaleDataException e) {
				}
			}
        }
	}

	/**
	 * @see IScmService#getComponentsForWorkspace(IWorkspaceHandle, ISynchronizationTimes[])
	 */
	public IComponentHandle[] getComponentsForWorkspace(final IWorkspaceHandle workspace, final ISynchronizationTimes[] times)
			throws TeamRepositoryException {

		// Returns the component handles of a workspace in a read transaction.
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(times);

		
		return runInTransaction(true, new IScmRunnable<IComponentHandle[]>() {
			public IComponentHandle[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return internal.getComponentsForWorkspace(workspace, times);
			}
		}, null);
	}

	/**
	 * @see IScmService#getMostRecentBaselinesAffecting(IWorkspaceHandle,
	 *      IComponentHandle, IFolderHandle[])
	 */
	public IBaseline[] getMostRecentBaselinesAffecting(final IWorkspaceHandle workspace,
			final IComponentHandle component, final IFolderHandle[] folders, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		// Returns the latest baselines affecting the given folders. Folders must be non-null and
		// unique by item id. Unlike most lookups, it runs in a write transaction.
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} else if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		Set/*<UUID>*/ folderItemIds = new HashSet();
		for (int i = 0; i < folders.length; i++) {
			if (folders[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			} else if (!folderItemIds.add(folders[i].getItemId())) {
				throw new TeamRepositoryException(Messages.getString("ScmService.29")); //$NON-NLS-1$
			}
		}

		return runInTransaction(false, new IScmRunnable<IBaseline[]>() {
			public IBaseline[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getMostRecentBaselinesAffecting(workspace, component, folders, monitorHandle);
			}
		}, monitor);
	}

	/**
	 * @see IScmService#initializeMostRecentBaselinesAffecting(IWorkspaceHandle,
	 *      IComponentHandle, IBaselineHandle[], IFolderHandle[])
	 */
	public void initializeMostRecentBaselinesAffecting(final IWorkspaceHandle target,
			final IComponentHandle component, final IBaselineHandle[] baselines, final IFolderHandle[] folders, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Seeds the data behind getMostRecentBaselinesAffecting; only target and baselines are
		// null-checked.
		if (target == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} else if (baselines == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				internal
						.initializeMostRecentBaselinesAffecting(target, component, baselines, folders, monitorHandle);
				return null;
			}
		}, monitor);
	}

	/**
	 * @see IScmService#adviseGapScenario(GapDescription, ISynchronizationTimes[], ServiceHistoryProvider)
	 */
	public SiloedWorkspaceOperationDescriptor adviseGapScenario(final GapDescription description, final ISynchronizationTimes[] syncTimes, final ServiceHistoryProvider universe, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Asks the inner service how to handle a gap described by description, using universe as
		// the history to search.
		if (description == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		return runInTransaction(true, new IScmRunnable<SiloedWorkspaceOperationDescriptor>() {
			public SiloedWorkspaceOperationDescriptor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.adviseGapScenario(description, syncTimes, universe, monitorHandle);
			}
		}, monitor);
	}

	/**
	 * @see IScmService#updateLocks(LockParameter, IRepositoryProgressMonitorHandle)
	 */
	public ContributorRefreshResult updateLocks(final LockParameter parm, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		// Changes item locks as described by a lock parameter. It collects the streams involved,
		// checks lock permissions unless the caller is an admin, and checks each transfer per
		// receiving contributor. The locks are applied in one transaction; a second transaction
		// returns the caller's refreshed contributor state.
		if (parm == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		Map/*<UUID, IWorkspaceHandle>*/ streams = new HashMap();
		Map/*<UUID, Collection<IContributorHandle>>*/ transfers = new HashMap();
		Set/*<UUID>*/ destroyStreams = new HashSet();
		// Acquire, subtree, transfer, release and subtree-release entries add their streams to one
		// map keyed by item id, so a stream named in several lists is checked once. Destroy
		// entries go to their own set, and transfers also collect contributors per stream.
		checkLocks(parm.getToAcquire(), streams, null, null);
		checkLocks(parm.getToAcquireSubtree(), streams, null, null);
		checkLocks(parm.getToTransfer(), streams, transfers, null);
		checkLocks(parm.getToDestroy(), null, null, destroyStreams);
		checkLocks(parm.getToRelease(), streams, null, null);
		checkLocks(parm.getToReleaseSubtree(), streams, null, null);
		IPermissionService permissionService = getService(IPermissionService.class);
		// Admin status is probed by asserting JazzAdmins and catching the denial; admins skip the
		// per-stream permission checks below.
		boolean isAdmin = false;
		try {
			permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
			isAdmin = true;
		} catch (PermissionDeniedException e) {}
		
		if (!isAdmin) {
			for (Iterator it = streams.values().iterator(); it.hasNext();) {
				IWorkspaceHandle stream = (IWorkspaceHandle) it.next();
				assertAllPermissions(stream, new String[] {ProcessUtils.LOCK_NORMAL});
			}
			// Destroying locks needs LOCK_DESTROY. The handle is rebuilt from the stored id
			// because only ids were collected.
			for (Iterator it = destroyStreams.iterator(); it.hasNext();) {
				UUID streamId = (UUID) it.next();
				IWorkspaceHandle stream = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(streamId, null);
				assertAllPermissions(stream, new String[] {ProcessUtils.LOCK_DESTROY});
			}
		}
		// Transfers are checked for admins too: each receiving contributor must pass the stream's
		// LOCK_NORMAL process check, run in that contributor's name with the ownership override.
		for (Iterator it = transfers.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			UUID streamId = (UUID) entry.getKey();
			IWorkspaceHandle stream = (IWorkspaceHandle) streams.get(streamId);
			Collection/*<IContributorHandle>*/ contributors = (Collection) entry.getValue();
			IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(stream, IRepositoryItemService.COMPLETE);
			for (Iterator cit = contributors.iterator(); cit.hasNext();) {
				IContributorHandle cont = (IContributorHandle) cit.next();
				ProcessOverride override = new WorkspaceOwnershipProcessOverride(this, targetWorkspace, cont);
				// Empty block: the operation exists only for its process checks and changes
				// nothing itself.
				RepositoryRunnable processBlock = new RepositoryRunnable() {
					public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
						return null;
					}
				};
				IProcessServerService processService = getProcessService();
				IRepositoryItemService itemService = getRepositoryItemServiceForScm();
				RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService,
						getService(IScmQueryService.class), cont, "com.ibm.team.scm.server.modifyStream", null, targetWorkspace); //$NON-NLS-1$
				operation.setBlock(processBlock);
				operation.setAction(new String[] {ProcessUtils.LOCK_NORMAL});
				operation.setProcessOverride(override);
				operation.processExec();
			}
		}
		// Applies every lock change in one write transaction.
		runInTransaction(false, new IScmTransactionContextRunnable<List<IChangeEvent>>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				ApplyItemLocksOperation op = new ApplyItemLocksOperation(parm, rtc);
				return op.run(monitor);
			}
		}, repoMonitor);
		// A separate transaction returns the contributor state after the locks were applied,
		// limited to CONTRIBUTOR_DELTA_PER_INVOCATION entries.
		return runInTransaction(false, new IScmTransactionContextRunnable<ContributorRefreshResult>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return new ContributorRefreshAfterSave(ContributorUtils.getContributorState(CONTRIBUTOR_DELTA_PER_INVOCATION, rtc));
			}
		}, repoMonitor);
	}

	/**
	 * @param streams
	 *          see updateLocks, this parameter is filled in if it is not null
	 * @param transfers 
	 *          a map of contributors to transfer per target stream
	 *          see updateLocks, this parameter is filled in if it is not null
	 * @throws TeamRepositoryException 
	 */
	private void checkLocks(Collection/*<WorkspaceLocks>*/ locks, Map/*<UUID, IWorkspaceHandle>*/ streams, Map/*<UUID, Collection<IContributorHandle>>*/ transfers, Set destroyStreams) throws TeamRepositoryException {
		// A null collection, entry or workspace is rejected. For each entry the workspace id is
		// added to whichever of streams and destroyStreams is non-null.
		if (locks == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (Iterator it = locks.iterator(); it.hasNext();) {
			WorkspaceLocks lock = (WorkspaceLocks) it.next();
			if (lock == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			IWorkspaceHandle workspace = lock.getWorkspace();
			if (workspace == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			UUID wsId = workspace.getItemId();
			if (streams != null) {
				streams.put(wsId, workspace);
			}
			if (destroyStreams != null) {
				destroyStreams.add(wsId);
			}
			if (transfers != null) {
				// Contributors are deduplicated by item id across the entry's component locks. If
				// the same stream appears in two transfer entries, the later list replaces the
				// earlier.
				Map/*<UUID, IContributorHandle>*/ contribs = new HashMap();
				for (ComponentLocks cl : lock.getComponentLocks()) {
					for (ContributorLocks cont : cl.getContributorLocks()) {
						IContributorHandle contributor = cont.getContributor();
						contribs.put(contributor.getItemId(), contributor);
					}
				}
				transfers.put(wsId, contribs.values());
			}
		}
	}

	/**
	 * @see IScmService#getContributorState(ContributorRefreshParameter, IRepositoryProgressMonitorHandle)
	 */
	public ContributorRefreshResult getContributorState(final ContributorRefreshParameter refreshParameter, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Returns the caller's contributor state in a read transaction.
		return runInTransaction(true, new IScmRunnable<ContributorRefreshResult>() {
			public ContributorRefreshResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getContributorState(refreshParameter, monitorHandle);
			}
		}, monitor);
	}
	
	/**
	 * Asserts that the current loggedInContributer has read access to the provided workspace and components
	 * @param rtc
	 * @param ws
	 * @param comp maybe null or empty 
	 * @throws TeamRepositoryException
	 * @throws PermissionDeniedException 
	 */
	protected void checkReadAccess(ScmTransactionContext rtc, IWorkspaceHandle ws, IComponentHandle... comp) throws TeamRepositoryException, PermissionDeniedException{
		// Fetches the workspace and components and checks read access on them. Position 0 of the
		// fetched list is always the workspace, and position j ≥ 1 is comp[j-1], which is how the
		// results are matched back below.
		List<IItemHandle> toFetch = new ArrayList<IItemHandle>(comp != null ? comp.length + 1 : 1);
		toFetch.add(ws);
		if(comp != null){
			toFetch.addAll(Arrays.asList(comp));
		}
		
		// fetch the items in batches
		final int batchSize = 2048; 
		int left = toFetch.size();
		List<Item> toCheck = new ArrayList<Item>(toFetch.size());
		int i=0;
		while (left > 0) {
			// Fetches in slices of 2048. For example, 5000 handles are fetched as 2048, 2048 and
			// 904.
			int from = i * batchSize;
			int size = Math.min(batchSize, left);
			toCheck.addAll(rtc.fetchLatest(toFetch.subList(from, from +size)));
			left -= size;
			i++;
		}
		// The validator returns one flag per item, in the same order as toCheck.
		boolean[] checked = ReadAccessUtils.getFactory().getValidator(rtc)
				.validateManagedItems(toCheck.toArray(new IManagedItem[toCheck.size()]));

		// A denied workspace is reported with a stream or workspace message, depending on its
		// kind.
		if (!checked[0]) {
			IWorkspace workspace = (IWorkspace) toCheck.get(0);
			if (workspace.isStream()) {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), new Object[] {rtc.getLoggedInContributor().getName(), workspace.getName()}));	 //$NON-NLS-1$
			} else {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] {rtc.getLoggedInContributor().getName(), workspace.getName()}));	 //$NON-NLS-1$
			}
		} else if (comp != null) {
			// Otherwise the first denied component is reported by name, and later components are
			// not checked.
			for (int j=1; j<toCheck.size(); j++) {
				if (!checked[j]) {
					IComponent component = (IComponent) toCheck.get(j);
					throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), new Object[] {rtc.getLoggedInContributor().getName(), component.getName()}));	 //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @see IScmService#getComponentEntries(IWorkspaceHandle, IRepositoryProgressMonitorHandle)
	 */
	public ComponentEntry[] getComponentEntries(final IWorkspaceHandle wh, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		// Returns the component entries of a workspace.
		if (wh == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ComponentEntry[]>() {
			public ComponentEntry[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentEntries(wh, monitorHandle);
			}
		}, repoMonitor);
	}

	/**
	 * @see IScmService#getComponentOwnerRecord(ComponentHandle)
	 */
	public ComponentOwnerHandle getComponentOwnerRecord(final ComponentHandle component) throws TeamRepositoryException {
		// Returns the owner record handle of a component; setComponentOwnerAndVisibility and
		// getProjectLineDelimiterHandling use it to find the current owner.
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		return runInTransaction(true, new IScmRunnable<ComponentOwnerHandle>() {
			public ComponentOwnerHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentOwnerRecord(component);
			}
		}, null);
	}

	/**
	 * @see IScmHistoryGraphNodeService#historyGetConfiguration(ChangeHistoryHandle)
	 */
	public ConfigurationHandle historyGetConfiguration(final ChangeHistoryHandle chh) throws TeamRepositoryException {
		// Returns the configuration of a change history.
		if (chh == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.historyGetConfiguration(chh);
			}
		}, null);
	}

	/**
	 * @see IScmService#getConfigurationForComponentEntry(ComponentEntryHandle, IRepositoryProgressMonitorHandle)
	 */
	public ConfigurationHandle getConfigurationForComponentEntry(final ComponentEntryHandle entry,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Returns and traces the configuration of a component entry.
        if (entry == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
		ConfigurationHandle handle = runInTransaction(true, new IScmRunnable<ConfigurationHandle>() {
            public ConfigurationHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.getConfigurationForComponentEntry(entry, monitorHandle);
            }
        }, monitor);
		traceServiceResult("getConfigurationForComponentEntry", handle); //$NON-NLS-1$
		return handle;
	}

	/**
	 * @see IScmHistoryGraphNodeService#getConfiguration(String, IRepositoryProgressMonitorHandle)
	 */
	public ConfigurationHandle getConfiguration(final String hash, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Returns and traces the configuration for a history hash through the graph node service.
		if (hash == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ConfigurationHandle handle = runInTransaction(true, new IScmHistoryGraphNodeRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmHistoryGraphNodeService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getConfiguration(hash, monitorHandle);
			}
		}, monitor);
		traceServiceResult("getConfiguration", handle); //$NON-NLS-1$
		return handle;
	}
	
	
	/**
	 * @see IScmService#createChangeSetForStream(IWorkspaceHandle, IComponentHandle, String,
	 *      ICommitParameter, WorkspaceRefreshParameter, IRepositoryProgressMonitorHandle)
	 */
	public IChangeSetHandle createChangeSetForStream(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle componentHandle, final String changeSetComment,
			final ICommitParameter commitInstruction, final WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		// Creates a change set in a stream from one commit instruction. The instruction is checked
		// with checkInstruction and the personal-workspace license is asserted; the comment is not
		// checked.
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (componentHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (commitInstruction == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkInstruction((CommitParameter) commitInstruction);

		assertLicense("com.ibm.team.scm.server.createPersonalWorkspace"); //$NON-NLS-1$
		return runInTransaction(false, new ScmRunnable<IChangeSetHandle>() {
			public IChangeSetHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.createChangeSetForStream(workspaceHandle, componentHandle,
				changeSetComment, commitInstruction, currentState, monitorHandle);
			}
		}, defaultValidator, monitor);
	}

	/**
	 * @see IScmService#transferChangesFromRemoteRepository(IChangeSetHandle[], RemoteRepoDescriptor, ContributorRefreshParameter, IRepositoryProgressMonitorHandle)
	 */
	public TransferChangeSetsResult transferChangesFromRemoteRepository(final IChangeSetHandle[] sourceChangeSets, final RemoteRepoDescriptor remoteDescriptor,
			final ContributorRefreshParameter currentState, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Copies change sets from a remote repository. A descriptor is required, and since
		// checkDescriptor only throws or returns true, replication is always negotiated before the
		// write transaction.
		if (sourceChangeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (IChangeSetHandle cset : sourceChangeSets) {
			if (cset == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		if (remoteDescriptor == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		LiveDataCollection supplements = null;
		if (checkDescriptor(remoteDescriptor)) {
			AcceptOperationDescriptor op = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
			op.getChangeSets().addAll(Arrays.asList(sourceChangeSets));
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
		}
		return runInTransaction(false, new IScmRunnable<TransferChangeSetsResult>() {
			public TransferChangeSetsResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.transferChangesFromRemoteRepository(sourceChangeSets, remoteDescriptor, currentState, monitorHandle);
			}
		}, supplements, defaultValidator, monitor);
	}

    @Override
    public IBaselineSet cloneBaselineSetFromRemoteRepository(final IBaselineSetHandle sourceBaselineSet, final IWorkspaceHandle owningWorkspace,
            final RemoteRepoDescriptor remoteDescriptor, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // Clones a snapshot from a remote repository into a workspace or stream. Ownership of the
        // target is always validated; a stream target is also checked for MOD_BASELINESET_STREAM
        // before replication and the write transaction.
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
        String[] targetActionsIds = new String[] { ProcessUtils.MOD_BASELINESET_STREAM };
        IWorkspace newOwner = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owningWorkspace, IRepositoryItemService.COMPLETE);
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
            // The action ids are passed in the target position, with a null target area.
            assertAllPermissions(sourceArea, targetArea, "com.ibm.team.scm.server.modifyStream", new String[0], targetActionsIds, null, null); //$NON-NLS-1$
        }
        LiveDataCollection supplements = null;
        if (checkDescriptor(remoteDescriptor))
        {
            CloneSnapshotOperationDescriptor op = ScmDtoFactory.eINSTANCE.createCloneSnapshotOperationDescriptor();
            op.setSnapshot(sourceBaselineSet);
            supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
        }

        return (IBaselineSet) runInTransaction(false, new IScmRunnable<Object>()
        {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                IBaselineSet result = internal.cloneBaselineSetFromRemoteRepository(sourceBaselineSet, owningWorkspace, remoteDescriptor, monitor);
                return new ItemCurrentAfterSave(result);
            }
        }, supplements, defaultValidator, monitor);
    }

    @Override
    public IAcceptCombinedUpdateReport prepareAcceptCombinedUpdateReport(final IWorkspaceHandle localWorkspaceHandle, final IWorkspaceHandle remoteWorkspaceHandle,
            final RemoteRepoDescriptor remoteDescriptor, int flags, final IComponentHandle[] componentFilter, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // Prepares an accept report against a remote workspace without changing anything. flags
        // must pass WorkspaceComparisonFlags.isValid.
        if (localWorkspaceHandle == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (remoteWorkspaceHandle == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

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
        // Returns and traces the history graph nodes for a hash.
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
        // Fetches versionables from a remote repository without opening a transaction. The
        // descriptor is checked before the handle list.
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
        // Aligns a component's history in a workspace with another workspace's history,
        // replicating the source history when a descriptor is given. Streams are refused and the
        // caller must own the workspace.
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
                return getUpdateReportAfterSave(result, workspace, false);
            }
        }, supplements, defaultValidator, monitor);
        return (WorkspaceUpdateReportResult) finalResult;
    }

    @Override
    public ComponentEntry getComponentEntry(final IWorkspaceHandle workspace, final IComponentHandle component, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException
    {
        // Returns one component's entry in a workspace.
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

    @Override
    public IComponent setComponentOwnerAndVisibility(IComponentHandle componentHandle, IAuditableHandle newOwnerHandle, IReadScope newScope,
            ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // Resolves the NOOP_OWNER and DEFAULT_VISIBILITY sentinels into a concrete owner and
        // scope, then hands them to internalSetComponentOwnerAndVisibility. When both sentinels
        // are given, the fetched component is returned unchanged.
        if (componentHandle == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        final Component comp = (Component) getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);

        if (newOwnerHandle == NOOP_OWNER && newScope == DEFAULT_VISIBILITY)
            return comp;

        // The current owner comes from the owner record found by getComponentOwnerRecord, not from
        // the component item.
        final ComponentOwner currentOwner = (ComponentOwner) getRepositoryItemServiceForScm().fetchItem(getComponentOwnerRecord(comp), IRepositoryItemService.COMPLETE);
        final IAuditableHandle finalNewOwner;
        final IReadScope finalNewScope;
        if (newOwnerHandle == NOOP_OWNER)
        {
            finalNewOwner = currentOwner.getOwner();
            finalNewScope = newScope;
        }
        else if (newScope == DEFAULT_VISIBILITY)
        {
            // Default scope by new owner. A contributor gets a private scope, and a project area
            // gets a process area scope. A team area keeps the current scope when the component is
            // already team owned, and otherwise gets a team area private scope. Any other owner is
            // rejected.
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
                if (currentOwner.getOwner() instanceof ITeamAreaHandle)
                {
                    // move within team cloud
                    finalNewScope = currentOwner.getReadScope();

                    // The kept process area scope has its area cleared, so the owner-match check
                    // below, which only runs for a non-null area, does not compare it with the old
                    // team area.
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

    // Checks that the owner and scope fit together, then in a first transaction checks the
    // permissions that depend on where the component moves from and to and runs advisors, then
    // applies the change in a second transaction.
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
        if (!(newOwnerHandle instanceof IContributorHandle) && !(newOwnerHandle instanceof IProcessAreaHandle))
        {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Scope rules. A contributor accepts private, public, contributor deferring or access
        // group scopes. A project area accepts a process area or access group scope. A team area
        // accepts a team private, process area or access group scope.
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
        // A deferring scope must name an existing project area.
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

        // A process area scope that names an area must name the new owner itself; a scope with no
        // area passes.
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

        // An access group scope must name a group the access group service knows.
        if (newScope instanceof IAccessGroupScope)
        {
            IAccessGroupService service = getService(IAccessGroupService.class);
            if (service.getAccessGroupForGroupContextId(((IAccessGroupScope) newScope).getAccessGroupId()) == null)
            {
                throw new TeamRepositoryException(new IllegalAccessException("Access group not found")); //$NON-NLS-1$
            }
        }

        // Sync times are checked here, and not in the public entry points that lead here.
        checkSyncTimes(syncTimes);
        runInTransaction(false, new IScmTransactionContextRunnable<Object>()
        {

            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                IProcessArea targetArea = null;
                // Defaults for a change that is only a visibility change: owner attribute actions
                // on the component, no target area.
                String[] sourceActionsIds = ProcessUtils.computeComponentAttributeActionPaths(ScmProcessConstants.COMPONENT_OWNER);
                String[] targetActionsIds = new String[0];

                ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
                ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
                IAuditableHandle oldOwner = ownerRecord.getOwner();
                ComponentPermissionsOverride componentPermissionsOverride = new ComponentPermissionsOverride(oldOwner, component, rtc);

                // Permissions are checked on the component itself unless a branch below moves the
                // check to the new owner.
                IAuditableHandle sourceArea = component;
                if (newOwnerHandle instanceof IProcessAreaHandle)
                {
                    // From contributor to process area: the component override is validated first,
                    // then CREATE_COMPONENT is checked in the new area without an override.
                    if (oldOwner instanceof IContributorHandle)
                    {
                        // move from private to project area owned
                        componentPermissionsOverride.validateAndThrow();

                        sourceActionsIds = new String[] { ProcessUtils.CREATE_COMPONENT };
                        sourceArea = newOwnerHandle;
                        componentPermissionsOverride = null;
                    }
                    else if (oldOwner instanceof IProcessAreaHandle)
                    {
                        targetArea = (IProcessArea) rtc.fetchLatest(newOwnerHandle);
                        targetActionsIds = new String[] { ProcessUtils.CREATE_COMPONENT };
                        try
                        {
                            IProcessArea currentOwner = (IProcessArea) rtc.fetchLatest(oldOwner);
                            sourceActionsIds = new String[] { ProcessUtils.DELETE_COMPONENT };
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
                    // From process area to contributor needs DELETE_COMPONENT; between
                    // contributors needs the visibility action under a fresh override. Any other
                    // old owner is rejected.
                    if (oldOwner instanceof IProcessAreaHandle)
                    {
                        // move from processarea to private scope
                        // This is similar to deleting a component, so need component deletion permission
                        sourceActionsIds = new String[] { ProcessUtils.DELETE_COMPONENT };
                    }
                    else
                    {
                        sourceActionsIds = ProcessUtils.computeComponentAttributeActionPaths(ScmProcessConstants.COMPONENT_VISIBILITY);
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
                // Advisors only run when the new owner is a process area, and they are given a
                // CHANGE_OWNER description with the old and new owner.
                if (newOwnerHandle instanceof IProcessAreaHandle)
                {
                    final IProcessArea pa = (IProcessArea) rtc.fetchLatest(newOwnerHandle);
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

        // Second transaction: the inner service applies the owner and scope once every check has
        // passed.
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
	
	// Sets permissions on up to 2048 versionables of a component. The caller needs
	// SET_ITEM_PERMISSIONS_IN_COMPONENT in the component owner's process, and every item must pass
	// the provider's save check before any permission is saved.
	public void setPermissions(final IVersionableHandle[] versionables, final IComponentHandle componentHandle, final com.ibm.team.scm.common.dto.IPermissionContextProvider permissionContextProvider, final com.ibm.team.scm.common.dto.ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if ((versionables == null) || (versionables.length == 0)) throw new TeamRepositoryException(new IllegalArgumentException());
		if (componentHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (permissionContextProvider == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (!((PermissionContextProvider)permissionContextProvider).isValid()) throw new TeamRepositoryException(new IllegalArgumentException());
		if (versionables.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		
		checkSyncTimes(syncTimes);
		runInTransaction(false, new IScmTransactionContextRunnable() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				Component component = (Component) getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
				ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
				ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
				IAuditableHandle ownerHandle = ownerRecord.getOwner();
				IAuditable owner = rtc.fetchLatest(ownerHandle);
				
				assertAllPermissions(owner, null, "com.ibm.team.scm.server.modifyComponent", new String[] { //$NON-NLS-1$
						ProcessUtils.SET_ITEM_PERMISSIONS_IN_COMPONENT
				}, new String[0], null, new ComponentPermissionsOverride(owner, null, rtc));
				
				List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
				IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
				// Flags are parallel to versionables; each false flag adds that versionable to the
				// hidden list.
				boolean[] validation = vpp.validatePermissionsForSave(rtc, componentHandle, versionables);
				for (int i = 0; i < validation.length; i++) {
					boolean valid = validation[i];
					if (!valid) {
						hidden.add(versionables[i]);
					}
				}
				
				// If any item fails, nothing is saved and the exception lists every failing item.
				if (!hidden.isEmpty()) {
					throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.setItemPermissions"),  //$NON-NLS-1$
							rtc.getLoggedInContributor().getName()), getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), null, componentHandle, hidden, false);
				}
				
				vpp.savePermissions(rtc, componentHandle, versionables, permissionContextProvider);
				return null;
			}
		}, monitor);
	}

	// Sets permissions on whole subtrees rooted at the given versionables of the configuration's
	// component. It needs the same permission as setPermissions; the tree walk and saves are done
	// by setVersionablePermissions.
	public void configurationSetSubtreePermissions(final ServiceConfigurationProvider configurationProvider, final IVersionableHandle[] versionables, final com.ibm.team.scm.common.dto.IPermissionContextProvider permissionContextProvider, final com.ibm.team.scm.common.dto.ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if ((versionables == null) || (versionables.length == 0)) throw new TeamRepositoryException(new IllegalArgumentException());
		if (configurationProvider == null || checkValidity(configurationProvider) == false) throw new TeamRepositoryException(new IllegalArgumentException());
		if (permissionContextProvider == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (!((PermissionContextProvider)permissionContextProvider).isValid()) throw new TeamRepositoryException(new IllegalArgumentException());
		if (versionables.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		
		checkSyncTimes(syncTimes);
		checkValidity(configurationProvider);
		runInTransaction(false, new IScmTransactionContextRunnable() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				com.ibm.team.scm.common.IComponentHandle componentHandle = VersionablePermissionsProvider.getComponent(rtc, configurationProvider);
				Component component = (Component) getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
				ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
				ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
				IAuditableHandle ownerHandle = ownerRecord.getOwner();
				IAuditable owner = rtc.fetchLatest(ownerHandle);
				
				assertAllPermissions(owner, null, "com.ibm.team.scm.server.modifyComponent", new String[] { //$NON-NLS-1$
						ProcessUtils.SET_ITEM_PERMISSIONS_IN_COMPONENT
				}, new String[0], null, new ComponentPermissionsOverride(owner, null, rtc));
				
				setVersionablePermissions(rtc, configurationProvider, componentHandle, versionables, permissionContextProvider);
				return null;
			}
		}, monitor);
		
	}

	// Walks a subtree, collecting versionable handles, and saves their permissions in batches. It
	// also remembers the root's name for error messages. One visitor is made per root.
	private class ItemPermissionSubtreeVisitor extends ScmTransactionContext.StateSelectionVisitor {
	    /**
	     * Handles gathered since the last save; save clears the list after each successful batch.
	     */
	    List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>();
	    private final ScmTransactionContext rtc;
	    private final IVersionablePermissionProvider vpp;
	    private final IComponentHandle componentHandle;
	    private final IPermissionContextProvider permissionContextProvider;
	    private final ServiceConfigurationProvider configProvider;
	    private String rootName;
	    private final IVersionableHandle root;
	    
	    public ItemPermissionSubtreeVisitor(ScmTransactionContext rtc, ServiceConfigurationProvider configProvider, IComponentHandle componentHandle, IVersionableHandle root, IPermissionContextProvider permissionContextProvider) {
	        this.rtc = rtc;
	        this.configProvider = configProvider;
	        this.componentHandle = componentHandle;
	        this.root = root;
	        this.permissionContextProvider = permissionContextProvider;
	        vpp = VersionablePermissionsProvider.createFor(rtc);
	    }

        /**
         * The root's name is captured when its own state selection is visited, and is then used in
         * setVersionablePermissions' denial message.
         */
        public boolean visit(StateSelection ss) throws TeamRepositoryException {
            if (ss.getItem().sameItemId(root)) {
                rootName = ss.getName();
            }
            return super.visit(ss);
        }

        /**
         * Example: a subtree of 5000 items saves at 2048, again at the next 2048, and the last 904
         * are saved by the explicit save call after the walk.
         */
        protected boolean visit(IVersionableHandle handle) throws TeamRepositoryException {
            versionables.add(handle);
            // save in batches so that no single save exceeds the handle limit
            if (versionables.size() >= 2048) {
                save();
            }
            return true;
        }
        
        /**
         * Validates the pending batch and saves it. Any failing item throws with the
         * configuration's context handle, before that batch is saved.
         */
        public void save() throws TeamRepositoryException {
            if (versionables.isEmpty()) return;
            
            List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
            IVersionableHandle[] tested = versionables.toArray(new IVersionableHandle[versionables.size()]);
            boolean[] validation = vpp.validatePermissionsForSave(rtc, componentHandle, tested);
            for (int i = 0; i < validation.length; i++) {
                boolean valid = validation[i];
                if (!valid) {         
                    hidden.add(tested[i]);
                }
            }
            
            if (!hidden.isEmpty()) {
                throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.setSubtreePermissions"),  //$NON-NLS-1$
                        rtc.getLoggedInContributor().getName()), getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), ConfigurationUtils.getContextHandle(configProvider), componentHandle, hidden, false);
            }

            vpp.savePermissions(rtc, componentHandle, tested, permissionContextProvider);
            versionables.clear();
        }

        public String getRootName() {
            return rootName;
        }
	}
	
	// Walks each root's subtree in the configuration and saves permissions batch by batch. A
	// denial is rethrown with a message naming the contributor, the root and the component, and it
	// reports the root handle instead of the individual items.
	protected void setVersionablePermissions(final ScmTransactionContext rtc, final ServiceConfigurationProvider provider, 
			IComponentHandle componentHandle, 
			IVersionableHandle[] versionables,
			IPermissionContextProvider permissionContextProvider) throws TeamRepositoryException {
		
		ConfigurationHandle config = ConfigurationUtils.getConfigurationHandle(rtc, provider);
		for (IVersionableHandle vh : versionables) {
	        ItemPermissionSubtreeVisitor visitor = new ItemPermissionSubtreeVisitor(rtc, provider, componentHandle, vh, permissionContextProvider);
	        
	        try {
	            rtc.visitStateSelectionsForItemsAndDescendants(config, Collections.singletonList((VersionableHandle) vh), visitor);
                visitor.save();
	        } catch (VersionablePermissionDeniedException e) {
	            throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.38"),  //$NON-NLS-1$
	                    new String[] { rtc.getLoggedInContributor().getName(), visitor.getRootName(), rtc.fetchLatest(componentHandle).getName() }), 
	                    e.getRepoId(), e.getContextHandle(), componentHandle, vh, true);
            }
        }
	}

	// Returns permission reports for up to 2048 versionables. An empty array returns an empty
	// result without a transaction. Only item ids are passed to the provider.
	public IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables, final IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (versionables == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (versionables.length == 0) return new IVersionablePermissionsReport[0];
		if (versionables.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		if (componentHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
		return (IVersionablePermissionsReport[]) runInTransaction(true, new IScmTransactionContextRunnable() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{	
				IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc); 
				UUID[] versionableIds = new UUID[versionables.length];
				for (int i = 0; i < versionables.length; i++) {
					versionableIds[i] = versionables[i].getItemId();
				}
				return vpp.getPermissions(rtc, componentHandle.getItemId(), versionableIds, true);
			}
		}, monitor);
	}
	 
	// Looks up a folder's child by name in a configuration through the file service; all three
	// arguments are required.
	public IVersionableHandle trustedGetChildByName(final ConfigurationHandle configuration, final IFolderHandle parentFolder, final String name) throws TeamRepositoryException {
		if (configuration == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (parentFolder == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (name == null) throw new TeamRepositoryException(new IllegalArgumentException());
		
		return (IVersionableHandle) runInTransaction(true, new IScmFsRunnable() {
				public Object run(IScmFsService internal) throws TeamRepositoryException
				{
					return internal.trustedGetChildByName(configuration, parentFolder, name);
				}
		}, null);
	}
	
	// Returns consolidated changes for up to 2048 change sets, none of them null. The result is
	// traced under TRACE_GET_CONSOLIDATED_CHANGES.
	public IConsolidatedChangesReport getConsolidatedChanges(final IChangeSetHandle[] changeSets, final IPagedFetchDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (changeSets == null) throw new TeamRepositoryException(new IllegalArgumentException("changeSets must not be null")); //$NON-NLS-1$
		if (changeSets.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		for (IChangeSetHandle handle : changeSets) {
			if (handle == null) throw new TeamRepositoryException(new IllegalArgumentException("changeSets array must not contain null elements")); //$NON-NLS-1$
		}
	    
		IConsolidatedChangesReport finalResult = (IConsolidatedChangesReport) runInTransaction(true, new IScmRunnable() {

				@Override
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
				{
					return internal.getConsolidatedChanges(changeSets, pageDescriptor, monitorHandle);
				}
		}, monitor);
		
		ScmTracingMonitor.traceServiceResult(TRACE_GET_CONSOLIDATED_CHANGES, finalResult, 10);
		
		return finalResult;
	}
	
	// Computes parent paths for changes in up to 2048 change sets. A null changedItems becomes an
	// empty array, while parentIds is required.
	@Override
	public IConsolidatedChangeSetsPathReport calculateParentPaths(final IContextHandle context, final IChangeSetHandle[] changeSets, final UUID[] parentIds, final IVersionableHandle[] changedItems, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (changeSets == null) throw new TeamRepositoryException(new IllegalArgumentException("changeSets must not be null")); //$NON-NLS-1$
		if (changeSets.length > 2048) throw new TeamRepositoryException(new IllegalArgumentException(String.format("Item handle array cannot exceed %s elements.", Integer.valueOf(2048))));
		for (IChangeSetHandle handle : changeSets) {
			if (handle == null) throw new TeamRepositoryException(new IllegalArgumentException("changeSets array must not contain null elements")); //$NON-NLS-1$
		}
		
		if (parentIds == null) throw new TeamRepositoryException(new IllegalArgumentException("parentIds must not be null")); //$NON-NLS-1$

		final IVersionableHandle[] changed = changedItems != null ? changedItems : new IVersionableHandle[0];

		IConsolidatedChangeSetsPathReport finalResult = runInTransaction(true, new IScmRunnable<IConsolidatedChangeSetsPathReport>() {

			@Override
			public IConsolidatedChangeSetsPathReport run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				return internal.calculateParentPaths(context, changeSets, parentIds, changed, monitor);
			}
		}, monitor);

		ScmTracingMonitor.traceServiceResult(TRACE_CALCULATE_PATHS, finalResult, 4);
		
		return finalResult;
	}
        
    
    // Runs outerRunnable under a process operation in the change set's process area. When the
    // change set has no process area, the runnable is called directly with a null monitor and no
    // advisors run. Otherwise the operation is advised and executed, and its return value comes
    // back.
    private Object advise(final String operationId, IChangeSetHandle changeSetHandle, SaveClosedChangeSetOperationData.ChangeType type, String[] links, RepositoryRunnable outerRunnable) throws TeamRepositoryException {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        // The change set is fetched through the plain item service; the process area itself is
        // fetched through the SCM item service further down.
        IChangeSet changeSet = (IChangeSet) itemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
        IProcessAreaHandle areaHandle = ProcessUtils.getProcessArea(changeSet, getItemProvider());
        if (areaHandle == null) {
            return outerRunnable.run(null);
        } 
        
        IProcessServerService processService = getProcessService();
        itemService = getRepositoryItemServiceForScm();
        IProcessArea area = (IProcessArea) itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
        ArrayList<URI> uriList = new ArrayList<URI>();
        if (links != null) {
            // Null links are skipped; URI.create throws IllegalArgumentException for a string that
            // is not a valid URI.
            for (String link : links) {
                if (link != null)
                    uriList.add(URI.create(link));
            }
        }
        
        IContributorHandle authenticatedContributor = getAuthenticatedContributor();
        RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, getService(IScmQueryService.class), 
                authenticatedContributor, operationId, 
                area, null, 
                new SaveClosedChangeSetOperationData(changeSet, type, uriList));

        operation.setBlock(outerRunnable);
        // The server process of the operation's area advises the operation and then runs the
        // block, which holds the change itself.
        processService.getServerProcess(operation.getProcessArea()).adviseAndExecute(operation);
        
        return operation.getReturnValue();
    }

    // A new ServerItemProvider is built on each call from the current services, request URL and
    // authenticated contributor.
    private ItemProvider getItemProvider() {
        return new ServerItemProvider(this, getService(IScmService.class), getService(IRepositoryItemService.class), 
                getService(IServerQueryService.class), getService(IScmQueryService.class), getService(ITransactionService.class), getRequestRepositoryURL(), getAuthenticatedContributor());
    }

	// Creates a current patch from a non-empty list of versionable changes, none of them null. The
	// result is traced under the name "applyAsCurrentPatch".
	public WorkspaceUpdateReportResult createCurrentPatch(final IWorkspaceHandle workspace, final IComponentHandle component, final ICurrentPatchInput input, final int flags, final WorkspaceRefreshParameter currentstate,
			final ISynchronizationTimes[] synctimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null"));
		}
		if (input == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("input must not be null"));
		}
		if (input.getChanges().size() == 0) {
			throw new TeamRepositoryException(new IllegalArgumentException("at least one versionableStateChanges must be provided"));
		}
		for (Iterator iterator = input.getChanges().iterator(); iterator .hasNext();) {
			final IVersionableChangeInput vsc = (IVersionableChangeInput) iterator.next();
			if (vsc == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("versionableStateChanges array must not contain null elements"));
			}
		}
		final Object finalResult = runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				final WorkspaceUpdateReportResult result= internal.createCurrentPatch(workspace, component, input, flags, currentstate, synctimes, monitorHandle);				
				return getUpdateReportAfterSave(result, workspace, false);
			}}, defaultValidator, monitor);
		traceServiceResult("applyAsCurrentPatch", finalResult); //$NON-NLS-1$
		return (WorkspaceUpdateReportResult)finalResult;
	}
	
	// Returns current patches for up to 2048 components, none of them null.
	public ICurrentPatch[] getCurrentPatches(final IWorkspaceHandle workspace, final IComponentHandle[] components, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (components == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("components must not be null"));
		}
		if (components.length > 2048) {
			String msg = "Component array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
		}
		for (IComponentHandle handle: components) {
			if (handle == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("components array must not contain null elements"));
			}
		}
		final ICurrentPatch[] finalResult= runInTransaction(true, new IScmRunnable<ICurrentPatch[]>() {
			public ICurrentPatch[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {			
				return internal.getCurrentPatches(workspace, components, monitorHandle);
			}}, monitor);
		traceServiceResult("getCurrentPatches", finalResult); //$NON-NLS-1$
		return finalResult;
	}
	
	
	// Applies one or more current patch operations to a component in one write transaction with
	// defaultValidator.
	public WorkspaceUpdateReportResult applyCurrentPatchOperations(final IWorkspaceHandle workspace, final IComponentHandle component, final ICurrentPatchOperationDescriptor[] operations, final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null"));
		}
		if (operations == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("operations must not be null"));
		}
		if (operations.length == 0) {
			throw new TeamRepositoryException(new IllegalArgumentException("at least one operation must be provided"));
		}
		for (ICurrentPatchOperationDescriptor op: operations) {
			if (op == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("operations array must not contain null elements"));
			}
		}
		final Object finalResult = runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				final WorkspaceUpdateReportResult result= internal.applyCurrentPatchOperations(workspace, component, operations, currentState, syncTimes, monitorHandle);				
				return getUpdateReportAfterSave(result, workspace, false);
			}}, defaultValidator, monitor);
		traceServiceResult("applyCurrentPatchOperations", finalResult); //$NON-NLS-1$
		return (WorkspaceUpdateReportResult)finalResult;
	}
	
	
	// Aborts current patches for up to 2048 components when flags pass
	// AcceptQueueFlags.isValidForAbort. The inner call receives null for currentState and
	// syncTimes.
	public WorkspaceUpdateReportResult abortCurrentPatches(final IWorkspaceHandle workspace, final IComponentHandle[] components, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (components == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("components must not be null"));
		}
		if (components.length > 2048) {
			String msg = "Component array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
		}
		if (!AcceptQueueFlags.isValidForAbort(flags)) {
			throw new TeamRepositoryException(new IllegalArgumentException("Invalid porting flags: " + flags)); //$NON-NLS-1$
		}
		for (IComponentHandle handle: components) {
			if (handle == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("components array must not contain null elements"));
			}
		}
		final Object finalResult= runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {			
				final WorkspaceUpdateReportResult result = internal.abortCurrentPatches(workspace, components, flags, null, null, monitorHandle);
				return getUpdateReportAfterSave(result, workspace, false);
			}}, defaultValidator, monitor);
		traceServiceResult("abortCurrentPatches", finalResult); //$NON-NLS-1$
		return (WorkspaceUpdateReportResult)finalResult;
	}

	// Processes a component's accept queue when flags pass AcceptQueueFlags.isValidForProcess.
	public WorkspaceUpdateReportResult processAcceptQueue(final IWorkspaceHandle  workspace, final IComponentHandle component, final int flags, 
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); //$NON-NLS-1$
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); //$NON-NLS-1$
		}
		
		if (!AcceptQueueFlags.isValidForProcess(flags)) {
			throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("Invalid flags for pending change sets processing: {0}", flags)));
		}
		
		final Object finalResult= runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				final WorkspaceUpdateReportResult result= internal.processAcceptQueue(workspace, component, flags, currentState, syncTimes, monitorHandle);
				return getUpdateReportAfterSave(result, workspace, false);
			}}, defaultValidator, monitor);
		traceServiceResult("processAcceptQueue", finalResult); //$NON-NLS-1$		
		return (WorkspaceUpdateReportResult)finalResult;
	}
	
	// Completes a component's current patch in a workspace the caller owns; streams are refused.
	@Override
	public WorkspaceItemListResult completeCurrentPatch(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final int flags, WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		checkValidTransaction(5);
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.10")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		
		final WorkspaceItemListResult finalResult = (WorkspaceItemListResult) runInTransaction(false, new IScmRunnable<Object>() {			
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				final WorkspaceItemListResult result= internal.completeCurrentPatch(workspaceHandle, componentHandle, flags, currentState, syncTimes, monitor);
				return new ItemListCurrentsResultAfterSave(result);
			}}, monitor);

		traceServiceResult("completeCurrentPatch", finalResult); //$NON-NLS-1$
		return finalResult;
	}


	// Removes links from change sets after the transaction kind check; every handle must be
	// non-null.
	@Override
	public WorkspaceItemListResult removeChangeSetLinks(final IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		checkValidTransaction(5);
		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (IChangeSetHandle changeSet : changeSets) {
			if (changeSet == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}		
		checkSyncTimes(syncTimes);
		final WorkspaceItemListResult finalResult = (WorkspaceItemListResult) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				final WorkspaceItemListResult result = internal.removeChangeSetLinks(changeSets, syncTimes, monitor);
				return new ItemListCurrentsResultAfterSave(result);
			}}, monitor);
		
		traceServiceResult("removeChangeSetLinks", finalResult); //$NON-NLS-1$
		return finalResult;
	}

	// Fetches a page of the accept queue. The descriptor must be the PageDescriptorImpl type and
	// name both a workspace and a component.
	@Override
	public IChangeSetSourcesPage fetchAcceptQueue(final IPageDescriptor pageDescriptor, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (pageDescriptor == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("page descriptor must not be null"));
		}
	    final PageDescriptorImpl pageDescriptorImpl= (PageDescriptorImpl)pageDescriptor; 
		if (pageDescriptorImpl.getWorkspace() == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("page descriptor's workspace must not be null"));
		}
		if (pageDescriptorImpl.getComponent() == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("page descriptor's component must not be null"));
		}
		
		final IChangeSetSourcesPage finalResult= runInTransaction(true, new IScmRunnable<IChangeSetSourcesPage>() {
			public IChangeSetSourcesPage run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.fetchAcceptQueue(pageDescriptor, monitor);
			}}, monitor);
		traceServiceResult("fetchAcceptQueue", finalResult); //$NON-NLS-1$		
		return finalResult;	
	}

	// Removes accept queue entries by item id; the array's entries are not checked here.
	public WorkspaceOperationResult removeAcceptQueueEntries(final IWorkspaceHandle workspace, final IComponentHandle component, final UUID[] itemIds, final WorkspaceRefreshParameter currentState, 
			                                                 final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); 
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); 
		}
		if (itemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("item id must not be null")); 
		}
		return (WorkspaceOperationResult) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
			    return internal.removeAcceptQueueEntries(workspace, component, itemIds, currentState, syncTimes, monitor);
			}}, monitor);
	}

	// Moves queue entries next to a target id. Source ids must be non-null and unique, and must
	// not include the target; for example, sources [a, b] with target a are rejected. A null
	// target passes, since the set holds no null.
	public WorkspaceOperationResult reorderAcceptQueueEntries(final IWorkspaceHandle workspace, final IComponentHandle component, final UUID[] sourceIds, final UUID targetId, final WorkspaceRefreshParameter currentState, 
			final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); 
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); 
		}
		if (sourceIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("source list must not be null")); 
		}
		for (int i=0; i < sourceIds.length; i++) {
			if (sourceIds[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("source list must not contain a null element")); 
			}
		}
		
		Set<UUID> sourceSet= new HashSet<UUID>();
		for (int i=0; i < sourceIds.length; i++) {
			if (sourceSet.contains(sourceIds[i])) {
				throw new TeamRepositoryException(new IllegalArgumentException("Duplicate id in source list: " + sourceIds[i])); 
			}
			sourceSet.add(sourceIds[i]);
		}
		if (sourceSet.contains(targetId)) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source list must not contain target id")); 		
		}
		return (WorkspaceOperationResult) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
			    return internal.reorderAcceptQueueEntries(workspace, component, sourceIds, targetId, currentState, syncTimes, monitor);
			}}, monitor);
	}

	// Queues change sets after a target entry. The change sets must be non-null and unique by item
	// id, and a non-null target may not be one of them.
	public WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(final IWorkspaceHandle workspace, final IComponentHandle component, final IChangeSetHandle[] changeSets, final UUID targetId, final int flags,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); 
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); 
		}
		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("source list must not be null")); 
		}
		for (int i=0; i < changeSets.length; i++) {
			if (changeSets[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("source list must not contain a null element")); 
			}
		}
		
		Set<UUID> sourceSet= new HashSet<UUID>();
		for (int i=0; i < changeSets.length; i++) {
			if (sourceSet.contains(changeSets[i].getItemId())) {
				throw new TeamRepositoryException(new IllegalArgumentException("Duplicate id in source list: " + changeSets[i])); 
			}
			sourceSet.add(changeSets[i].getItemId());
		}
		if (targetId != null && sourceSet.contains(targetId)) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source list must not contain target id")); 		
		}
		return (WorkspaceOperationResult) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
			    return internal.addChangeSetsToAcceptQueueAfter(workspace, component, changeSets, targetId, flags, currentState, syncTimes, monitor);
			}}, monitor);
	}

	// Reads the project's line delimiter setting for a component. Only components owned by a
	// process area consult the project configuration; all others get UNDEFINED. When several
	// configuration elements match, the last one wins.
	private LineDelimiterHandlingEnum getProjectLineDelimiterHandling(IComponentHandle component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Component comp = (Component) getRepositoryItemServiceForScm().fetchItem(component, IRepositoryItemService.COMPLETE);
		ComponentOwner componentOwner = (ComponentOwner) getRepositoryItemServiceForScm().fetchItem(getComponentOwnerRecord(comp), IRepositoryItemService.COMPLETE);
		if(componentOwner.getOwner() instanceof IProcessAreaHandle) {
			IProcessArea processArea = (IProcessArea)getRepositoryItemServiceForScm().fetchItem(componentOwner.getOwner(), IRepositoryItemService.COMPLETE);
			IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
			IProcessConfigurationData configData = serverProcess.getProjectConfigurationData("com.ibm.team.scm.service.projectLineDelimiterHandling");
			LineDelimiterHandlingEnum handling = LineDelimiterHandlingEnum.UNDEFINED;
			if(configData != null) {
				for(IProcessConfigurationElement configurationElement : configData.getElements()) {
					if("projectLineDelimiterHandling".equals(configurationElement.getName())) {
						String systemLineDelimiterHandling = configurationElement.getAttribute("projectLineDelimiterHandlingValue");
						handling = LineDelimiterHandlingEnum.getLineDelimiterHandling(systemLineDelimiterHandling);
						// At project level FORCE_NONE counts as UNDEFINED, so only the server
						// setting can force none.
						if(handling == LineDelimiterHandlingEnum.FORCE_NONE) {
							handling = LineDelimiterHandlingEnum.UNDEFINED;
						}
					}
				}
			}
			return handling;
		}
		return LineDelimiterHandlingEnum.UNDEFINED;
	}
    
    // Picks the line delimiter handling for a component. A server value of FORCE_NONE gives NONE.
    // Otherwise a component override wins, then any defined server value, and finally DEFAULT. For
    // example, with the server UNDEFINED and a project setting X, the result is X.
    public LineDelimiterHandling getLineDelimiterHandling(final IComponentHandle component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        LineDelimiterHandlingEnum serverLineDelimiterHandling = LineDelimiterHandlingEnum.getLineDelimiterHandling(getStringConfigProperty(SERVER_DEFAULT_LINE_DELIMITER_HANDLING));
        LineDelimiterHandlingEnum componentLineDelimiterHandling = getProjectLineDelimiterHandling(component, monitor);
        // Compute the default
        LineDelimiterHandlingEnum useDelimiterHandling = LineDelimiterHandlingEnum.DEFAULT; 
        // Check the server to see if it is forcing none
    	if (serverLineDelimiterHandling == LineDelimiterHandlingEnum.FORCE_NONE) {
            useDelimiterHandling = LineDelimiterHandlingEnum.NONE;
    	// See if the componente has an override
        } else if (componentLineDelimiterHandling != LineDelimiterHandlingEnum.UNDEFINED) {
            useDelimiterHandling = componentLineDelimiterHandling;
        // Just take the server updated default value
        } else if (serverLineDelimiterHandling != LineDelimiterHandlingEnum.UNDEFINED) {
            useDelimiterHandling = serverLineDelimiterHandling;
        }
        LineDelimiterHandling ldh = ScmDto2Factory.eINSTANCE.createLineDelimiterHandling();
        // The result carries the chosen enum's index as its flags.
        ldh.setFlags(useDelimiterHandling.getEnumIndex());
    	return ldh;
    }

    // Returns and traces the validation message for modified change sets; an empty string means no
    // problem, as batchCommit's validator expects.
    @Override
    public String validateModifiedChangesets(final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>() {
            @Override
            public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateModifiedChangesets(monitorHandle);
            }
        }, monitor);
        traceServiceResult("validateModifiedChangesets", result); //$NON-NLS-1$
        return result;
    }
    
    // Validates a workspace's history for an owner string and returns the traced message.
    @Override
    public String validateWorkspace(IWorkspaceHandle workspace, final String owner, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (workspace == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
    	
        final IWorkspaceHandle workspaceClone = workspace;
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>() {
            @Override
            public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateWorkspace(workspaceClone, owner, monitor);
            }
        }, monitor);
        traceServiceResult("validateWorkspace", result); //$NON-NLS-1$
        return result;
    }

    // Validates one change set within a component and returns the traced message.
    @Override
    public String validateChangeSet(IChangeSet cs, IComponent component, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (cs == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("cs cannot be null")); //$NON-NLS-1$
    	if (component == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("component cannot be null")); //$NON-NLS-1$
    	
        final IChangeSet changesetClone = cs;
        final IComponent componentClone = component;
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>() {
            @Override
            public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateChangeSet(changesetClone, componentClone, monitorHandle);
            }
        }, monitor);
        traceServiceResult("validateChangeSet", result); //$NON-NLS-1$
        return result;
    }

    // Validates one component's history in a workspace for an owner string.
    @Override
    public String validateHistory(IWorkspaceHandle workspace, final String owner, IComponent component, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (component == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("component cannot be null")); //$NON-NLS-1$
    	if (workspace == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$

        final IWorkspaceHandle workspaceClone = workspace;
        final IComponent componentClone = component;
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>() {
            @Override
            public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateHistory(workspaceClone, owner, componentClone, monitor);
            }
        }, monitor);
        traceServiceResult("validateHistory", result); //$NON-NLS-1$
        return result;
    }
    
    // Finds the versionable state matching an identifier; both of its version ids are required.
    @Override
    public IVersionableHandle determineVersionableState(final IVersionableHandle versionable, final IVersionableIdentifier identifier, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (versionable == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("versionable cannot be null")); //$NON-NLS-1$
    	if (identifier == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("identifier cannot be null")); //$NON-NLS-1$
    	if (identifier.getShortVersionId() == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("identifier's version number cannot be null")); //$NON-NLS-1$
    	if (identifier.getLongVersionId() == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("identifier's repository id cannot be null")); //$NON-NLS-1$
    	
        return runInTransaction(true, new IScmRunnable<IVersionableHandle>() {
            @Override
            public IVersionableHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.determineVersionableState(versionable, identifier, monitorHandle);
            }
        }, null);
    }

    // Returns every state of a versionable that matches a version id.
    @Override
    public IVersionableHandle[] determineVersionableStates(final IVersionableHandle versionable, final String versionId, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (versionable == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("versionable cannot be null")); //$NON-NLS-1$
    	if (versionId == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("version id cannot be null")); //$NON-NLS-1$
    	
        return runInTransaction(true, new IScmRunnable<IVersionableHandle[]>() {
            @Override
            public IVersionableHandle[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.determineVersionableStates(versionable, versionId, monitorHandle);
            }
        }, null);
    }

    // Returns identifiers for states; every handle must carry a state id, not just an item id.
    @Override
    public IVersionableIdentifier[] getVersionableIdentifiers(final IVersionableHandle[] states, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (states == null)
    		throw new TeamRepositoryException(new IllegalArgumentException("states cannot be null")); //$NON-NLS-1$
    	for (IVersionableHandle state : states) {
    		if (state == null)
    			throw new TeamRepositoryException(new IllegalArgumentException("states array cannot contain null elements")); //$NON-NLS-1$
    		if (!state.hasStateId())
    			throw new TeamRepositoryException(new IllegalArgumentException("states array must have elements with a state id")); //$NON-NLS-1$
    	}
    	
    	return runInTransaction(true, new IScmRunnable<IVersionableIdentifier[]>() {
            @Override
            public IVersionableIdentifier[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.getVersionableIdentifiers(states, monitor);
            }

        }, null);
    }
	

	// Fetches custom attributes for one or more states; an empty array fails with the same message
	// as null.
	@Override
	public ICustomAttributeList[] fetchCustomAttributesForVersionable(final IVersionableHandle[] handles, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (handles == null || handles.length < 1) 
			throw new TeamRepositoryException(new IllegalArgumentException("states cannot be null")); //$NON-NLS-1$
    	for (IVersionableHandle handle : handles) {
    		if (handle == null)
    			throw new TeamRepositoryException(new IllegalArgumentException("handles array cannot contain null elements")); //$NON-NLS-1$
    		if (!handle.hasStateId())
    			throw new TeamRepositoryException(new IllegalArgumentException("handles array must have elements with a state id")); //$NON-NLS-1$
    	}
    	
    	return runInTransaction(true, new IScmRunnable<ICustomAttributeList[]>() {
			@Override
			public ICustomAttributeList[] run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.fetchCustomAttributesForVersionable(handles, monitor);
			}		
    	}, repoMonitor);
	}

	// Saves custom attributes for one state in a write transaction; the attribute list and its
	// content are required.
	@Override
	public ICustomAttributeList saveCustomAttributesForVersionable(final IVersionableHandle state, final ICustomAttributeList extAttrs, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if(state == null || extAttrs == null || extAttrs.getCustomAttributes() == null)
			throw new TeamRepositoryException(new IllegalArgumentException("One of the input parameter is null or invalid")); //$NON-NLS-1$ 
    		
		return runInTransaction(false, new IScmRunnable<ICustomAttributeList>() {
			@Override
			public ICustomAttributeList run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.saveCustomAttributesForVersionable(state, extAttrs, monitor);
			}		
		}, repoMonitor);
	}

	// Returns the component hierarchy of a workspace; parentComponents may be null.
	@Override
	public IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace, final IComponentHandle[] parentComponents, final IRepositoryProgressMonitorHandle repoMonitor)
			throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
		
		return runInTransaction(true, new IScmRunnable<IComponentHierarchyResult>() {
			@Override
			public IComponentHierarchyResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentHierarchy(workspace, parentComponents, repoMonitor);
			}
		}, repoMonitor);
	}

	// Adds and removes subcomponents of a parent component in a workspace. Both arrays are
	// required but may be empty, and streams are refused.
	@Override
	public IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace,
			final IComponentHandle parentComponent, 
			final IComponentHandle[] subcomponentsToAdd,
			final IComponentHandle[] subcomponentsToRemove,
			final IChangeSetHandle changeSet,
			final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, 
			final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
		if (parentComponent == null)
			throw new TeamRepositoryException(new IllegalArgumentException("parentComponent cannot be null")); //$NON-NLS-1$
		if (subcomponentsToAdd == null)
			throw new TeamRepositoryException(new IllegalArgumentException("subcomponentsToAdd cannot be null")); //$NON-NLS-1$
		if (subcomponentsToRemove == null)
			throw new TeamRepositoryException(new IllegalArgumentException("subcomponentsToRemove cannot be null")); //$NON-NLS-1$
		checkSyncTimes(syncTimes);
		assertNotStream(workspace, Messages.getString("ScmService.44")); //$NON-NLS-1$
		
		return runInTransaction(false, new IScmRunnable<IComponentHierarchyUpdateResult>() {
			@Override
			public IComponentHierarchyUpdateResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.updateSubcomponentData(workspace, parentComponent, subcomponentsToAdd, subcomponentsToRemove, changeSet, currentState, syncTimes, repoMonitor);
			}
		}, repoMonitor);
	}
	

	@Override
	public IBaselineHierarchyResult getBaselineHierarchy(final IBaselineHandle baselineHandle, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		// TODO - all of this parameter validation needs to be in one place so that it is done in only one
		// obvious place
		if (baselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException("baselineHandle cannot be null")); //$NON-NLS-1$
		
		// Returns the hierarchy under a baseline in a read transaction.
		return runInTransaction(true, new IScmRunnable<IBaselineHierarchyResult>() {
			@Override
			public IBaselineHierarchyResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getBaselineHierarchy(baselineHandle, repoMonitor);
			}
		}, repoMonitor);
	}
	

	@Override
	public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Suggests settings for a new workspace seeded from a stream. The defaults are a proposed
		// name built from the stream name and flags 0. For a process-area-owned stream, the
		// project configuration can replace the name pattern and read scope.
		final IWorkspace workspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(seedStream, IRepositoryItemService.COMPLETE);
		if (!workspace.isStream())
			throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmService.42"), workspace.getName())); //$NON-NLS-1$
		final NewWorkspaceConfigurationData result = ScmDto2Factory.eINSTANCE.createNewWorkspaceConfigurationData();
		result.setStream(seedStream);
		result.setProposedName(NLS.bind(Messages.getString("ScmService.43"), workspace.getName())); //$NON-NLS-1$
		result.setFlags(0);
		IAuditableHandle owner = workspace.getOwner();
		if (!(owner instanceof IProcessAreaHandle))
			return result;
		IProcessArea processArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
		IProcessConfigurationData configData = serverProcess.getProjectConfigurationData("com.ibm.team.scm.service.newWorkspaceConfigurationData"); //$NON-NLS-1$
		if (configData == null)
			return result;
		// Every matching element is applied in turn, so a later element overwrites the name or
		// flags set by an earlier one.
		for (IProcessConfigurationElement configurationElement : configData.getElements()) {
			if (!"newWorkspaceConfigurationData".equals(configurationElement.getName())) //$NON-NLS-1$
				continue;
			String namePattern = configurationElement.getAttribute("namePattern"); //$NON-NLS-1$
			if (namePattern != null && namePattern.length() > 0) {
				// ${stream-name} is always replaced. ${user-id} is replaced only if the caller's
				// contributor can be fetched; otherwise the placeholder stays in the name.
				String proposedName = namePattern.replace("${stream-name}", workspace.getName()); //$NON-NLS-1$
				if (namePattern.indexOf("${user-id}") != -1) { //$NON-NLS-1$
    				try {
    					IContributor contributor = (IContributor)getService(IRepositoryItemService.class).fetchItem(getAuthenticatedContributor(), new String[] {IContributor.USERID_PROPERTY});
    					proposedName = proposedName.replace("${user-id}", contributor.getUserId()); //$NON-NLS-1$
    				} catch (TeamRepositoryException ex) {
    				}
				}
				result.setProposedName(proposedName);
			}
			// handle the scope
			String readScope = configurationElement.getAttribute("readScope"); //$NON-NLS-1$
			// The read scope strings map to flag values: "public" to 3, "private" to 1, and
			// "project" to 5 together with the project area as read context. Any other string
			// leaves the flags unchanged.
			if (readScope != null && readScope.length() > 0) {
				if (readScope.equals("public")) { //$NON-NLS-1$
					result.setFlags(3);
				} else if (readScope.equals("private")) { //$NON-NLS-1$
					result.setFlags(1);
				} else if (readScope.equals("project")) { //$NON-NLS-1$
					result.setFlags(5);
					result.setReadContext(processArea.getProjectArea());
				}
			}
		}
		return result;
	}

	// After an accept or resume, finds conflicts on subcomponent data files, removes them from the
	// report and resolves each one. It first collects resolution actions in a read transaction,
	// then runs each action in its own write transaction. If anything was resolved, it replaces
	// the report's refresh result.
	private void resolveSubcomponentConflicts(final IWorkspaceHandle workspace, final WorkspaceUpdateReportResult updateReport, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		final UpdateReport acceptUpdateReport = (UpdateReport) updateReport.getReport();
		// collect resolutions for conflicts on subcomponent data files and drop those conflicts from the report
		Collection<IScmTransactionContextRunnable<?>> resolutionActions = runInTransaction(true, new IScmTransactionContextRunnable<Collection<IScmTransactionContextRunnable<?>>>() {
			@Override
			public Collection<IScmTransactionContextRunnable<?>> run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				Collection<IScmTransactionContextRunnable<?>> resolutionActions = NewCollection.arrayList();
				Iterator<IItemConflictReport> conflictsIterator = acceptUpdateReport.conflicts().iterator();
				// The report's conflict collection is changed in place through the iterator, so
				// the caller's report no longer lists these conflicts.
				while (conflictsIterator.hasNext()) {
					IItemConflictReport conflict = conflictsIterator.next();
					IScmTransactionContextRunnable<?> action = SubcomponentUtils.resolveIfSubcomponentDataFile(workspace, conflict, acceptUpdateReport, rtc);
					if (action != null) {
						resolutionActions.add(action);
						conflictsIterator.remove();
					}
				}
				return resolutionActions;
			}
		}, monitor);
		// Each resolution commits on its own, in the order collected.
		for (IScmTransactionContextRunnable<?> action : resolutionActions) {
			runInTransaction(false, action, monitor);
		}
		// refresh the components of the original result once resolutions have been applied
		if (!resolutionActions.isEmpty()) {
			// The new refresh covers the same components as the original result, so the client
			// sees their state after the resolutions.
			WorkspaceRefreshResult newRefreshResult = runInTransaction(true, new IScmTransactionContextRunnable<WorkspaceRefreshResult>() {
				@Override
				public WorkspaceRefreshResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
					WorkspaceRefreshResult acceptRefreshResult = updateReport.getRefreshResult();
					List<IComponentHandle> componentFilter = NewCollection.arrayList();
					for (ComponentInfo info : acceptRefreshResult.getComponents()) {
						componentFilter.add(info.getComponent());
					}
					return WorkspaceUtils.refresh(workspace, null, componentFilter, true, rtc);
				}
			}, monitor);
			updateReport.setRefreshResult(newRefreshResult);
		}
	}

	@Override
	public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Read-only delegate that reports whether hierarchical components are enabled.
		return runInTransaction(true, new IScmRunnable<Boolean>() {
			@Override
			public Boolean run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.isHierarchicalComponentsEnabled(monitorHandle);
			}
		}, monitor);
	}
}
