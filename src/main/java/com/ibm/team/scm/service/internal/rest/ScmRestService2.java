package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.changenodes.IChangeNode;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;
import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest.dto.ComponentListDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BasicProcessAreaDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.CheckInStateDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChildDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentLocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ContributorLocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.HistoryPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.LocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ProcessAreaDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ProcessRole;
import com.ibm.team.scm.common.internal.rest2.dto.ScmRest2DtoFactory;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotDTO;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.UnresolvedItemDTO;
import com.ibm.team.scm.common.internal.rest2.dto.VersionablePlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceLocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspacePlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceSearchResultDTO;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.rest.search.RestBaselineSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestChangeSetSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestComponentSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestSnapshotSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestWorkspaceSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.SearchRestUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Service methods for version 2 of the SCM REST API.
 */
@SuppressWarnings("restriction")
public class ScmRestService2 extends AbstractScmService implements IScmRestService2 {
    
    ScmRestService2PathHelper pathHelper = null;

    public ScmRestService2() {
        if (pathHelper == null) {
            pathHelper = new ScmRestService2PathHelper();
        }
    }
    
    /**
     * Every read in this class funnels through here. The true flag passed to the transaction
     * service marks the transaction as one that returns a result.
     */
    private <T> T runInTransaction(final ITransactionRunnable<T> block) throws TeamRepositoryException {
        if (block == null) {
            throw new IllegalArgumentException("block must not be null"); //$NON-NLS-1$
        }
        ITransactionService transactionService = getService(ITransactionService.class);
        return transactionService.runInTransaction(true, block);
    }
    
    // component in a workspace
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Fetch the IComponent by its Item Id 
     * </p>
     */
    public ComponentPlusDTO getComponentPlus(final ParmsGetComponentPlus parms) throws TeamRepositoryException {
        
        if (parms == null || parms.componentItemId == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // An id that is not a valid UUID makes UUID.valueOf throw IllegalArgumentException before
        // any transaction starts.
        final IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        Object transactionResult = runInTransaction(
            new ITransactionRunnable<Object>() {
                public Object run() throws TeamRepositoryException {
                    IComponent component = (IComponent)serviceHelper.getRepoItemService().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
                    // The owner record is looked up separately from the component. It supplies
                    // both the DTO's ownership data and the visibility computed below.
                    final ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(componentHandle, 
                            serviceHelper.getQueryService(), 
                            getService(IComponentMetadataProviderManagerService.class), 
                            getService(IInternalTransactionService.class),
                            getService(ITransactionService.class));
                    final ComponentOwner ownerRecord = (ComponentOwner)serviceHelper.getRepoItemService().fetchItem(ownerRecordHandle, IRepositoryItemService.COMPLETE);
                    ComponentDTO componentDTO = RestServiceUtil.createComponentDTO(serviceHelper.getRepoItemService(), component, ownerRecord);
                    // Visibility is set both on the inner component DTO and on the wrapper, so
                    // both shapes of the response carry it.
                    String visibility = getVisiblity(ownerRecord, serviceHelper);
                    componentDTO.setOptionalVisibility(visibility);
                    ComponentPlusDTO result = ScmRest2DtoFactory.eINSTANCE.createComponentPlusDTO();
                    result.setComponentDTO(componentDTO);
                    result.setVisibility(visibility);
                    return result;
                }
            }
        );
        return (ComponentPlusDTO)transactionResult;
    }

    // workspace
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Fetch the IWorkspace by its Item Id 
     * </p>
     */
    public WorkspacePlusDTO getWorkspacePlus(final ParmsGetWorkspace parms) throws TeamRepositoryException {
        if (parms == null || parms.workspaceItemId == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        final IWorkspaceHandle workspaceHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
                new ITransactionRunnable<WorkspacePlusDTO>() {
                    public WorkspacePlusDTO run() throws TeamRepositoryException {
                        WorkspaceDTO wdto = RestServiceUtil.createWorkspaceDTO(workspaceHandle, serviceHelper);
                        WorkspacePlusDTO result = ScmRest2DtoFactory.eINSTANCE.createWorkspacePlusDTO();
                        result.setWorkspaceDTO(wdto);

                        String visibility = getVisiblity(workspaceHandle, serviceHelper);
                        result.setVisibility(visibility);
                        return result;
                    }
                });
    }

    /**
     * Compute the visibility of a workspace or component owner record for presentation in REST legacy and REST 2 APIs.
     * @param itemHandle the workspace handle or component owner record to analyze
     * @param serviceHelper the REST service helper
     * @return the visibility name, per {@link IReadScope#getScopeType()} for workspaces
     * @throws TeamRepositoryException something has gone wrong
     */
    protected String getVisiblity(IManagedItemHandle itemHandle, ServiceHelperForScm serviceHelper) throws TeamRepositoryException {
        // A workspace's visibility is its read scope type. Fetching the workspace in full is
        // needed to reach the read scope.
        if (itemHandle instanceof IWorkspaceHandle) {
            Workspace ws = (Workspace)serviceHelper.getRepoItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            IReadScope readScope = ws.getReadScope();
            return readScope.getScopeType();
        } else if (itemHandle instanceof ComponentOwner) {
            ComponentOwner co = (ComponentOwner)itemHandle;
            int mode = co.getReadPermissionMode();
            // Read permission mode 2 wins over every other rule, including a contributor owner.
            // Mode 0 with a non-contributor owner means process area scope, and any other mode
            // with such an owner falls to team area private scope.
            if (mode == 2) {
                return "access_group_scope"; //$NON-NLS-1$
            }
            if (co.getOwner() instanceof IContributorHandle) {
                // can be public, private, or deferring to another scope
                UUID customContext = co.getCustomContext();
                // CUSTOM_PUBLIC is null, so it is compared by identity; CUSTOM_PRIVATE is compared
                // by value. Only those select public or private;
                // anything else defers to another scope.
                if (customContext == ReadAccessUtils.CUSTOM_PUBLIC) {
                    return "public_scope"; //$NON-NLS-1$
                }
                if (ReadAccessUtils.CUSTOM_PRIVATE.equals(customContext)) {
                    return "private_scope"; //$NON-NLS-1$
                }
                return "contributor_deferring_scope"; //$NON-NLS-1$
            }
            if (mode == 0) {
                return "process_area_scope"; //$NON-NLS-1$
            }
            return "team_area_private_scope"; //$NON-NLS-1$
        }
        // The argument is neither a workspace handle nor a full ComponentOwner item. A bare
        // ComponentOwnerHandle also lands here, so callers must pass the fetched owner record.
        throw new IllegalArgumentException();
    }

    // link a change request for a change set
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * For each ParmsAddChangeRequests.targetRepoIds[i] and ParmsAddChangeRequests.targetRepositoryURIs[i]
     * that are both non-empty, serialize them as an extra info string with ChangeSetLinks.serializeExtraInfo.
     * Use ITransactionService to runInTransaction the creation of the links that
     * go between the given change set and the targets.
     * </p>
     */
    public void postAddChangeRequests(final ParmsAddChangeRequests parms) throws TeamRepositoryException {
        RestServiceUtil.validate(parms);

        // A null workspace id is allowed and passes a null workspace handle to createLinks.
        final IWorkspaceHandle workspace = (parms.workspaceId == null) ? null : (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceId), null);
        final IChangeSetHandle changeSet = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.changeSetItemId), null);
        // process repositoryId and repositoryURI
        final String[] extraInfos = new String[parms.targetRepoIds.length];
        for (int i = 0; (i < parms.targetRepoIds.length); i++) {
            final String repoId = parms.targetRepoIds[i];
            // targetRepositoryURIs is indexed by the targetRepoIds index. It must be at least as
            // long, or this throws ArrayIndexOutOfBoundsException.
            final String repositoryURI = parms.targetRepositoryURIs[i];
            if ((repoId != null) && (repoId.length() != 0) &&
                (repositoryURI != null) && (repositoryURI.length() != 0)) {
                extraInfos[i] = ChangeSetLinks.serializeExtraInfo(repositoryURI, UUID.valueOf(repoId));
            }
        }
        ITransactionService service = getService(ITransactionService.class);
        service.runInTransaction(
            false, // no results to return
            new ITransactionRunnable<Object>() {
                public Object run() throws TeamRepositoryException {
                    IScmService scmService = getService(IScmService.class);
                    scmService.createLinks(
                        "com.ibm.team.filesystem.oslc_cm.change_request.change_set", //$NON-NLS-1$
                        workspace,
                        changeSet,
                        parms.targetOslcResourceUris,
                        parms.targetLabels,
                        extraInfos,
                        null,
                        true,
                        true,
                        null);
                    return null;
            }
        });
    }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * The code uses a cache to collect the versionable handles needed for the given operation.
     * The cache is keyed on the operation string (acquire,acquire_subtree,release,release_subtree, and destroy).
     * The next layer down is keyed on the workspace UUID.  The next layer down from that is keyed on the 
     * component UUID.  The final Collection&lt;IVersionableHandle&gt; is fed by taking the file system item 
     * item id and versionable type and namespace to derive the handle.
     * </p>
     * <p>
     * The contributor of every lock is always the currently authenticated contributor.
     * </p>
     */
    public void postUpdateLocks(final ParmsPostLocks parms) throws TeamRepositoryException {
        if (parms == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (parms.operation == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Every per-lock array is parallel to operation and must have the same length. Entry i of
        // each array describes the i-th lock request, and at least one is required.
        final int count = parms.operation.length;
        if (count < 1) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((parms.streamId == null) || (parms.streamId.length != count)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((parms.componentId == null) || (parms.componentId.length != count)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((parms.versionableNamespace == null) || (parms.versionableNamespace.length != count)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((parms.versionableItemType == null) || (parms.versionableItemType.length != count)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if ((parms.versionableItemId == null) || (parms.versionableItemId.length != count)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        final LockParameter operationParameter = ScmDtoFactory.eINSTANCE.createLockParameter();
        // prepare to collapse the lowest level of the workspace-component-versionable DTO model
        Map <String, Map <UUID, Map <UUID, Collection <IVersionableHandle>>>> cache = new HashMap <String, Map <UUID, Map <UUID, Collection <IVersionableHandle>>>>();
        // cache handles by item id
        final Map <UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        final Map <UUID, IWorkspaceHandle> streams = new HashMap<UUID, IWorkspaceHandle>();
        for (int i=0; i < count; i++) {
            final String op = parms.operation[i];
            final String itemTypeName = parms.versionableItemType[i];
            final String nsURI = parms.versionableNamespace[i];
            final String versionableId = parms.versionableItemId[i];
            final String streamId = parms.streamId[i];
            final String compId = parms.componentId[i];
            if ((op == null) ||
                (itemTypeName == null) ||
                (nsURI == null) ||
                (versionableId == null) ||
                (streamId == null) ||
                (compId == null)) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }                
            final IItemType itemType = ItemUtil.itemTypeFor(itemTypeName, nsURI);
            final IVersionableHandle versionable = (IVersionableHandle)itemType.createItemHandle(UUID.valueOf(versionableId), null);
            final IWorkspaceHandle stream = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamId), null);
            // The handle maps let each grouped UUID key be turned back into the handle built here.
            // Duplicate ids simply overwrite with an equal handle.
            streams.put(stream.getItemId(), stream);
            final IComponentHandle component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(compId), null);
            components.put(component.getItemId(), component);
            // An operation string outside the five known names leaves byOperation null. The get
            // below then fails with a NullPointerException instead of an argument error.
            Map <UUID, Map <UUID, Collection <IVersionableHandle>>> byOperation = null;
            if (op.equals("acquire")) { //$NON-NLS-1$
                byOperation = getByOperation("acquire", cache); //$NON-NLS-1$
            } else if (op.equals("acquire_subtree")) { //$NON-NLS-1$
                byOperation = getByOperation("acquire_subtree", cache); //$NON-NLS-1$
            } else if (op.equals("release")) { //$NON-NLS-1$
                byOperation = getByOperation("release", cache); //$NON-NLS-1$
            } else if (op.equals("release_subtree")) { //$NON-NLS-1$
                byOperation = getByOperation("release_subtree", cache); //$NON-NLS-1$
            } else if (op.equals("destroy")) { //$NON-NLS-1$
                byOperation = getByOperation("destroy", cache); //$NON-NLS-1$
            }
            Map <UUID, Collection <IVersionableHandle>> byStream = byOperation.get(stream.getItemId());
            if (byStream == null) {
                byStream = new HashMap <UUID, Collection <IVersionableHandle>>();
                byOperation.put(stream.getItemId(), byStream);
            }
            Collection <IVersionableHandle> byComponent = byStream.get(component.getItemId());
            if (byComponent == null) {
                byComponent = new ArrayList <IVersionableHandle>();
                byStream.put(component.getItemId(), byComponent);
            }
            byComponent.add(versionable);
        }
        // Cache keys come only from the five known operation names, so each group is added to
        // exactly one of the LockParameter lists below.
        for (Map.Entry <String, Map <UUID, Map <UUID, Collection <IVersionableHandle>>>> e :  cache.entrySet()) {
            String commandType = e.getKey();
            Map <UUID, Map <UUID, Collection <IVersionableHandle>>> byCommand = e.getValue();
            for (Map.Entry <UUID, Map <UUID, Collection <IVersionableHandle>>> e2 :  byCommand.entrySet()) {
                UUID streamId = e2.getKey();
                Map <UUID, Collection <IVersionableHandle>> byStream = e2.getValue();
                WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
                wl.setWorkspace(streams.get(streamId));
                for (Map.Entry <UUID, Collection <IVersionableHandle>> e3 :  byStream.entrySet()) {
                    UUID componentId = e3.getKey();
                    ComponentLocks cl = ScmDtoFactory.eINSTANCE.createComponentLocks();
                    cl.setComponent(components.get(componentId));
                    ContributorLocks contributor = ScmDtoFactory.eINSTANCE.createContributorLocks();
                    // Every grouped lock is attributed to the caller. The request cannot name
                    // another contributor as lock holder.
                    contributor.setContributor(getAuthenticatedContributor());
                    contributor.getVersionables().addAll(e3.getValue());
                    cl.getContributorLocks().add(contributor);
                    wl.getComponentLocks().add(cl);
                }
                if (commandType.equals("acquire")) { //$NON-NLS-1$
                    operationParameter.getToAcquire().add(wl);
                } else if (commandType.equals("acquire_subtree")) { //$NON-NLS-1$
                    operationParameter.getToAcquireSubtree().add(wl);
                } else if (commandType.equals("release")) { //$NON-NLS-1$
                    operationParameter.getToRelease().add(wl);
                } else if (commandType.equals("release_subtree")) { //$NON-NLS-1$
                    operationParameter.getToReleaseSubtree().add(wl);
                } else if (commandType.equals("destroy")) { //$NON-NLS-1$
                    operationParameter.getToDestroy().add(wl);
                }
            }
        }
        ITransactionService service = getService(ITransactionService.class);
        // All grouped lock changes are sent in one updateLocks call inside a single transaction.
        service.runInTransaction(
            false, // no results requested 
            new ITransactionRunnable<Object>() {
                public Object run() throws TeamRepositoryException {
                    IScmService scmService = getService(IScmService.class);
                    scmService.updateLocks(operationParameter, null);
                    return null;
            }
        });
    }

    /**
     * This returns the stream-level map for one operation and creates it on first use, so later
     * requests with the same operation share one map.
     */
    private Map<UUID, Map<UUID, Collection<IVersionableHandle>>> getByOperation(String key, Map<String, Map<UUID, Map<UUID, Collection<IVersionableHandle>>>> cache) {
        Map <UUID, Map <UUID, Collection <IVersionableHandle>>> byOperation = cache.get(key);
        if (byOperation == null) {
            byOperation = new HashMap <UUID, Map <UUID, Collection <IVersionableHandle>>>();
            cache.put(key, byOperation);
        }
        return byOperation;
    }

    // versionable (file or folder)
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Check the parms integrity using RestServiceUtil.validate(IScmRestService2.<xxx>parms),
     * then use runInTransaction to compute the result with RestServiceUtil.getVersionablePlusDTO0.
     * </p>
     */
    public VersionablePlusDTO getVersionablePlus(final ParmsGetVersionablePlus parms) throws TeamRepositoryException {
        RestServiceUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
            new ITransactionRunnable<VersionablePlusDTO>() {
                public VersionablePlusDTO run() throws TeamRepositoryException {
                    return RestServiceUtil.getVersionablePlusDTO0(parms, serviceHelper);
                }
            }
        );
    }

    // history (file or folder)
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Check the parms integrity using RestServiceUtil.validate(IScmRestService2.<xxx>parms),
     * then use runInTransaction to compute the result with RestServiceUtil.getHistoryPlusDTO0.
     * </p>
     */
    public HistoryPlusDTO getHistoryPlus(final ParmsGetHistoryPlus parms) throws TeamRepositoryException {
        RestServiceUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
            new ITransactionRunnable<HistoryPlusDTO>() {
                public HistoryPlusDTO run() throws TeamRepositoryException {
                    return RestServiceUtil.getHistoryPlusDTO0(parms, serviceHelper);
                }
            }
        );
    }

    // change sets
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Check the parms integrity using SearchRestUtil.validate(IScmRestService2.<xxx>parms),
     * then run the search operation in a transaction with a service helper for the client locale.
     * </p>
     */
    public ChangeSetSearchResultDTO getSearchChangeSets(final ParmsSearchChangeSets parms) throws TeamRepositoryException {
        SearchRestUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
            new ITransactionRunnable<ChangeSetSearchResultDTO>() {
                public ChangeSetSearchResultDTO run() throws TeamRepositoryException {
                    RestChangeSetSearchOperation op = new RestChangeSetSearchOperation(serviceHelper, parms);
                    return op.run(null);
                }
            }
        );
    }
    
    protected Locale getClientLocale() {
        // Only the first client locale is used. Any later preferred locales are ignored.
        return getClientLocales().nextElement();
    }
        
    // baselines
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Check the parms integrity using SearchRestUtil.validate(IScmRestService2.<xxx>parms),
     * then run the search operation in a transaction with a service helper for the client locale.
     * </p>
     */
    public BaselineSearchResultDTO getSearchBaselines(final ParmsSearchBaselines parms) throws TeamRepositoryException {
        SearchRestUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
            new ITransactionRunnable<BaselineSearchResultDTO>() {
                public BaselineSearchResultDTO run() throws TeamRepositoryException {
                    RestBaselineSearchOperation op = new RestBaselineSearchOperation(serviceHelper, parms);
                    return op.run(null);
                }
            }
        );
    }
    
    // snapshots
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Check the parms integrity using SearchRestUtil.validate(IScmRestService2.<xxx>parms),
     * then run the search operation in a transaction with a service helper for the client locale.
     * </p>
     */
    public SnapshotSearchResultDTO getSearchSnapshots(final ParmsSearchBaselineSets parms) throws TeamRepositoryException {
        SearchRestUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
            new ITransactionRunnable<SnapshotSearchResultDTO>() {
                public SnapshotSearchResultDTO run() throws TeamRepositoryException {
                    RestSnapshotSearchOperation op = new RestSnapshotSearchOperation(serviceHelper, parms);
                    return op.run(null);
                }
            }
        );
    }
    
    // search for components
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Check the parms integrity using SearchRestUtil.validate(IScmRestService2.<xxx>parms),
     * then run the search operation in a transaction with a service helper for the client locale.
     * </p>
     */
    public ComponentSearchResultDTO getSearchComponents(final ParmsSearchComponents parms) throws TeamRepositoryException {
        SearchRestUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
            new ITransactionRunnable<ComponentSearchResultDTO>() {
                public ComponentSearchResultDTO run() throws TeamRepositoryException {
                    RestComponentSearchOperation op = new RestComponentSearchOperation(serviceHelper, parms);
                    return op.run(null);
                }
            }
        );
    }
    
    // search for workspaces
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Check the parms integrity using SearchRestUtil.validate(IScmRestService2.<xxx>parms),
     * then run the search operation in a transaction with a service helper for the client locale.
     * </p>
     */
    public WorkspaceSearchResultDTO getSearchWorkspaces(final ParmsSearchWorkspaces parms) throws TeamRepositoryException {
        SearchRestUtil.validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
            new ITransactionRunnable<WorkspaceSearchResultDTO>() {
                public WorkspaceSearchResultDTO run() throws TeamRepositoryException {
                    RestWorkspaceSearchOperation op = new RestWorkspaceSearchOperation(serviceHelper, parms);
                    return op.run(null);
                }
            }
        );
    }
    
    /**
     * {@inheritDoc}
     */
    public LocksDTO getLocks(final ParmsGetLocks parms) throws TeamRepositoryException {
        return runInTransaction(
            new ITransactionRunnable<LocksDTO>() {
                public LocksDTO run() throws TeamRepositoryException {
                    return getLocks0(parms);
                }
            }
        );
    }

    private LocksDTO getLocks0(final ParmsGetLocks parms) throws TeamRepositoryException {
    	LocksDTO result = ScmRest2DtoFactory.eINSTANCE.createLocksDTO();
    	IScmQueryService scmQueryService = getService(IScmQueryService.class);
    	Long givenLockTime = parms.lockTime;
    	IContributorHandle contributorHandle = (parms.lockedByContributorId == null) ? 
    			null : (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.lockedByContributorId), null);
    	// if the contributor id and lockTime are both given, compute the values 
    	// and if they are the same, do nothing and return the lockTime value.
    	
    	// lockTime should be returned on both the null path and the non-null path.
    	
    	if ((contributorHandle != null) && 
    		(givenLockTime != null) && (givenLockTime.longValue() != 0L)) {
    		long actualLockTime = computeContributorLockTime(contributorHandle);
            // An actual lock time of 0 means none could be computed. It never counts as a match,
            // so the full search still runs.
            if ((actualLockTime != 0L) && (givenLockTime.compareTo(actualLockTime) == 0)) {
                // just pass back the same lockTime value
                result.setContributorLockTime(givenLockTime);
                return result;
            }
        } 
    	
    	IScmRestService.ParmsLockSearchCriteria searchCriteria = convert(parms);
        WorkspaceLocks[] workspaceLocksResults = RestServiceUtil.findLocks0(searchCriteria, scmQueryService);
        IRepositoryItemService itemService = getRepositoryItemServiceForScm();
        List<WorkspaceLocksDTO> results = new ArrayList <WorkspaceLocksDTO>(workspaceLocksResults.length);
        ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        for (WorkspaceLocks workspaceLocks : workspaceLocksResults) {
            IWorkspaceHandle workspaceHandle = workspaceLocks.getWorkspace();
            WorkspaceLocksDTO workspaceLocksDTO = ScmRest2DtoFactory.eINSTANCE.createWorkspaceLocksDTO();
            workspaceLocksDTO.setWorkspaceDTO(RestServiceUtil.createWorkspaceDTO(workspaceHandle, serviceHelper));
            for (ComponentLocks componentLocks : workspaceLocks.getComponentLocks()) {
                IComponent component = (IComponent)itemService.fetchItem(componentLocks.getComponent(), null);
                // hack the component because we do not have a component and ownership handle
                ComponentDTO cd = RestServiceUtil.getComponentList(Collections.singletonList(component), serviceHelper).getItems().get(0);
                // construct the ComponentLocksDTO
                ComponentLocksDTO componentLocksDTO = ScmRest2DtoFactory.eINSTANCE.createComponentLocksDTO();
                workspaceLocksDTO.getComponentLocksDTO().add(componentLocksDTO);
                componentLocksDTO.setComponentDTO(cd);
                // append the ContributorLocksDTO
                for (ContributorLocks contributorLocks : componentLocks.getContributorLocks()) {
                    ContributorLocksDTO contributorLocksDTO = ScmRest2DtoFactory.eINSTANCE.createContributorLocksDTO();
                    componentLocksDTO.getContributorLocksDTO().add(contributorLocksDTO);
                    contributorLocksDTO.setContributorDTO(RestServiceUtil.createContributorDTO(itemService, contributorLocks.getContributor()));
                    // append the versionable handles as DTOs
                    for (IVersionableHandle versionableHandle : contributorLocks.getVersionables()) {
                        // Versionables that can no longer be fetched are still reported. They
                        // appear as unresolved entries carrying id, type and namespace instead of
                        // being dropped.
                        VersionableDTO versionableDTO = lookupVersionable(workspaceHandle, component, versionableHandle, serviceHelper);
                    	if (versionableDTO != null) {
                    		contributorLocksDTO.getVersionableDTOs().add(versionableDTO);
                    	} else {
                            UnresolvedItemDTO unresolvedDTO = ScmRest2DtoFactory.eINSTANCE.createUnresolvedItemDTO();
                            unresolvedDTO.setItemId(versionableHandle.getItemId().getUuidValue());
                            unresolvedDTO.setItemType(versionableHandle.getItemType().getName());
                            unresolvedDTO.setItemNamespace(versionableHandle.getItemType().getNamespaceURI());
                            contributorLocksDTO.getUnresolvedVersionableDTOs().add(unresolvedDTO);
                    	}
                    }
                }
            }
            results.add(workspaceLocksDTO);
        }

        result.getWorkspaceLocksDTO().addAll(results);
		// The lock time is recomputed after the search and not taken from the request. With no
		// contributor given, computeContributorLockTime returns 0.
		result.setContributorLockTime(computeContributorLockTime(contributorHandle));
        return result;
    }

	/**
	 * If the given {@link IContributorHandle contributorHandle} is not null, return the contributor 
	 * lock time (0 if none exist); otherwise, return 0.
	 * @param contributorHandle
	 * @return lockTime value (0 if could not be computed)
	 * @throws TeamRepositoryException
	 */
	private long computeContributorLockTime(IContributorHandle contributorHandle) throws TeamRepositoryException {
		long result = 0L;
		if (contributorHandle != null) {
	        // query the contributor state
	        ContributorRefreshParameter p = ScmDtoFactory.eINSTANCE.createContributorRefreshParameter();
	        p.setContributor(contributorHandle);
	        ContributorRefreshResult crr = getScmService().getContributorState(p, null);
	        result = crr.getLockTime();
		}
		return result;
	}

	public static IScmRestService.ParmsLockSearchCriteria convert(ParmsGetLocks parms) {
		IScmRestService.ParmsLockSearchCriteria result = new IScmRestService.ParmsLockSearchCriteria();
		result.lockedByContributorId = parms.lockedByContributorId;
		result.streamItemIds = parms.streamItemIds;
		result.componentItemIds = parms.componentItemIds;
		result.versionableItemId = parms.versionableItemId;
		result.versionableItemType = parms.versionableItemType;
		result.versionableItemTypeNamespace = parms.versionableItemTypeNamespace;
		result.length = parms.length;
		return result;
	}
	
	/**
	 * Invoke {@link RestServiceUtil#computeVersionableDTO} on the parameters inside a {@link ServiceConfigurationProvider} generated
	 * from the arguments.  Catch the {@link ItemNotFoundException} that occurs when the {@link IVersionableHandle} 
	 * refers to an item that cannot be found, and return <code>null</code>.
	 * @param workspaceHandle
	 * @param component
	 * @param versionableHandle
	 * @param serviceHelper
	 * @return the {@link VersionableDTO} enclosing the corresponding {@link IVersionable}, or <code>null</code>
	 * @throws TeamRepositoryException something like a timeout
	 */
	private VersionableDTO lookupVersionable(IWorkspaceHandle workspaceHandle, IComponent component, 
			IVersionableHandle versionableHandle, ServiceHelperForScm serviceHelper) 
					throws TeamRepositoryException, ItemNotFoundException {
		VersionableDTO versionableDTO = null;
		try {
            ServiceConfigurationProvider scp = ServiceConfigurationProvider.FACTORY.create(workspaceHandle, component);
            IVersionable versionable = RestServiceUtil.fetch(scp, versionableHandle, serviceHelper.getScmService());
            versionableDTO = RestServiceUtil.computeVersionableDTO(versionable, null, scp, component, serviceHelper);
		} catch (ItemNotFoundException e) {
		    // the versionable no longer exists; report it as unresolved
		}
		return versionableDTO;
	}

    // baselines
    /* (non-Javadoc)
     * @see com.ibm.team.scm.common.internal.rest.IScmRestService2#getBaseline(com.ibm.team.scm.common.internal.rest.IScmRestService2.ParmsGetBaseline)
     */
    public BaselineDTO getBaseline(final ParmsGetBaseline parms) throws TeamRepositoryException {
        validate(parms);
        return runInTransaction(
            new ITransactionRunnable<BaselineDTO>() {
                public BaselineDTO run() throws TeamRepositoryException {
                    return getBaseline0(parms);
                }
            }
        );
    }

    /**
     * Test for required characteristics of the getBaseline params block.
     * @param parms
     */
    private void validate(final ParmsGetBaseline parms) {
        /* required parms */
        RestServiceUtil.required(parms.baselineItemId, "baselineItemId"); //$NON-NLS-1$
    }

    private BaselineDTO getBaseline0(ParmsGetBaseline parms) throws TeamRepositoryException {
        IBaselineHandle handle = (IBaselineHandle)IBaseline.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.baselineItemId), null);
        IRepositoryItemService iris = getRepositoryItemServiceForScm();
        // Fetch the baseline itself.
        IBaseline baseline = (IBaseline)iris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // Fetch the component.
        IComponent comp= (IComponent)iris.fetchItem(baseline.getComponent(), IRepositoryItemService.COMPLETE);
        ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        ComponentOwnerHandle ownerHandle = serviceHelper.getScmService().getComponentOwnerRecord((ComponentHandle)comp);
        // fetch the component owner for visibility
        ComponentOwner owner = (ComponentOwner)serviceHelper.getRepoItemService().fetchItem(ownerHandle, IRepositoryItemService.COMPLETE);
        // create the component DTO
        ComponentDTO compDTO = RestServiceUtil.createComponentDTO(iris, comp, owner);
        // create the baseline DTO
        BaselineDTO result = RestServiceUtil.createBaselineDTO(serviceHelper, baseline, compDTO);
        if (parms.includeComponentRoots == true) {
            // compute the resource state and its contributor DTO in two batches
            ServiceConfigurationProvider scp = ServiceConfigurationProvider.FACTORY.create(baseline); 
            IScmService scm = serviceHelper.getScmService();
            FolderEntryReport rootItems = scm.configurationChildEntriesForRoot(scp, null, null);
            Map<String, IVersionableHandle> entries = rootItems.getEntries();
            // With no root entries, no fetch is made and the optional roots list stays empty.
            if (entries.size() > 0) {
            	// The versionable states are fetched in one batch and the contributors in a second
            	// batch, instead of one fetch per root entry.
            	IVersionable[] fetched = scm.fetchStates(entries.values().toArray(new IVersionableHandle[entries.size()]), IScmService.COMPLETE, null);
            	Map<UUID,IContributorHandle> contribHandles = new HashMap<UUID, IContributorHandle>();
            	for (IVersionable f: fetched) {
            		// fetchStates may return null slots for states that could not be fetched, so
            		// those roots are skipped here and again below.
            		if (f != null) {
                    	IContributorHandle contrib = f.getModifiedBy();
                    	// Keying by item id removes duplicates, so a contributor who modified
                    	// several roots is fetched only once.
                    	contribHandles.put(contrib.getItemId(), contrib);
            		}
            	}
            	IItem[] fullContribs = iris.fetchItems(contribHandles.values().toArray(new IContributorHandle[contribHandles.size()]), IRepositoryItemService.COMPLETE);
            	Map<UUID,IContributor> contribs = new HashMap<UUID, IContributor>();
            	for (IItem c : fullContribs) {
            		if (c != null) {
                		IContributor contrib = (IContributor)c;
                		contribs.put(contrib.getItemId(), contrib);
            		}
            	}
            	for (IVersionable versionable : fetched) {
            		if (versionable != null) {
                		IContributorHandle modifiedBy = versionable.getModifiedBy();
                		// If the contributor fetch returned null, contrib is null here and is
                		// passed on to createContributorDTO as null.
                		IContributor contrib = contribs.get(modifiedBy.getItemId());
                		ChildDTO child = RestServiceUtil.createChildDTO(versionable, RestServiceUtil.createContributorDTO(contrib));
                		result.getOptionalRoots().add(child);
            		}
            	}
            }
        }
        return result;
    }

    // snapshots
    /* (non-Javadoc)
     * @see com.ibm.team.scm.common.internal.rest.IScmRestService2#getSnapshot(com.ibm.team.scm.common.internal.rest.IScmRestService2.ParmsGetSnapshot)
     */
    public SnapshotDTO getSnapshot(final ParmsGetSnapshot parms) throws TeamRepositoryException {
        validate(parms);
        return runInTransaction(
            new ITransactionRunnable<SnapshotDTO>() {
                public SnapshotDTO run() throws TeamRepositoryException {
                    return getSnapshot0(parms);
                }
            }
        );
    }

    /**
     * Test for required characteristics of the getSnapshot params block.
     * @param parms
     */
    private void validate(ParmsGetSnapshot parms) {
        /* required parms */
        RestServiceUtil.required(parms.snapshotItemId, "snapshotItemId"); //$NON-NLS-1$
    }
    
    private SnapshotDTO getSnapshot0(final ParmsGetSnapshot parms) throws TeamRepositoryException {
        IBaselineSetHandle handle = (IBaselineSetHandle)IBaselineSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.snapshotItemId), null);
        IRepositoryItemService itemService = getRepositoryItemServiceForScm();
        IBaselineSet baselineSet = (IBaselineSet)itemService.fetchItem(handle, null);
        ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return RestServiceUtil.createSnapshotDTO(serviceHelper, baselineSet);
    }

    public ChangeSetPlusDTOAndChangeSet getChangeSetPlus(final ParmsGetChangeSetPlus parms) throws TeamRepositoryException {
        validate(parms);
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(
            new ITransactionRunnable<ChangeSetPlusDTOAndChangeSet>() {
                public ChangeSetPlusDTOAndChangeSet run() throws TeamRepositoryException {
                    return RestServiceUtil.getChangeSetPlus0(parms, serviceHelper);
                }
            }
        );
    }

    /**
     * Test for required characteristics of the getChangeSetPlus params block.
     * @param parms
     */
    private void validate(ParmsGetChangeSetPlus parms) {
        /* required parms */
        RestServiceUtil.required(parms.changeSetPath, "changeSetPath"); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public IJazzProxy lookup(final String uri) throws TeamRepositoryException {
        final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
        return runInTransaction(new ITransactionRunnable<IJazzProxy>() {
            public IJazzProxy run() throws TeamRepositoryException {
                return JazzProxy.lookup(uri, serviceHelper);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public PropertyResult getProperties(final IJazzProxy proxy, final PropertyRequest propertyRequest, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        if (proxy == null) {
            throw new IllegalArgumentException("proxy must not be null"); //$NON-NLS-1$
        }
        if (proxyPropertyHelper == null) {
            throw new IllegalArgumentException("proxyPropertyHelper must not be null"); //$NON-NLS-1$
        }
        return runInTransaction(new ITransactionRunnable<PropertyResult>() {
            public PropertyResult run() throws TeamRepositoryException {
                return proxy.getProperties(propertyRequest, proxyPropertyHelper);
            } 
        });
    }

    /**
     * {@inheritDoc}
     */
    public PropertyResult compare(final IJazzProxy proxy, final IJazzProxy other, final PropertyRequest propertyRequest, final ProxyPropertyHelper proxyPropertyHelper) throws TeamRepositoryException {
        return runInTransaction(new ITransactionRunnable<PropertyResult>() {
            public PropertyResult run() throws TeamRepositoryException {
                return proxy.compare(other, propertyRequest, proxyPropertyHelper);
            } 
        });
    }

    private static final Set<String> COLLECTION_WORDS = new HashSet<String>(Arrays.asList("changeSet", "component", "lock", "snapshot", "stream", "workspace")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    
	/**
	 * Return <code>true</code> if the given <code>uri</code> is a URI for a collection.
	 * @param uri
	 * @return <code>true</code> if the first path segment of the uri names a collection
	 */
	public static boolean isCollectionUri(String uri) {
		// Only the first path segment is tested. For example, "stream/abc/def" gives "stream",
		// which is a collection word; a leading '/' gives an empty first segment, which is not.
		String[] segments = uri.split("/", 2); //$NON-NLS-1$
		return COLLECTION_WORDS.contains(segments[0]);
	}
	
	@Override
	public IVersionable getVersionableByPath(String workspaceItemId, String componentItemId, String pathWithEncodedSegments) throws TeamRepositoryException {
        IWorkspaceHandle workspaceHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceItemId), null);
        IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentItemId), null);
        // Drop any leading '/' character
        String relativePath = pathWithEncodedSegments.startsWith("/") ? pathWithEncodedSegments.substring(1) : pathWithEncodedSegments;  //$NON-NLS-1$
        String versionablePath = pathHelper.computeVersionableUriPathUsingEncodedSegments(workspaceHandle, componentHandle, relativePath.split("/")); //$NON-NLS-1$
        return RestServiceUtil.getVersionableUtil(versionablePath, new ServiceHelperForScm(this, getClientLocale()));
	}

	@Override
	public IVersionable getVersionableById(String workspaceItemId, String componentItemId, IItemType itemType, String itemId, String stateId) throws TeamRepositoryException {
        IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentItemId), null);
        UUID stateUuid = (stateId == null) ? null : UUID.valueOf(stateId);
        IVersionableHandle versionableHandle = (IVersionableHandle)itemType.createItemHandle(UUID.valueOf(itemId), stateUuid);
        
        
        IWorkspaceHandle handleToUse = null;
        // A null state id means the current state within the workspace is wanted. When a state id
        // is given, the workspace handle stays null and the path is built without it.
        if (stateId == null) {
            handleToUse = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceItemId), null);
        }
        
        
        String versionablePath = pathHelper.computeVersionableUriPath(handleToUse, componentHandle, versionableHandle);
        return RestServiceUtil.getVersionableUtil(versionablePath, new ServiceHelperForScm(this, getClientLocale()));
	}

    public CheckInStateDTO[] getChangeSetCheckinHistory(final ParmsGetChangeSetCheckinHistory parms) throws TeamRepositoryException {
        if ((parms == null) || (parms.changeSetId == null) || (parms.versionableId == null)) {
            throw new TeamRepositoryException(new IllegalArgumentException());  
        }
        ITransactionService service = getService(ITransactionService.class);
        return service.runInTransaction(
                false,
                new ITransactionRunnable<CheckInStateDTO[]>() {
                    public CheckInStateDTO[] run() throws TeamRepositoryException {
                        ServiceHelperForScm helper = new ServiceHelperForScm(ScmRestService2.this, getClientLocale());
                        // Each result slot follows the index of the states list. The id map lets
                        // each DTO refer to the other nodes by number.
                        ArrayList <? extends IChangeNode> states = RestServiceUtil.getChangeSetCheckinHistory(helper, parms.changeSetId, parms.versionableId);
                        CheckInStateDTO[] result = new CheckInStateDTO[states.size()];
                        // create handle to Integer map for the list
                        HashMap<IChangeNode, Integer> idMap = RestServiceUtil.createChangeNodeIdMap(states);
                        for (int i = 0; (i < result.length); i++) {
                            result[i] = RestServiceUtil.createCheckInStateDTO(states.get(i), idMap);
                        }
                        return result;
                    }
                    
                });
    }

    @Override
	public ComponentListDTO getComponentsById(final ParmsGetComponentsById parm) throws TeamRepositoryException {
    	SearchRestUtil.validate(parm);
    	final ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
    	final List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(parm.componentItemIds.length);
    	for (String itemId: parm.componentItemIds) {
            IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
    		componentHandles.add(componentHandle);
    	}
    	return runInTransaction(
    	    new ITransactionRunnable<ComponentListDTO>() {
            public ComponentListDTO run() throws TeamRepositoryException {
                List <IComponent> components = new ArrayList<IComponent>(componentHandles.size());
                // fetch the components in bulk
                IItem[] componentArray = serviceHelper.getRepoItemService().fetchItems(componentHandles.toArray(new IComponentHandle[0]), IRepositoryItemService.COMPLETE);
                for (IItem component : componentArray) {
                    // skip components that could not be fetched
                    if (component != null) {
                        components.add((IComponent)component);
                    }
                }
                return RestServiceUtil.getComponentList(components, serviceHelper);
            }
        });
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * For each Project Area Jazz model structure, apply the name and repository item id of
     * the project area to the corresponding DTO structure.  A criterion is always added that the
     * <code>archived</code> attribute of the project area equals <code>includeArchived</code> from the
     * <code>parms</code>.  If there is a positive length <code>nameFilter</code>, 
     * add a case-insensitive-like criterion for the name of the project area. 
     * </p>
     * <p>
     * Construct an array of local parameters to run the query.  The query service 
     * assumes that parameters in the predicate have indexes relative to the entire set of parameters
     * used over the entire query, rather than one at a time.  Consequently, the order of parameters
     * consumed by the predicate is the <code>includeArchived</code> criterion first, and {@link BaseProjectAreaQueryModel.ProjectAreaQueryModel#name() name}
     * second.  So when this parameter set array is built, the parameter for the <code>includeArchived</code> attribute is 
     * always first, and the one for the <code>name</code> attribute is second.
     * </p>
     * <p>
     * The default starting index is 0 and the default page size is 512.
     * </p>
     * <p>
     * Use the repository query service to run a query for the resulting set of available Project Areas.
     * </p>
     * <p>
     * Load the returned set into the REST-ready DTO structures for return to the user agent.
     * </p>
     */
    public BasicProcessAreaDTO[] getAllProjectAreas(ParmsGetAllProjectAreas parms) throws TeamRepositoryException {
        BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IDataQuery paQuery = IDataQuery.FACTORY.newInstance(queryModel);
        Object[] parameters = updateQuery(paQuery, queryModel, parms);
        
        // A missing size defaults to 512 rows and a missing start index to 0. The values are boxed
        // here, so both still pass as Integer to the query service.
        Integer size = (parms.size == null) ? 512 : parms.size.intValue();  
        Integer startIndex = (parms.startIndex == null) ? 0 : parms.startIndex.intValue();
        
        // The query's parameters array must match the predicate's argument order across the whole
        // query: includeArchived first, then the name filter only when one was added.
        IDataQueryPage currentDataPage = getRepositoryQueryService().queryData(paQuery, parameters, size); 
        // fast forward to the requested starting index
        if (startIndex.intValue() > 0) {
	        // The first page is always fetched before any skipping. A start index above zero
	        // re-reads from the same token, so with startIndex 20 and size 512 the rows returned
	        // are 20 through 531 of the ordered result.
	        currentDataPage = (IDataQueryPage) getRepositoryQueryService().fetchPage(currentDataPage.getToken(), startIndex, size);
        }
        int resultCount = currentDataPage.getSize();		
		BasicProcessAreaDTO[] dtos = new BasicProcessAreaDTO[resultCount];		
		for (int currentIndex=0; currentIndex < resultCount; currentIndex++) {
			IDataRow currentRow = currentDataPage.getRow(currentIndex);
			// These correspond to the queryModel specified order of the name and itemID select()'s:
	        BasicProcessAreaDTO dto = ScmRest2DtoFactory.eINSTANCE.createBasicProcessAreaDTO();
	        // Column indexes follow the select() order in updateQuery, with the name first and the
	        // item id second.
	        dto.setName(currentRow.getString(0));
	        dto.setItemID(currentRow.getString(1));
	        dtos[currentIndex] = dto;
		}
        return dtos;		
	}
	
	private Object[] updateQuery (IDataQuery paQuery, BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel, ParmsGetAllProjectAreas parms) {
	    
	    // Filter on the archived flag matching parms.includeArchived.
	    int paramSize = 1;
	    // This archived criterion is always present and uses the first boolean argument slot. Its
	    // value is parms.includeArchived, so when includeArchived is false only non-archived
	    // project areas match.
	    IPredicate paPredicate = queryModel.archived()._eq(paQuery.newBooleanArg());
	    
	    // check for buggy REST client giving a filter string that is empty
        if (parms.nameFilter != null && parms.nameFilter.length() > 0) {
            paPredicate = paPredicate._and(queryModel.name()._ignoreCaseLike(paQuery.newStringArg()));
            paramSize++;
        }
    
        // Build an array of parameters because they are dynamic based on filer options
        Object[] parameters = new Object[paramSize];
        
        int paramIndex = 0;
        // The parameter order must follow the order the arguments were created above. If the name
        // argument were created first, the boolean and string values would bind to the wrong
        // slots.
        parameters[paramIndex++] = parms.includeArchived;
        if (paramSize > 1) {
            parameters[paramIndex++] = parms.nameFilter;
        }
        
        paQuery.filter(paPredicate);
        // Get distinct values
        paQuery.distinct();
        // Sort by name
        paQuery.orderByAsc(queryModel.name());
        // Request Project Area name (alphabetical order)
        paQuery.select(queryModel.name());
        // Request Project Area itemID's
        paQuery.select(queryModel.itemId());

        return parameters;
	}
	
	private IQueryService getRepositoryQueryService() {
	    return getService(IQueryService.class);
	}

	/**
     * {@inheritDoc}
     * 
     * <p>
     * Implementation notes:
     * </p>
     * <p>
     * Find the root Project Area using the provided UUID directly.  If the UUID has illegal hex-digits, syntax
     * or structure, convert the resulting {@link IllegalArgumentException} to a corresponding {@link TeamRepositoryException}
     * and throw it.
     * </p>
     * <p>
     * Convert the root Project Area handle to a full {@link ProcessArea process area} and convert it to a 
     * {@link ProcessAreaDTO process area DTO}.
     * </p>
     * <p>
     * Get the Project Area handle hierarchy and add the relevant information into a Java Map
     * for relevant {@link ProcessArea process areas} and corresponding {@link ProcessAreaDTO process area DTO}s.
     * </p>
     * <p>
     * If the <code>parms</code> indicate <code>includeDetailsForChildren</code> has been set to <code>true</code>
     * then fetch the {@link IServerProcess server process} for each Process Area and fetch the array of {@link IRole2 
     * process roles}.  For every role in the array, create an {@link ProcessRole} instance and load the id of
     * the role and its label.  Add it to the roles of the corresponding process area DTO object.
     * </p>
     * <p>
     * If the <code>parms</code> indicate <code>includeDetailsForChildren</code> has been set to <code>false</code>
     * then just fetch the {@link IServerProcess server process} for the requested Process Area itself, and do the
     * follow-on work of extracting the roles.
     * </p>
     */
    public ProcessAreaDTO getProcessAreaRolesAndHierarchy(
            ParmsGetProcessAreaRolesAndHierarchy parms) throws TeamRepositoryException {
        UUID processAreaUUID;
        try {
            // A malformed UUID is rethrown as a TeamRepositoryException so that callers see the
            // same exception type as for other request errors.
            processAreaUUID = UUID.valueOf(parms.itemID);
        } catch (IllegalArgumentException e) {
            // Invalid UUID, convert IAE to TRE
            throw new TeamRepositoryException(e);
        }
        IItemHandle paHandle = IProjectArea.ITEM_TYPE.createItemHandle(processAreaUUID, null);
        ProcessArea pa = (ProcessArea) getRepositoryItemServiceForScm().fetchItem(paHandle, IRepositoryItemService.COMPLETE);
        
        ProcessAreaDTO dto = createDTO(pa);
        
        // Holds Map of all relevant ProcessArea and ProcessAreaDTO's collected here.
        ItemHandleAwareHashMap childrenMap = new ItemHandleAwareHashMap();
        
        // A team area is resolved to its owning project area because only the project area holds
        // the team hierarchy.
        IProjectArea project = getProjectArea(pa);
        updateChildren(childrenMap, dto, project, pa);
        
        // Include the roles either for each process area or for the specified process area
        if (parms.includeDetailsForChildren){
        	createRolesForChildren(childrenMap, project, pa);
        } else {
        	createRoles(dto, pa);
        }
        return dto;
	}

	private void createRolesForChildren(ItemHandleAwareHashMap childrenMap,
			IProjectArea project, ProcessArea pa) throws TeamRepositoryException {
        // Visit all that were collected above
        Set<IProcessArea> processAreas = childrenMap.keySet();
        for (IProcessArea processArea : processAreas) {
        	createRoles((ProcessAreaDTO) childrenMap.get(processArea), processArea);
        }
	}

	private void createRoles(ProcessAreaDTO dto, IProcessArea processArea) throws TeamRepositoryException{
		IServerProcess serverProcess = getProcessService().getServerProcess(processArea);
        // Each role becomes one ProcessRole entry, appended to whatever roles the DTO already
        // holds.
        IRole2[] roles = (IRole2[]) serverProcess.getRoles(processArea);
        List<ProcessRole> rolesList = dto.getRoles();
        for (int i = 0; i < roles.length; i++) {
        	rolesList.add(createRoleDTO(roles[i]));
        }
	}

	private void updateChildren(ItemHandleAwareHashMap childrenMap, ProcessAreaDTO dto,
			IProjectArea project, ProcessArea pa)
			throws TeamRepositoryException {
		ITeamAreaHierarchy hierarchy =  project.getTeamAreaHierarchy();
        // Set for Project Areas
        Set<ITeamAreaHandle> children = null;
        // A project area starts from the hierarchy roots and a team area from its direct children.
        // For any other type, children stays null and no children are added.
        if (pa instanceof IProjectArea) {
            children = hierarchy.getRoots();
        } else if (pa instanceof ITeamArea) {
			children = hierarchy.getChildren((ITeamAreaHandle)pa);
		}
		childrenMap.put(pa, dto);
		createChildren(childrenMap, hierarchy, children, dto);
	}

	/**
	 * Create the DTOs for the given <code>children</code> and, recursively, for their descendants.  
	 * Use the <code>hierarchy</code> to find the children of the interior teams and 
	 * use the <code>dto</code> to accept the child DTO structures as they are created.  
	 * The <code>childrenMap</code> mutates with additional entries for the descendant 
	 * process areas and process area DTOs.
	 * @param childrenMap
	 * @param hierarchy
	 * @param children
	 * @param dto
	 * @throws TeamRepositoryException
	 */
	private void createChildren(ItemHandleAwareHashMap childrenMap,
			ITeamAreaHierarchy hierarchy, Set<ITeamAreaHandle> children,
			ProcessAreaDTO dto) throws TeamRepositoryException {
		if (children == null || children.size() == 0) {
			return;
		}
		// fetch the non-archived children, sorted by name
		List<ProcessArea> processAreas = getChildrenList(children);
		for (ProcessArea processArea : processAreas) {
			ProcessAreaDTO childDTO = createDTO(processArea);
			dto.getChildren().add(childDTO);
			childrenMap.put(processArea, childDTO);
	        // The recursion walks down the hierarchy depth first. Archived team areas are filtered
	        // out by getChildrenList, so their whole subtree is left out as well.
	        children = hierarchy.getChildren((ITeamAreaHandle)processArea);
			createChildren(childrenMap, hierarchy, children, childDTO);
		}
	}
	
	/**
	 * Fetch the instances of {@link ProcessArea} corresponding to the given
	 * <code>children</code> set of {@link ITeamAreaHandle}s, and return a sorted
	 * view of the non-archived {@link ProcessArea}s.  They are sorted by name.
	 * @param children
	 * @return the distinct children of the given parent
	 * @throws TeamRepositoryException
	 */
	private List<ProcessArea> getChildrenList(Set<ITeamAreaHandle> children)
			throws TeamRepositoryException {
		IItem[] teamAreas = getRepositoryItemServiceForScm()
				.fetchItems(
						children.toArray(new IItemHandle[children.size()]),
						IRepositoryItemService.COMPLETE);
		List<ProcessArea> processAreas = new ArrayList<ProcessArea>();
		for (int i = 0; i < teamAreas.length; i++) {
            ProcessArea processArea = (ProcessArea) teamAreas[i];
			// Children that could not be fetched come back as null slots and are skipped along
			// with archived ones.
			if (processArea != null) {
				if (!processArea.isArchived()) {
					processAreas.add(processArea);
				}
			}
		}
		Collections.sort(processAreas, new Comparator<ProcessArea>() {

			public int compare(ProcessArea leftIItem, ProcessArea rightIItem) {
				// Names are compared case-sensitively, so uppercase names sort before lowercase
				// ones.
				return leftIItem.getName().compareTo(rightIItem.getName());
			}
		});
		return processAreas;
	}

	private ProcessAreaDTO createDTO(ProcessArea pa) {
		ProcessAreaDTO dto = ScmRest2DtoFactory.eINSTANCE.createProcessAreaDTO();
        dto.setName(pa.getName());
        dto.setItemID(pa.getItemId().getUuidValue());
		return dto;
	}
	
	private ProcessRole createRoleDTO(IRole2 role) {
		ProcessRole roleDTO = ScmRest2DtoFactory.eINSTANCE.createProcessRole();
        roleDTO.setId(role.getId());
        roleDTO.setName(role.getRoleLabel());
		
		return roleDTO; 
	}

	private IProjectArea getProjectArea(ProcessArea pa) throws TeamRepositoryException {
		IProjectArea projectArea = null;
        if (pa instanceof IProjectArea)	{
        	projectArea = (IProjectArea) pa;
        } else if (pa instanceof ITeamArea) {
           ITeamArea ta = (ITeamArea) pa;
           projectArea = (IProjectArea) getRepositoryItemServiceForScm().fetchItem(
        		   ta.getProjectArea(), IRepositoryItemService.COMPLETE);
        }
		return projectArea;
	}
}
