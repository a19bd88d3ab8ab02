package com.ibm.team.scm.service.internal;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.AcceptSuspendedChangeSetException;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.CompletedChangeSetException;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.HierarchicalComponentsChangeNotPermittedException;
import com.ibm.team.scm.common.HierarchicalComponentsDisabledException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.IllegalSuspendException;
import com.ibm.team.scm.common.InvalidWorkspaceOperationException;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.OutstandingConflictsException;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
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
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntry;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Suspended;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ClonedChangeSet;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ComponentizedAncestorReport;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;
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
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.PrivateScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.SynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSourcesPage;
import com.ibm.team.scm.common.internal.dto2.CustomAttributeList;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.compare.IChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.compare.LocalWorkspaceData;
import com.ibm.team.scm.service.internal.compare.RemoteChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.content.VersionedContentService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVItem;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUItem;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VChange;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.CompareBaselineConfigsOperation;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.CrossComponentMoveOperation;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.operations.GetMergedBaselineHistoryOperation;
import com.ibm.team.scm.service.internal.operations.RelocateChangesOperation;
import com.ibm.team.scm.service.internal.operations.ResumeOperation;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.operations.SnapshotCompareCommonCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.SnapshotCompareCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.WsCompareCommonCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.WsCompareCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.patch.AbortCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.AcceptChangeSetsWithGapsOperation;
import com.ibm.team.scm.service.internal.patch.ApplyAsCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.CompleteCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.FetchCurrentPatchesOperation;
import com.ibm.team.scm.service.internal.patch.ProcessAcceptQueueOperation;
import com.ibm.team.scm.service.internal.patch.RemoveChangeSetLinksOperation;
import com.ibm.team.scm.service.internal.patch.UpdateCurrentPatchOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.AcceptQueueServiceHelper;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetLinkUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import com.ibm.team.scm.service.internal.utils.DiscardImpl;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.FoldersBaselineMapUtility;
import com.ibm.team.scm.service.internal.utils.GapUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.StateUtils;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.SyncReportUtils;
import com.ibm.team.scm.service.internal.utils.UpdateReportUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import com.ibm.team.scm.service.internal.validation.HistoryValidator;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Serves several SCM service interfaces over a single transaction context; every read, write and
 * lock in this class goes through rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,  IScmHistoryValidationService {
    
    private final ScmTransactionContext rtc;

    /**
     * Both flags are read once, when the class loads. Only the value "true", in any letter case,
     * turns a flag on; a missing or other value leaves it false, and later changes to the property
     * have no effect.
     */
    public static boolean FETCH_CHANGE_SETS_NOT_CHANGES;
    private static boolean INCLUDE_HIDDEN_COMPONENTS;
    
    static {
        String prop = "com.ibm.team.scm.fetchChangeSetsNotChanges"; //$NON-NLS-1$
        String defaultValue = "false"; //$NON-NLS-1$
        String value = System.getProperty(prop, defaultValue);
        if ("true".equalsIgnoreCase(value)) { //$NON-NLS-1$
            FETCH_CHANGE_SETS_NOT_CHANGES = true;
        } else {
            FETCH_CHANGE_SETS_NOT_CHANGES = false;
        }
        
        prop = "com.ibm.team.scm.includeHiddenComponents"; //$NON-NLS-1$
        value = System.getProperty(prop, defaultValue);
        if ("true".equalsIgnoreCase(value)) { //$NON-NLS-1$
            INCLUDE_HIDDEN_COMPONENTS = true;
        } else {
            INCLUDE_HIDDEN_COMPONENTS = false;
        }
    }

    protected IRepositoryDataMediator getTxMediator() {
        return rtc.getMediator();
    }
    
    public ScmServiceInternal(ScmTransactionContext rtc) {
        this.rtc = rtc;
    }
    
    @Override
    public IComponent createComponent(String componentName, IAuditableHandle ownerHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        rtc.checkCancelled(monitor);

        Component c = ScmFactory.eINSTANCE.createComponent();
        // The component is added to the transaction before its name is checked, so a rejected name
        // fails the call after the item already exists in it.
        rtc.initAndAddNewItem(c);
        // Passes null where renameComponent passes the component's own handle.
        ComponentUtils.checkComponentName(rtc, null, componentName);
        c.setRealName(componentName);
        
        ComponentOwner owner = ScmFactory.eINSTANCE.createComponentOwner();
        rtc.initAndAddNewItem(owner);
        owner.setComponent(c);
        owner.setOwner(ownerHandle);
        // Only components owned by a contributor start private, and not for a pure 3.0 client;
        // process-area owners leave the custom context unset.
        if ( ownerHandle instanceof IContributorHandle && !CompatibilityUtil.isPure30Client()) {
            owner.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        }
        
        // setup the initial root folder
        Folder folder = ScmFactory.eINSTANCE.createFolder();
        // The root folder is not added with initAndAddNewItem; it is persisted by
        // internalSaveVersionable below, after it is attached to the component.
        folder.initNew();
        folder.setContextId(IContext.APPLICATION_MANAGED);

        c.setRootFolder(folder);
        ContributorHandle contributor = rtc.getLoggedInContributorHandle();
        VersionableHandle folderHandle = internalSaveVersionable(rtc, folder, contributor, false);
        
        ChangeSet changeSet = ScmFactory.eINSTANCE.createChangeSet();
        rtc.initAndAddNewItem(changeSet);
        // The component's first change set is created already inactive, holding only the root
        // folder addition.
        changeSet.setActive(false);
        changeSet.setComponent(c);
        changeSet.setComment(NLS.bind(Messages.getString("ScmServiceInternal.0"), componentName)); //$NON-NLS-1$
        changeSet.setOwner(contributor);
        changeSet.setLastUpdatedDate(rtc.getTransactionTime());
        
        Change change = ScmFactory.eINSTANCE.createChange();
        change.setItem(folderHandle);
        change.setKind(1); // addition of the root folder
        change.setAfter(folderHandle.getStateId());
        changeSet.changes().add(change);
        // The root folder state gets its version number here, because it never passes through a
        // normal check-in.
        rtc.assignVersionIdentifier(folderHandle.getItemId(), folderHandle.getStateId(), StateUtils.getNextVersionNumber(rtc, folderHandle.getItemId()));
        
        // A null parent makes this change set the first node of the component's history graph; the
        // configuration and the initial baseline both hang off it.
        HistoryGraphNode hgn = rtc.createGraphNode(changeSet, null);
        
        // create a configuration based on this
        Configuration config = rtc.createConfiguration(hgn, true);
        
        // create our initial state selection
        StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
        ss.setItem(folderHandle);
        ss.setState(folderHandle.getStateId());
        
        // The initial configuration selects exactly one state, the root folder, with nothing
        // deleted or modified.
        rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
            @Override
            public Collection<StateSelection> getAdditions() {
                return Collections.singletonList(ss);
            }
            @Override
            public List<StateSelection> getDeletions() {
                return Collections.<StateSelection>emptyList();
            }
            @Override
            public List<StateSelection> getModifications() {
                return Collections.<StateSelection>emptyList();
            }
        });
        
        Baseline bl = ScmFactory.eINSTANCE.createBaseline();
        rtc.initAndAddNewItem(bl);
        bl.setComponent(c);
        bl.setRealName(Messages.getString("ScmServiceInternal.15")); //$NON-NLS-1$
        bl.setComment(NLS.bind(Messages.getString("ScmServiceInternal.1"), componentName)); //$NON-NLS-1$
        ChangeHistoryHandle changeHistoryHandle = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        // The baseline points at the graph node twice: by item id through the history handle, and
        // by hash identifier.
        changeHistoryHandle.setItemId(hgn.getId());
        bl.setHistory(changeHistoryHandle);
        bl.setHistoryGraphNode(hgn.getHashIdentifier());
        bl.setId(BaselineUtils.computeMaxid(c, rtc));
        bl.setOwner(ownerHandle);
        
        bl.setCreator(contributor);
        bl.setCreationDate(rtc.getTransactionTime());
        
        c.setInitialBaseline(bl);

        // Constraints are checked only after every property is set, so the baseline must be
        // checked before the component that references it is.
        ValidationUtils.checkPropertyConstraints(bl);
        ValidationUtils.checkPropertyConstraints(c);
        
        // Only process-area owners get a change event; a contributor-owned component is created
        // silently.
        if (ownerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea)rtc.fetchLatest(ownerHandle);
            // Names are escaped as XML text before binding, and the bound title is truncated to
            // the change event title limit.
            String title = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.16"), //$NON-NLS-1$
                            new Object[] { sanitize(rtc.getLoggedInContributor().getName()), sanitize(c.getName()) }));
            ScmChangeEventUtils.createChangeEvent(rtc, c, "com.ibm.team.scm.eventCategory.newComponent", title, title, processArea, //$NON-NLS-1$
                    15724800000L, null, null);
        }
        // Checked again at the end so a cancel during the work above still aborts the transaction
        // before anything is returned.
        rtc.checkCancelled(monitor);

        // Well then return our new guy
        return c;
    }

    @Override
    public IComponent renameComponent(IComponentHandle componentHandle, final String newName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);

        // only bother to check the name if it has changed
        String oldName = component.getName();
        Component workingCopy = (Component)rtc.getWorkingCopy(component);
        // Skipping the check for an unchanged name keeps a rename to the same name from clashing
        // with the component itself; the comparison is case-sensitive, so a change of case is
        // still checked.
        if ( !oldName.equals(newName)) {
            ComponentUtils.checkComponentName(rtc, componentHandle, newName);
        }
        // Set even when unchanged, so the property constraints below always run against the
        // requested name.
        workingCopy.setRealName(newName);
        ValidationUtils.checkPropertyConstraints(workingCopy);
        rtc.checkCancelled(monitor);

        ComponentOwnerHandle ownerHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner owner = (ComponentOwner) rtc.fetchLatest(ownerHandle);
        // The event goes to the current owner's process area; a contributor owner gets none.
        if (owner.getOwner() instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea)rtc.fetchLatest(owner.getOwner());
            String title = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.17"), //$NON-NLS-1$
                            new Object[] { sanitize(rtc.getLoggedInContributor().getName()), sanitize(oldName), sanitize(newName) }));
            ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.name", title, title, processArea, //$NON-NLS-1$
                    15724800000L, null, null);
        }
        return workingCopy;
    }    
    /**
     * Turns plain text into its XML text form so a name containing markup characters is shown as
     * text in the event title.
     */
    private String sanitize(String s) {
        return XMLString.createFromPlainText(s).getXMLText();
    }
    @Override
    public IComponent setComponentOwner(IComponentHandle componentHandle, IAuditableHandle newOwnerHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);

        ComponentOwnerHandle coHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(rtc.fetchLatest(coHandle));
        // Captured before the overwrite so the previous project area can still be notified below.
        IAuditableHandle previousOwner = workingCopy.getOwner();
        workingCopy.setOwner(newOwnerHandle);
        
        ValidationUtils.checkPropertyConstraints(workingCopy);
        rtc.checkCancelled(monitor);
        
        if (newOwnerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea)rtc.fetchLatest(newOwnerHandle);
            // Null when the previous owner was a contributor, in which case only the new owner's
            // area is notified.
            IProcessArea oldArea = ((previousOwner instanceof IProcessAreaHandle)?(IProcessArea)rtc.fetchLatest(previousOwner):null);
            String title = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.18"), //$NON-NLS-1$
                            new Object[] { sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(processArea.getName()) }));
            ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, title, processArea, //$NON-NLS-1$
                    15724800000L, null, null);
            if (oldArea != null && !oldArea.getProjectArea().sameItemId(processArea.getProjectArea())) {
                // The component is being moved between different project areas - notify both.
                ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, title, //$NON-NLS-1$
                        oldArea, 15724800000L, null, null);
            }
        }
        
        // Returns the component, not the updated owner record.
        return component;
    }
    
    @Override
    public IComponent setComponentVisibility(IComponentHandle componentHandle, CustomVisibility visibility,
            IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);

        ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
        ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(ownerRecord);
        
        // Public means no custom context; any visibility other than the three literals leaves the
        // record unchanged.
        if ( visibility.equals(CustomVisibility.PUBLIC_LITERAL) ) {
            workingCopy.setCustomContext(null);
        } else if ( visibility.equals(CustomVisibility.PRIVATE_LITERAL) ) {
            workingCopy.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        } else if ( visibility.equals(CustomVisibility.PROJECT_LITERAL)) {
            // For PROJECT visibility, optionalContext must be a non-null project area handle; any
            // other handle type fails this cast.
            IProjectAreaHandle project = (IProjectAreaHandle)optionalContext;
            rtc.fetchLatest(project);  // the fetched copy is not needed, only the fetch of the project area
            workingCopy.setCustomContext(optionalContext.getItemId());
        }
        return component;
    }
    
    @Override
    public WorkspaceUpdateReportResult moveFoldersWithHistory(IWorkspaceHandle workspaceHandle, IComponentHandle sourceComponentHandle, IComponentHandle targetComponentHandle,
            IFolderHandle[] foldersToMove, IFolderHandle[] newParents, String sourceChangeSetComment, String targetChangeSetComment, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        List<IComponentHandle> components = Arrays.asList(new IComponentHandle[] {sourceComponentHandle, targetComponentHandle});
        // Both components are locked in the workspace before the access check and the move, so no
        // other update to either can interleave.
        rtc.lock(null, Collections.singletonMap(workspaceHandle, components), null,
                Collections.EMPTY_LIST, null, null);
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, sourceComponentHandle, targetComponentHandle);
        
        // Built before the move runs, so the refresh below covers what the move changed.
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        
        validateSyncTimes(syncTimes);

        ScmServiceOperation op = new CrossComponentMoveOperation(workspaceHandle, sourceComponentHandle, targetComponentHandle, foldersToMove, newParents, rtc, sourceChangeSetComment, targetChangeSetComment);
        // The operation's result is always used as a WorkspaceUpdateReportResult; the refresh
        // result is attached to it afterwards.
        WorkspaceUpdateReportResult result = (WorkspaceUpdateReportResult)op.run(null);
        
        WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
        result.setRefreshResult(refreshResult);
        
        return result;
    }

    @Override
    public IWorkspaceHandle createWorkspaceWithoutFlows(IContributorHandle scopeHandle,
                                                        String workspaceName, 
                                                        String description,
                                                        ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        Workspace ws = rtc.createWorkspace();
        ws.setRealName(workspaceName);
        ws.setDescription(description);
        ws.setOwner(scopeHandle);
        ws.setStream(false);
        ws.setTime(1);
        // The workspace starts with an empty flow table rather than none.
        ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());
        setNewWorkspaceToPrivate(ws);
        rtc.checkCancelled(monitor);
        // Only a handle is returned; the workspace item itself stays in the transaction.
        return (WorkspaceHandle) ItemUtil.newItemHandle(ws, false);
    }

    private void setNewWorkspaceToPrivate(Workspace ws) {
        // For a pure 3.0 client the workspace keeps no custom context.
        if ( CompatibilityUtil.isPure30Client() ) 
            return;
        ws.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
    }

    @Override
    public WorkspaceRefreshResult createWorkspaceFromBaselineSet(IContributorHandle scopeHandle, String workspaceName, String description,
            IBaselineSetHandle sourceBaselineSet, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        
        // source must be readable by the user
        validator.checkReadAccess(sourceBaselineSet);
        IBaselineSet source = rtc.fetchLatest(sourceBaselineSet);
        
        Workspace ws = rtc.createWorkspace();
        ws.setRealName(workspaceName);
        ws.setDescription(description);
        ws.setOwner(scopeHandle);
        ws.setStream(false);
        ws.setTime(1);
        setNewWorkspaceToPrivate(ws);
        // The result is three parallel arrays: [0] component handles, [1] baselines, [2] history
        // graph node hashes, with one index per component.
        Object[] componentInfo = copyComponentEntryInfo(source, true, rtc);
        IComponentHandle[] componentHandles = (IComponentHandle[]) componentInfo[0];
        BaselineHandle[] bases = (BaselineHandle[]) componentInfo[1];
        String[] hgns = (String[]) componentInfo[2];
        // Bounded by the baseline count; the other two arrays must be at least as long.
        for (int i = 0; i< bases.length;i++) {
            ConfigurationHandle sourceConfiguration = rtc.getConfigForHistoryGraphNode(hgns[i]);
            // Each component entry gets its own empty flow table, separate from the workspace's
            // own table set below.
            addComponentEntry(sourceConfiguration, true, ws, componentHandles[i], hgns[i], bases[i], ScmFactory.eINSTANCE.createCurrentFlows());
        }
        CurrentFlows currentFlows = ScmFactory.eINSTANCE.createCurrentFlows();
        ws.setCurrentFlows(currentFlows); 
        rtc.checkCancelled(monitor);
        // With no refresh parameter or component list, the refresh is computed for the whole new
        // workspace.
        return WorkspaceUtils.refresh(ws, null, null, false, rtc);
    }

    /**
     * Shared zero-length arrays; being empty, they can be handed out without risk of changes
     * through them.
     */
    private static final IBaselineHandle[] EMPTY_BASELINES = { };

    private static final IVState[] EMPTY_VSTATE_ARRAY = { };
    private final static IExceptionFactory OUTSTANDING_CONFLICTS_FTY = new IExceptionFactory.AbstractExceptionFactory() {
        @Override
        public TeamRepositoryException createException(String message) {
            return new OutstandingConflictsException(message);
        }
    };

    private final static IExceptionFactory INTRODUCES_CONFLICTS_FTY = new IExceptionFactory.AbstractExceptionFactory() {
        @Override
        public TeamRepositoryException createException(String message) {
            return new DeliveryIntroducesConflictsException(message);
        }
        @Override
        protected boolean assertData(Object data) {
            // This factory accepts only IItemInfoData as exception data; anything else is reported
            // as invalid by the base factory.
            if ( data instanceof IItemInfoData)
                return true;
            return false;
        }
    };
  
    private final static IExceptionFactory SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE = new IExceptionFactory.AbstractExceptionFactory() {
        @Override
        public TeamRepositoryException createException(String message) {
            return new IllegalSuspendException(message);
        }
    };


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
        return WorkspaceUtils.refresh(ws, null, null, false, rtc);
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
                            sTimes.getWorkspaceTime() != workspaceTimes.get(sTimes.getWorkspace().getItemId()).longValue())) {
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
            return getComponentStateSummary(entry);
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
            entry = rtc.getWorkingCopy(entry, operationKind);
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
        Workspace peerWorkspace = rtc.fetchLatest(peerWorkspaceHandle);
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

        return WorkspaceUtils.refresh(ws, null, null, false, rtc);
    }

    /**
     * Sync times are validated before anything is read. The result holds one report per folder, in
     * the order given.
     */
    @Override
    public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(ConfigurationHandle configHandle, IFolderHandle[] folders,
            ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        return internalBasicChildEntries(configHandle, Arrays.asList(folders));
    }

    @Override
    public FolderEntryReport[] configurationChildEntriesMultiple(ServiceConfigurationProvider configProvider,
            IFolderHandle[] folderHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        return internalBasicChildEntries(configHandle, Arrays.asList(folderHandles));
    }

    @Override
    public FolderEntryReport configurationChildEntriesForRoot(ServiceConfigurationProvider configProvider,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        IFolderHandle root = getRootFolderFromConfig(configHandle);
        // Only the root folder is passed in, so the single report is at index 0.
        return internalBasicChildEntries(configHandle, Collections.singletonList(root))[0];
    }

    public WorkspaceItemResult createChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
            String comment, boolean setCurrent, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public static final ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle baselineHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // The configuration is built from the history graph node of the latest stored state of the
        // baseline.
        final Baseline baseline= rtc.fetchLatest(baselineHandle);
        return HistoryGraphUtil.buildConfiguration(false, baseline.getHistoryGraphNode(), true, rtc);
    }

    /**
     * Returns the handles of the direct children of the versionable item represented by the
     * given handle. This will not return a Set<IItemHandle> but rather an array.
     * The VersionableHandle's in the returned array will have their stateId set.
     */
    public static IVersionableHandle[] internalRetrieveChildHandlesFromConfig(ConfigurationHandle configHandle,
            IVersionableHandle versionableItemHandle, ScmTransactionContext rtc) throws TeamRepositoryException {
        // Each child handle carries the state id from its state selection, so it refers to that
        // state rather than to the latest one. The array has one slot per selection, in the
        // collection's iteration order.
        Collection selections= ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(configHandle,
                Collections.singleton(versionableItemHandle), rtc);
        VersionableHandle[] childHandles= new VersionableHandle[selections.size()];
        int ndx= 0;
        for (Iterator iter = selections.iterator(); iter.hasNext();) {
            StateSelection ss= (StateSelection)iter.next();
            VersionableHandle h= SCMItemUtil.newVersionableHandle(ss.getItem(), false);
            h.setStateId(ss.getState());
            childHandles[ndx++]= h;
        }
        return childHandles;
    }


    /**
     * Retrieves all the versionable state selections in the given configuration for the given versionable items as well as any descendants
     * of those items that exist in the given configuration.
     *
     * @return a Map of {@link UUID}:{@link StateSelection} for all the given mainItemHandles and their descendants.
     */
    public static Map<UUID, StateSelection> internalRetrieveStateSelectionsForItemsAndChildren(ConfigurationHandle configHandle,
            Collection mainItemHandles, Collection extraItemHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
        // The result is exactly the map returned by the transaction context for the main handles.
        return rtc.retrieveStateSelections(configHandle, mainItemHandles, null, 6);
    }
    /**
     * Retrieves all the versionable state selections in the given configuration for the given versionable items.
     *
     * @return a Map of {@link UUID}:{@link StateSelection} for all the given versionableItemHandles.
     */
    public static Map<UUID, StateSelection> internalRetrieveStateSelectionsForItems(ConfigurationHandle configHandle,
            Collection versionableItemHandles, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // The result is exactly the map returned by the transaction context for the given handles.
        return rtc.retrieveStateSelections(configHandle, versionableItemHandles, null, 2);
    }

    /**
     * Saves the given versionables and returns an array parallel to the input: result[i] belongs
     * to versionableItems[i]. Deleted items are passed through unsaved. An empty input gives an
     * empty result.
     */
    public static Versionable[] internalSaveVersionables(ScmTransactionContext rtc, Versionable[] versionableItems,
            ContributorHandle contributor) throws TeamRepositoryException {
        Versionable[] result= new Versionable[versionableItems.length];
        // only need to perform content dedup/finalization on non-deleted items
        final List<Versionable> toClaim = new ArrayList<Versionable>(versionableItems.length);
        for(Versionable v:versionableItems ) {
            if (!isDeleted(v) ) {
                toClaim.add(v);
            }
        }
        // Content references of all non-deleted items are finalized in one batch before any save.
        // Each save below then passes false so the same references are not finalized a second
        // time.
        VersionedContentService.checkAndFinalizeContentReferences(toClaim,
                rtc.service(IScmItemService.class),
                rtc.repositoryItemService(),
                rtc.service(IComponentMetadataProviderManagerService.class),
                rtc.getLoggedInContributor(),(IRdbRepositoryDataMediator)rtc.getScmMediator().mediator());
        for (int i= 0; i < versionableItems.length; i++) {
            final Versionable vitem= versionableItems[i];
            if (!isDeleted(vitem) ) {
                result[i]= internalSaveVersionable(rtc, vitem, contributor,false);
            } else {
                // Deleted Versionable instances are returned without being saved.
                result[i]= vitem;
            }
        }
        return result;
    }

    /**
     * Saves one versionable and returns the state read back by its new state id, not the object
     * passed in. Deleted versionables are rejected with IllegalArgumentException. An
     * InternalRepositoryException is rethrown wrapped in a TeamRepositoryException.
     */
    private static Versionable internalSaveVersionable(ScmTransactionContext rtc, Versionable versionableItem,
            ContributorHandle contributor, boolean finalizeContentReferences) throws TeamRepositoryException {
        if (isDeleted(versionableItem)) {
            // Versionables in the "deleted" state cannot be saved.
            throw new IllegalArgumentException();
        }
        try {
            IInternalContentService contentService= rtc.service(IInternalContentService.class);
            IRepositoryDataMediator mediator= rtc.getScmMediator().mediator();
            if(finalizeContentReferences) {
                VersionedContentService.checkAndFinalizeContentReferences(Collections.singletonList(versionableItem),
                        rtc.service(IScmItemService.class),
                        rtc.repositoryItemService(),
                        rtc.service(IComponentMetadataProviderManagerService.class),
                        rtc.getLoggedInContributor(),(IRdbRepositoryDataMediator)mediator);
            }
            UUID stateId= mediator.saveItemInTxn(versionableItem, rtc.getLoggedInContributor(), contentService);
            // The handle carries the state id returned by the save, so the fetch reads exactly the
            // state just written.
            VersionableHandle h= (VersionableHandle)versionableItem.getItemType().createItemHandle(versionableItem.getItemId(), stateId);
            return (Versionable)mediator.fetchState(h, IRepositoryDataMediator.COMPLETE);
        } catch (InternalRepositoryException e) {
            throw new TeamRepositoryException(e);
        }
    }
    /**
     * A versionable counts as deleted only when its state id equals ItemUtil.DELETED_UUID.
     */
    private static boolean isDeleted(IVersionable vitem) {
        return ItemUtil.DELETED_UUID.equals(vitem.getStateId());
    }

    /**
     * Discards the given change sets from the given workspace and, unless this is a preflight,
     * refreshes the workspace and closes the discarded change sets that are still active.
     */
    @Override
    public WorkspaceUpdateReportResult discardChangeSets(
            final IWorkspaceHandle workspaceHandle,
            final boolean preflight,
            final IChangeSetHandle[] changeSetHandles,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor
            )
    throws  TeamRepositoryException {
        WorkspaceRefreshParameter parm = null;
        List<IComponentHandle> components = Collections.emptyList();
        // Locking and the refresh parameter apply only to a real run. On a preflight, components
        // stays empty and parm stays null, so the hasCurrentPorts call below receives no
        // components.
        if (!preflight) {
            try {
                components = lockComponentsForChangesets(workspaceHandle, true, changeSetHandles);
            } catch ( ComponentNotInWorkspaceException e) {
                // A component missing from the workspace is reported as a not-in-history error
                // naming the offending change set when one can be found. Otherwise the original
                // exception is rethrown unchanged.
                IChangeSet cs = ChangeSetUtils.validateChangeSetComponentsInWorkspace(workspaceHandle, changeSetHandles, rtc);
                if ( cs != null) {
                    throw ChangeSetUtils.NOT_IN_HISTORY_FACTORY.createException(Messages.getString("DiscardImpl.0"), cs); //$NON-NLS-1$
                }
                throw e;
            }
            // The refresh parameter is built before the discard runs and is used by the refresh
            // after it.
            parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        }
        validateSyncTimes(syncTimes);

        Set<IComponentHandle> componentsOfChangeSets = ChangeSetUtils.componentsOfChangeSets(changeSetHandles, rtc);
        ReadAccessUtils.getFactory().getValidator(rtc)
                .checkReadAccess(workspaceHandle, componentsOfChangeSets.toArray(new IComponentHandle[componentsOfChangeSets.size()]));

        // Patch checks in discardChangeSetsInternal run only when hasCurrentPorts reports a
        // current patch for the locked components.
        final IUpdateReport ur =  discardChangeSetsInternal(workspaceHandle, preflight, changeSetHandles, rtc.hasCurrentPorts(workspaceHandle,components), HistoricEntry.OperationKind.DISCARD);
        final WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(ur);
        if ( ! preflight ) {
            result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        }
        // close the discarded change sets that are still active
        if ( !preflight && !CompatibilityUtil.isPure30Client() ) {
            Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
            for ( final Iterator iter = changeSetsMap.values().iterator(); iter.hasNext();  ) {
                List<ChangeSet> csets = (List<ChangeSet>) iter.next();
                List<ChangeSet> activeOnly = new ArrayList<ChangeSet>();
                for (ChangeSet cs : csets) {
                    if ( cs.isActive() )
                        activeOnly.add( cs );
                }
                // A component group with no active change sets is skipped, so no close operation
                // runs for it.
                if ( ! activeOnly.isEmpty() ) {
                    CloseChangeSetsOperation op = new CloseChangeSetsOperation(workspaceHandle, activeOnly, rtc, false, false, HistoricEntry.OperationKind.DISCARD);
                    op.run(monitor);
                    // Cancellation is checked after each component's close. Change sets already
                    // closed stay closed if a later group is cancelled.
                    rtc.checkCancelled(monitor);
                }
            }

            return result;
        }
        return result;
    }

    /**
     * Discards each component's change sets into one shared update report. The report's
     * state-before is the workspace time read before any change set is discarded.
     */
    private IUpdateReport discardChangeSetsInternal(final IWorkspaceHandle workspaceHandle,
            final boolean preflight,
            final IChangeSetHandle[] changeSetHandles,
            boolean checkForPatches,
            final HistoricEntry.OperationKind operationKind)
    throws TeamRepositoryException {
        final Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        final UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        updateReport.setStateBefore(workspace.getTime());
        final Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
        // Every patch check finishes before any discard starts. A PatchInProgressException
        // therefore means nothing was discarded by this call.
        if( checkForPatches) {
            // see if any of the components in the workspace have a target patch of this changeset
            for (Map.Entry<UUID, List<ChangeSet>> entry : changeSetsMap.entrySet()) {
                UUID componentId = entry.getKey();
                IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentId, null);
                ICurrentPatch currentPatch = rtc.fetchCurrentPort(workspace, componentHandle);
                if (currentPatch != null) {
                    // this workspace has a patch in progress for this component.
                    List<ChangeSet> changeSets = entry.getValue();
                    // While a component has a patch in progress, its change sets can be discarded
                    // only if none is the patch's target and none holds any changes.
                    for (ChangeSet changeSet : changeSets) {
                            if (currentPatch.getTargetChangeSet() != null && changeSet
                                    .sameItemId(currentPatch.getTargetChangeSet()))
                                throw new PatchInProgressException(Messages.getString(
                                        "ScmServiceInternal.35")); //$NON-NLS-1$
                        if (!changeSet.getChanges().isEmpty())
                            throw new PatchInProgressException(Messages.getString(
                                    "ScmServiceInternal.36")); //$NON-NLS-1$
                    }
                }
            }
        }
        for (final Iterator changeSetIter = changeSetsMap.values().iterator(); changeSetIter.hasNext();) {
            final List changeSets = (List)changeSetIter.next();
            DiscardImpl.internalDiscardComponentChangeSets(
                    workspace,
                    preflight,
                    changeSets,
                    updateReport,
                    operationKind,
                    rtc
            );
        }
        return updateReport;
    }

    /**
     * Maps the change set item ids of the given change history entries to their change sets.
     * Throws IllegalArgumentException if a change set occurs more than once.
     */
    public static Map tableForChangeHistoryEntries(final Collection collection) {
        // The map is keyed by change set item id. A second entry with the same change set throws
        // IllegalArgumentException, and the partly built map is discarded. An empty collection
        // gives an empty map.
        final Map result = new HashMap();
        for (final Iterator it = collection.iterator(); it.hasNext();) {
            final ChangeHistoryEntry entry = (ChangeHistoryEntry)it.next();
            if (result.put(entry.getChangeSet().getItemId(), entry.getChangeSet()) != null) {
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    /**
     * Given a set of change set handles, returns those change sets that are included in their component's history
     * within the given workspace. Change sets that are not found, or whose component is not part of the
     * workspace, are not included.
     *
     * @return array of change sets that are part of the given workspace's history for the components of the change sets provided.
     */
    @Override
    public IChangeSetHandle[] changeSetsInWorkspace(IWorkspaceHandle workspaceHandle,
            IChangeSetHandle[] csHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        // If any change set cannot be found, the component set stays empty. The read check below
        // then covers the workspace with an empty component list.
        Set<IComponentHandle> componentsOfChangeSets = Collections.emptySet();
        try {
            componentsOfChangeSets = ChangeSetUtils.componentsOfChangeSets(csHandles, rtc);
        }
        catch (ItemNotFoundException e) {
            // ignore, change sets that are not found are skipped below
        }

        ReadAccessUtils.getFactory().getValidator(rtc)
                .checkReadAccess(workspaceHandle, componentsOfChangeSets.toArray(new IComponentHandle[componentsOfChangeSets.size()]));

        final Workspace workspace = rtc.fetchLatest(workspaceHandle);
        // Records the workspace's time on the transaction context before its history is read.
        rtc.addWorkspaceTimeDependency(workspace);

        final List<IChangeSetHandle> returnCsHandles = new ArrayList<IChangeSetHandle>();

        // find components associated with change set handles
        final Map<IComponentHandle, Set<IChangeSet>> byComponent = new TreeMap<IComponentHandle, Set<IChangeSet>>(ItemUtil.itemIdComparator);
        for (IChangeSetHandle csHandle : csHandles) {
            ChangeSet changeSet;
            try {
                changeSet = rtc.fetchLatest(csHandle);
            } catch( ItemNotFoundException e){
                // just ignore any change sets that aren't found,
                continue;
            }
            Set setForComponent = byComponent.get(changeSet.getComponent());
            if (setForComponent == null) {
                setForComponent = new HashSet<IChangeSet>();
                byComponent.put(changeSet.getComponent(), setForComponent);
            }
            setForComponent.add(changeSet);
        }

        // Change sets whose component is not in the workspace are dropped silently, like change
        // sets that cannot be found.
        for (final Map.Entry<IComponentHandle, Set<IChangeSet>> entry : byComponent.entrySet()) {
            IComponentHandle component = entry.getKey();
            String componentHGN = null;
            try {
                componentHGN = WorkspaceUtils.getHistoryGraphNode(workspace, component, rtc);
            } catch (ComponentNotInWorkspaceException e) {
                // ignore those components that are not found
                continue;
            }
            returnCsHandles.addAll(HistoryGraphUtil.changeSetsInHistory(componentHGN, entry.getValue(), rtc));
        }
        return returnCsHandles.toArray(new IChangeSetHandle[returnCsHandles.size()]);
    }

    /**
     * Given a set of change set handles, returns those change sets that are included in the given baseline's history.
     *
     * @return array of change sets that are part of the given baseline's history.
     */
    @Override
    public IChangeSetHandle[] changeSetsInBaseline(IBaselineHandle baselineHandle,
            IChangeSetHandle[] csHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // Read access is checked on the baseline alone, and before it is fetched. Unlike the
        // workspace variant, this method takes no sync times to validate.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        final Baseline baseline = rtc.fetchLatest(baselineHandle);
        final List<IChangeSetHandle> returnCsHandles = HistoryGraphUtil.changeSetsInHistory(baseline.getHistoryGraphNode(), Arrays.asList(csHandles), rtc);
        return returnCsHandles.toArray(new IChangeSetHandle[returnCsHandles.size()]);
    }

    @Override
    public IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle localHandle,  IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags,
            IComponentHandle[] excludedComponentsArray,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        final ComponentFilter filter = new ComponentFilter(excludedComponentsArray, false);
        final IWorkspaceData localData = new LocalWorkspaceData(IWorkspaceData.LOCAL, rtc, localHandle, filter);
        final IWorkspaceData remoteData;
        // A null descriptor means the remote workspace is in this repository and is read locally.
        if (remoteRepoDescriptor == null) {
            remoteData = new LocalWorkspaceData(IWorkspaceData.REMOTE, rtc, remoteHandle, filter);
        } else {
            remoteData = new RemoteWorkspaceData(remoteHandle, remoteRepoDescriptor, filter, false, rtc);
        }
        // Both workspace data objects are disposed even when the comparison throws.
        try {
            final AcceptCombinedUpdateReport report = HistoryGraphUtil.compareWorkspaces(localData, remoteData, remoteRepoDescriptor, flags, false, rtc, monitor);
            return report.getSyncReport();
        } finally {
            localData.dispose();
            remoteData.dispose();
        }
    }

	@Override
	public IChangeHistorySyncReport compareBaselineSets(IBaselineSetHandle localBaselineSetHandle,
			IBaselineSetHandle removeBaselineSetHandle, IComponentHandle[] excludedComponents,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Both baseline sets are checked as a whole, then their baselines are filtered, so
		// unreadable baselines drop out of the comparison silently.
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		BaselineSet local = rtc.fetchLatest(localBaselineSetHandle);
		validator.checkReadAccess(local);
		BaselineSet remote = rtc.fetchLatest(removeBaselineSetHandle);
		validator.checkReadAccess(remote);
		Set<UUID> toExcludeIds = ConfigUtil.getItemIds(Arrays.asList(excludedComponents));
		ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
		Map<UUID, Baseline> localByComponent = new HashMap<UUID, Baseline>();
		Map<UUID, Baseline> remoteByComponent = new HashMap<UUID, Baseline>();
		Map<UUID, String> historyByBaseline = new HashMap<UUID, String>();
		List<IBaselineHandle> bh = local.getBaselines();
		List<Baseline> b = rtc.fetchLatest(bh);
		List<Baseline> localBaselines = validator.filterForReadAccess(b);
		bh = remote.getBaselines();
		b = rtc.fetchLatest(bh);
		List<Baseline> remoteBaselines = validator.filterForReadAccess(b);
		// A component on the exclude list appears in neither map. If one set holds two baselines
		// for the same component, the later one in the list wins.
		for(Baseline bb : localBaselines) {
			UUID compId = bb.getComponent().getItemId();
			if (!toExcludeIds.contains(compId)) {
				localByComponent.put(compId, bb);
				historyByBaseline.put(bb.getItemId(), bb.getHistoryGraphNode());
			}
		}
		for(Baseline bb : remoteBaselines) {
			UUID compId = bb.getComponent().getItemId();
			if (!toExcludeIds.contains(compId)) {
				remoteByComponent.put(compId, bb);
				historyByBaseline.put(bb.getItemId(), bb.getHistoryGraphNode());
			}
		}
		// Only components present on both sides are compared. Components on one side only still
		// appear in the local or remote component lists.
		Set<UUID> commonComponentIds = new HashSet<UUID>(localByComponent.keySet());
		commonComponentIds.retainAll(remoteByComponent.keySet());
		for (UUID compId : localByComponent.keySet()) {
			IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(compId, null);
			report.getLocalComponents().add(comp);
		}
		for (UUID compId : remoteByComponent.keySet()) {
			IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(compId, null);
			report.getRemoteComponents().add(comp);
		}
		for(UUID componentId : commonComponentIds) {
			ComponentHandle component = (ComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
			BaselineHandle localBasisHandle = localByComponent.get(componentId);
			BaselineHandle remoteBasisHandle = remoteByComponent.get(componentId);
			String localNodeHash = historyByBaseline.get(localBasisHandle.getItemId());
			String remoteNodeHash = historyByBaseline.get(remoteBasisHandle.getItemId());
			ChangeHistoryComparisonResult result = ChangeHistoryUtils.findUniqueEntriesInChangeHistories(new LocalComponentData(localNodeHash, localBasisHandle, rtc), new LocalComponentData(remoteNodeHash, remoteBasisHandle, rtc), 0);
			SyncReportUtils.appendToSyncReport(report, component, result.getIncomingChangeSets(), result.getIncomingBaselines(), Collections.emptyList(), result.getOutgoingChangeSets(), result.getOutgoingBaselines(), Collections.emptyList(), result.getCommonBaseline(), false);
		}
		return report;
	}

	@Override
	public IUpdateReport conflictReport(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Sync times are validated before the workspace is fetched or checked.
		validateSyncTimes(syncTimes);
		List<ComponentEntryHandle> entryHandles = new ArrayList<ComponentEntryHandle>(
				WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc));
		Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
		// must not leak workspace
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
		// The time dependency is added only after the read check passes.
		rtc.addWorkspaceTimeDependency(workspace);
		List<ComponentEntry> entries = rtc.fetchLatest(entryHandles);
		UpdateReport conflictReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		for (ComponentEntry e : entries) {
			IComponent comp = rtc.fetchLatest(e.getComponent());
			// Entries whose component the caller cannot read are left out without an error, and no
			// history dependency is added for them.
			if (!validator.validateManagedItem((IManagedItem) comp))
				continue;
			rtc.addChangeHistoryTimeDependency(e);
			for (@SuppressWarnings("rawtypes") Iterator i = e.getConflicts().iterator(); i.hasNext();) {
				Conflict conflict = (Conflict) i.next();
				conflictReport.conflicts().add(ConflictUtils.createItemConflictReport(conflict, e.getComponent()));
			}
			internalSetUnchangedConfigurationStateSummaries(e, conflictReport);
		}
		// Before and after are both the current workspace time, because this report describes
		// state and changes nothing.
		conflictReport.setStateAfter(workspace.getTime());
		conflictReport.setStateBefore(workspace.getTime());
		return conflictReport;
	}

	private ComponentEntry addComponentEntry(ConfigurationHandle sourceConfig, boolean mayFromBasis,
											 Workspace workspace, IComponentHandle componentHandle, String hgn, BaselineHandle basis,
											 CurrentFlows flows)
			throws TeamRepositoryException {
		return WorkspaceUtils
				.addComponentEntry(workspace, componentHandle, hgn, basis, flows, sourceConfig, mayFromBasis, rtc);
	}

	/**
	 * Accepts the given change sets into the workspace, component by component.
	 *
	 * @param workspace the workspace to accept into
	 * @param flags the accept flags
	 * @param handles the change sets to accept
	 * @param monitor the progress monitor
	 * @return the report of the accept
	 * @throws TeamRepositoryException
	 */
	private UpdateReport internalAccept(final Workspace workspace, int flags, IChangeSetHandle[] handles,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		updateReport.setStateBefore(workspace.getTime());
		rtc.addWorkspaceTimeDependency(workspace);
		// Serves twice: first to list each component once, then, after workspace entries are
		// removed from it, as the set of components the workspace lacks.
		Set<UUID> unseenComponentIds = new HashSet<UUID>();
		List<IComponentHandle> components = new ArrayList<IComponentHandle>();
		Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
		List<ChangeSet> fetchedItems = rtc.fetchLatest(Arrays.asList(handles));
		for (ChangeSet changeSet :fetchedItems) {
			changeSets.put(changeSet.getItemId(), changeSet);
			if (unseenComponentIds.add(changeSet.getComponent().getItemId()))
				components.add(changeSet.getComponent());
		}
		// suspended change sets cannot be accepted
		final Map<UUID, IChangeSetHandle> suspendedChangeSets = SuspendUtils.getSuspendedChangeSets(rtc
				.getLoggedInContributor(), rtc);
		// The requested ids minus the suspended ones. If this differs from the requested set, at
		// least one requested change set is suspended, and the whole accept is refused before any
		// component is touched.
		Set<UUID> union = new HashSet<UUID>(changeSets.keySet());
		union.removeAll(suspendedChangeSets.keySet());
		if (!union.equals(changeSets.keySet())) {
			// Some suspended changes would be accepted
			Set<UUID> difference = new HashSet<UUID>(changeSets.keySet());
			difference.removeAll(union);
			// HashSet order, so which suspended change set is attached to the exception is
			// arbitrary.
			final UUID first = difference.iterator().next();
			TeamRepositoryException tre = new AcceptSuspendedChangeSetException(
					Messages.getString("ScmServiceInternal.6")); //$NON-NLS-1$
			tre.setData(changeSets.get(first));
			throw tre;
		}
		// every component of the change sets must be in the workspace
		Collection<ComponentEntry> componentEntries
				= WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, components, rtc);
		for (ComponentEntry e : componentEntries)
			unseenComponentIds.remove(e.getComponent().getItemId());
		if (!unseenComponentIds.isEmpty()) {
			UUID componentId = unseenComponentIds.iterator().next();
			IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
					Messages.getString("ScmServiceInternal.7"), ComponentUtils.nameTag(comp, rtc)), comp); //$NON-NLS-1$

		}
		AcceptChangeSetsWithGapsOperation portOperation = null;
		for (Iterator iter = componentEntries.iterator(); iter.hasNext();) {
			// Cancellation is checked between components, so components already handled stay
			// handled.
			rtc.checkCancelled(monitor);
			ComponentEntry workspaceComponentEntry = (ComponentEntry) iter.next();
			rtc.addChangeHistoryTimeDependency(workspaceComponentEntry);
			// collect the change sets belonging to this component entry
			List<IChangeSetHandle> perComponentEntries = new ArrayList<IChangeSetHandle>();
			for (ChangeSet changeSet : fetchedItems) {
				ComponentHandle entryComponent = null;
				entryComponent = (ComponentHandle) changeSet.getComponent();
				if (entryComponent.sameItemId(workspaceComponentEntry.getComponent()))
					perComponentEntries.add((IChangeSetHandle) changeSet.getItemHandle());
			}
			// flag 0x1: preflight
			boolean preflight = (flags & 1) != 0;
			if (!perComponentEntries.isEmpty()) {
				AcceptOperationDescriptor operation = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
				operation.setWorkspace(workspaceComponentEntry.getWorkspace());
				operation.setComponents(workspaceComponentEntry.getComponent());
				final List<IChangeSetHandle> changeSetHandles = perComponentEntries;
				operation.getChangeSets().addAll(changeSetHandles);
				List<ChangeSet> csets = rtc.fetchLatest(changeSetHandles);
				boolean acceptSuccessful = false;
				final HistoryGraphUtil.Ordering[] orderings;
				// flag 0x10: only use the original ordering
				if ((flags & 0x10) != 0)
					orderings = new HistoryGraphUtil.Ordering[] { HistoryGraphUtil.Ordering.ORIGINAL };
				else
					orderings = HistoryGraphUtil.Ordering.values();
				List<TeamRepositoryException> exceptionsfromOrderings = new ArrayList<TeamRepositoryException>(orderings.length);
				// using a list instead of a set because HistoryGraphUtil.sameOrdering() is used instead
				// of perComponentEntries.equals(triedChangeSets)
				List<List<IChangeSetHandle>> triedEntries = new ArrayList<List<IChangeSetHandle>>();


				// accept into workspace.
				orderingsLoop:
				for (HistoryGraphUtil.Ordering ordering : orderings) {
					try {
						// Each ordering reorders the result of the previous attempt, not the
						// caller's list, so the list passed on to gap porting is the last ordering
						// tried.
						perComponentEntries = HistoryGraphUtil.determineOrReorderEntries(ordering, perComponentEntries, rtc, csets,
								workspaceComponentEntry.getItemId().getUuidValue());
						// skip this attempt if we already tried the new ordering
						for (List<IChangeSetHandle> tried : triedEntries) {
							if (HistoryGraphUtil.sameOrdering(tried, perComponentEntries)) {
								continue orderingsLoop;
							}
						}
						// Recorded before the attempt, so an ordering that throws is also not
						// tried again under another ordering name.
						triedEntries.add(perComponentEntries);
						// An empty ordering accepts nothing and leaves acceptSuccessful false.
						// With no exceptions collected, the component still counts as done.
						if (!perComponentEntries.isEmpty()) {
							ItemReportStore itemUpdateReports = AcceptImpl.acceptIntoComponentSilo(workspaceComponentEntry,
									perComponentEntries, null, Collections.EMPTY_LIST, preflight, null, rtc, operation);
							itemUpdateReports.addToUpdateReport(updateReport);
							updateAfterCommit(updateReport, workspaceComponentEntry, perComponentEntries, preflight, rtc);
							acceptSuccessful = true;
							break; //..to orderings loop
						}
					} catch (TeamRepositoryException e) {
						// A failed ordering does not abort the accept. The next ordering is tried,
						// and the collected exceptions are ranked only after all have failed.
						exceptionsfromOrderings.add(e);
					}
				}

				TeamRepositoryException exceptionToReport = getAcceptExceptionToReport(exceptionsfromOrderings);
				// Reached with a null exception only when every ordering was skipped or empty.
				if (acceptSuccessful || exceptionToReport == null) {
					// That's enough.
				} else if (exceptionToReport instanceof GapException
						&& !preflight
						&& !workspace.isStream() && (flags & 2) != 0) {
					// flag 0x2: accepting with gaps is allowed, so port the change sets in date order
					List<IChangeSetHandle> dateOrdering = HistoryGraphUtil.determineOrReorderEntries(HistoryGraphUtil.Ordering.BY_DATE, perComponentEntries, rtc,
							csets, workspaceComponentEntry.getHistoryGraphNode());
					// Created once and shared by all components, so one port operation carries the
					// gap change sets of every component.
					if (portOperation == null) {
						portOperation = new AcceptChangeSetsWithGapsOperation(rtc, (IWorkspaceHandle) workspace
								.getItemHandle(), operation, updateReport, AcceptFlags
								.getCurrentPatchHandlingDirective(flags));
					}
					portOperation.portChangeSets(workspaceComponentEntry.getComponent(), dateOrdering, (GapException) exceptionToReport);

				} else {
					throw exceptionToReport;
				}
			}
		}
		// Porting runs only after every component has been handled, so all direct accepts are
		// recorded in the report first.
		if (portOperation!=null) {
			portOperation.run(monitor);
		}
		return updateReport;
	}

	/**
	 * Ranks the failures: overlap over n-way conflict over gap over anything else. Within each
	 * kind the first one collected wins. An empty list gives null.
	 */
	private TeamRepositoryException getAcceptExceptionToReport(List<TeamRepositoryException> exeptions) {
		TeamRepositoryException toReport = null;
		NWayConflictUnsupportedException nway = null;
		GapException gap = null;
		ActiveChangeSetsOverlapException overlap = null;
		TeamRepositoryException otherTRE = null;

		for (TeamRepositoryException e : exeptions) {
			if (e instanceof ActiveChangeSetsOverlapException && overlap == null) {
				overlap = (ActiveChangeSetsOverlapException) e;
			} else if (e instanceof NWayConflictUnsupportedException && nway == null) {
				nway = (NWayConflictUnsupportedException) e;
			} else if (e instanceof GapException && gap == null) {
				gap = (GapException) e;
			} else if (otherTRE == null) {
				otherTRE = e;
			}
		}

		if (overlap != null) {
			toReport = overlap;
		} else if (nway != null) {
			toReport = nway;
		} else if (gap != null) {
			toReport = gap;
		} else {
			toReport = otherTRE;
		}

		return toReport;
	}

	public static void updateConfiguration(
			Map<UUID, ModifiedStateSelection> modifiedStateSelections, VersionableHandle itemHandle, UUID stateId, UUID parentId,
			String nameInParent, Map<UUID, StateSelection> currentStateSelections) {
		UUID itemId = itemHandle.getItemId();
		ModifiedStateSelection xsel = modifiedStateSelections.get(itemId);
		// The first change to an item starts from its current selection. Later calls for the same
		// item overwrite state, parent and name on that same copy.
		if (xsel == null) {
			StateSelection sel2 = currentStateSelections.get(itemId);
			xsel = new ModifiedStateSelection(sel2);
			modifiedStateSelections.put(itemId, xsel);
		}
		xsel.setState(stateId);
		xsel.setParent(parentId);
		xsel.setName(nameInParent);
	}

	public static List<Object[]> internalRetrieveRecentChangePairsAffecting(ChangeHistory history,
			Collection<? extends IVersionableHandle> itemHandles, boolean excludeActive, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		// Empty input returns at once, without reading the history.
		if (itemHandles.isEmpty())
			return Collections.emptyList();
		// Sized so that the set holds itemHandles.size() ids under the default 0.75 load factor
		// without rehashing.
		Set<UUID> seeking = new HashSet<UUID>(itemHandles.size() * 4 / 3);
		for (IVersionableHandle v : itemHandles)
			seeking.add(v.getItemId());
		List<ChangeHistoryEntry> entries = history.getRecentEntries();// can be a lot
		if (excludeActive) {
			// Drops the last getActiveCount() entries, so active entries are expected at the end
			// of the recent list.
			entries = entries.subList(0, entries.size() - history.getActiveCount());
		}
		int top = entries.size();
		// change sets are fetched in pages of 2048
		List<IChangeSetHandle> toFetch = new ArrayList<IChangeSetHandle>(Math.min(2048, top));
		List<Object[]> results = new ArrayList<Object[]>();
		// Example: 5000 entries are fetched as 0..2048, 2048..4096 and 4096..5000, giving three
		// fetches.
		for (int i = 0; i < top; i += 2048) {
			int max = Math.min(i + 2048, top);
			List<ChangeHistoryEntry> subList = entries.subList(i, max);
			for (ChangeHistoryEntry e : subList)
				toFetch.add(e.getChangeSet());
			List<ChangeSet> fetched = rtc.fetchLatest(toFetch);
			// The buffer is reused for the next page.
			toFetch.clear();
			// Each pair is {ChangeSet, Change}. A change set appears once for every matching
			// change it holds, in history order.
			for (ChangeSet cs : fetched) {
				for (Change change : cs.getChanges()) {
					if (seeking.contains(change.getItem().getItemId()))
						results.add(new Object[] { cs, change });
				}
			}
		}
		return results;
	}

	
	/**
	 * Retrieve the change sets for the given handles, optionally checking
	 * that they all belong to the same component.
	 * 
	 * @throws TeamRepositoryException
	 */
	public static List<ChangeSet> internalRetrieveChangeSets(Collection<IChangeSetHandle> changeSetHandles, boolean validateComponent, ScmTransactionContext rtc) throws TeamRepositoryException
	{
		List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetHandles.size());
		Component component = null;
		int i = 0;
		for (Iterator it = changeSetHandles.iterator(); it.hasNext();)
		{
			ChangeSet changeSet = rtc.fetchLatest((IChangeSetHandle) it.next());
			if (validateComponent)
			{
				Component csComponent = rtc.fetchLatest(changeSet.getComponent());
				// The counter marks the first change set, so component is never null by the time
				// it is compared.
				if (i == 0)
				{
					component = csComponent;
				}
				else
				{
					if (!component.sameItemId(csComponent))
					{
						// The message names the mismatching component first and the reference
						// component second.
						throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
								Messages.getString("ScmServiceInternal.8"), new Object[] { //$NON-NLS-1$
										ComponentUtils.nameTag(csComponent, rtc), ComponentUtils.nameTag(component, rtc)
								}), changeSet);
					}
				}
			}
			changeSets.add(changeSet);
			i++;
		}
		return changeSets;
	}
	
	/**
	 * A null change set handle is allowed and gives a change with no change set item. Merge states
	 * keep their order.
	 */
	public static IVChange convertChange(IChangeSetHandle changeSet, Change change)
	{
		IVItem uuChangeSet = null;
		if (changeSet != null)
		{
			uuChangeSet = new UUItem(changeSet.getItemId());
		}
		IVItem uuItem = new UUItem(change.getItem().getItemId());
		IVState uuBefore = new UUState(change.getBefore());
		IVState[] uuMerges;
		if (!change.getMerges().isEmpty())
		{
			uuMerges = new UUState[change.getMerges().size()];
			int i = 0;
			for (Iterator mergesIterator = change.getMerges().iterator(); mergesIterator.hasNext();)
			{
				UUID m = ((MergeState)mergesIterator.next()).getState();
				uuMerges[i] = new UUState(m);
				i++;
			}
		}
		else
		{
			// The shared empty array is used when there are no merges.
			uuMerges = EMPTY_VSTATE_ARRAY;
		}
		IVState uuAfter = new UUState(change.getAfter());
		return VChange.create(uuChangeSet, uuItem, uuBefore, uuMerges, uuAfter);
	}

	/**
	 * Retrieve the active change sets of the given change history.
	 * 
	 * @throws TeamRepositoryException
	 */
	public static ChangeSet[] internalRetrieveActiveChangeSets(ChangeHistory history, ScmTransactionContext rtc) 
                throws TeamRepositoryException
	{
		int activeCount = history.getActiveCount();
		List changeHistoryEntries = history.getRecentEntries();
		int total = changeHistoryEntries.size();
		List activeChangeSets = new ArrayList(activeCount);
		// The active entries are the last activeCount entries of the recent list. For example,
		// with 10 recent entries and 3 active, indices 7, 8 and 9 are read. activeCount must not
		// exceed the list size.
		int start = total - activeCount;
		for (int i = 0; i < activeCount; i++)
		{
			ChangeHistoryEntry entry = (ChangeHistoryEntry) changeHistoryEntries.get(start + i);
			ChangeSetHandle changeSetHandle = (ChangeSetHandle) entry.getChangeSet();
			ChangeSet changeSet = rtc.fetchLatest(changeSetHandle);
			activeChangeSets.add(changeSet);
		}
		return (ChangeSet[])activeChangeSets.toArray(new ChangeSet[activeChangeSets.size()]);
	}

	/**
	 * Retrieve the active change sets for this HistoryGraphNode
	 *
	 * @throws TeamRepositoryException
	 */
	public static ChangeSet[] internalRetrieveActiveChangeSets(String hgnHash, ScmTransactionContext rtc)
	    throws TeamRepositoryException
	{
		final List<ChangeSet> activeChangeSets = new ArrayList<ChangeSet>();

		Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(hgnHash);
		try
		{
			// Nodes are read until the first one without an active change set, so the result holds
			// only the unbroken run of active nodes from the start of the iteration.
			while (iterator.hasNext(5))
			{
				final HistoryGraphNode node = iterator.next(5);

				if (!node.containsActiveChangeSet())
				{
                    // if node does not contain active cs then no active parents
					break;
				}
				activeChangeSets.add(rtc.fetchLatest(node.getChangeSetHandle()));
			}
		}
		finally
		{
			// Closed in finally so the iterator is released even when a fetch throws.
			iterator.close();
		}

		return activeChangeSets.toArray(new ChangeSet[activeChangeSets.size()]);
	}
	
	public IChangeSetHandle[] activeChangeSets(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		validateSyncTimes(syncTimes);
		
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(workspaceHandle);

		final List<IChangeSetHandle> activeHandles = new ArrayList<IChangeSetHandle>();

		WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc,
                                       new WorkspaceUtils.IVisitComponentEntry() {
											public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException
											{
												// Components the caller cannot read are skipped
												// without error, and the visit goes on to the next
												// entry.
												if (! validator.validateManagedItem(component))
													return true;
			
		                                        // The time dependency is registered before the
		                                        // entry's history graph node is read.
		                                        rtc.addChangeHistoryTimeDependency(wce);
		
												List<IChangeSetHandle> moreActiveHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode());
												activeHandles.addAll(moreActiveHandles);
		
												return true;
											}
										});

		return activeHandles.toArray(new IChangeSetHandle[activeHandles.size()]);
	}
	
	
	/* 
	 * Returns the active change sets of each readable component in the workspace.
	 */
	public ComponentChangeSetsPair[] activeChangeSetsByComponent(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException
	{
		validateSyncTimes(syncTimes);
		
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(workspaceHandle);

		final List<ComponentChangeSetsPair> pairs = new ArrayList<ComponentChangeSetsPair>();

		WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc,
                                       new WorkspaceUtils.IVisitComponentEntry() {
											public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException
											{
												// An unreadable component yields no pair at all, not
												// a pair with an empty change set list.
												if (! validator.validateManagedItem(component))
													return true;
			
		                                        rtc.addChangeHistoryTimeDependency(wce);

		                                        ComponentChangeSetsPair pair = ScmDtoFactory.eINSTANCE.createComponentChangeSetsPair();
												pair.setComponent(wce.getComponent());
		
												pair.getChangeSets().addAll(HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode()));
												
												pairs.add(pair);
												
												return true;
											}
										});

		return pairs.toArray(new ComponentChangeSetsPair[pairs.size()]);
	}
	
	
	
	public IObjectsResponse deliverCombined(final IWorkspaceHandle sourceWorkspaceHandle, RemoteRepoDescriptor remoteDescriptorForSource, final IWorkspaceHandle targetWorkspaceHandle, final IBaselineHandle[] baselineHandles, final IChangeSetHandle[] outgoingChangeSetHandles, WorkspaceRefreshParameter currentState, WorkspaceRefreshParameter targetState, ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException
	{
        // The locks are taken before any workspace state is read. The source workspace is locked
        // only for a local deliver; with a remote descriptor, only the target is locked.
        List<IComponentHandle> components = lockComponentsForChangesetsBaselines(targetWorkspaceHandle, (remoteDescriptorForSource == null ? sourceWorkspaceHandle : null), true, outgoingChangeSetHandles,
				baselineHandles);
		WorkspaceRefreshParameter parm = null;
		// A refresh parameter for the source exists only for a local source workspace. The refresh
		// near the end depends on the same condition.
		if ((remoteDescriptorForSource == null) && (sourceWorkspaceHandle != null))
		{
			parm = AbstractScmService.initializeRefreshParameter(sourceWorkspaceHandle, currentState, components, false, rtc);
		}
		WorkspaceRefreshParameter targetParm = AbstractScmService.initializeRefreshParameter(targetWorkspaceHandle, targetState, components, false, rtc);

		validateSyncTimes(syncTimes);
		rtc.checkCancelled(monitor);

		// collect the outgoing change sets that are still active
		final List<ChangeSet> changeSetsToClose = new ArrayList<ChangeSet>();
		// Active outgoing change sets are collected to be closed as part of the deliver. A
		// distributed deliver fails on the first active one instead.
		for (int i=0; i<outgoingChangeSetHandles.length; i++)
		{
			IChangeSetHandle handle = outgoingChangeSetHandles[i];
			ChangeSet changeSet = rtc.fetchLatest(handle);
			if (changeSet.isActive())
			{
				if (remoteDescriptorForSource != null)
					throw new TeamRepositoryException(new IllegalArgumentException("Distributed deliver cannot close change sets")); //$NON-NLS-1$
	            
	            changeSetsToClose.add(changeSet);
			}
		}

		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

		AcceptImpl.SourceWorkspace source = null;
		if (sourceWorkspaceHandle != null)
		{
			Workspace sourceWorkspace = WorkspaceUtils.retrieve(sourceWorkspaceHandle, rtc);
			validator.checkReadAccess(sourceWorkspace);
			source = new AcceptImpl.SourceWorkspace(sourceWorkspace, changeSetsToClose, (remoteDescriptorForSource != null));
		}
		
		// Read access to the target is checked only for the components taken from the locked
		// change sets and baselines.
		validator.checkReadAccess(targetWorkspaceHandle, components.toArray(new IComponentHandle[components.size()]));

		
        // Any unresolved conflict in one of these components of the source workspace stops the
        // deliver before anything is accepted.
        if (sourceWorkspaceHandle != null)
		{
			// forbid any outstanding conflicts in the source workspace
			Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(sourceWorkspaceHandle, components, rtc);
			for (Iterator it = entries.iterator(); it.hasNext();)
			{
				ComponentEntry e = (ComponentEntry) it.next();
				
				rtc.addChangeHistoryTimeDependency(e);

				if (!e.getConflicts().isEmpty())
				{
					throw OUTSTANDING_CONFLICTS_FTY.createException(NLS.bind(Messages.getString("ScmServiceInternal.9"), //$NON-NLS-1$
							ComponentUtils.nameTag(e.getComponent(), rtc)), e.getComponent());
				}
			}
		}


		Workspace targetWorkspace = rtc.fetchLatest(targetWorkspaceHandle);
		
		@SuppressWarnings("unchecked")
		List<Baseline> baselines = rtc.fetchLatest(Arrays.asList(baselineHandles));
		
        Baseline[] baselineArray = baselines.toArray(new Baseline[baselines.size()]);
		
        DeliverCombinedOperationDescriptor descriptor = ScmDtoFactory.eINSTANCE.createDeliverCombinedOperationDescriptor();
		if (sourceWorkspaceHandle != null)
		{
			descriptor.setWorkspace(sourceWorkspaceHandle);
		}
        // The accept runs against the latest target workspace, with baselines in the same order as
        // baselineHandles.
        AcceptImpl.CombinedAcceptResult acceptResult =
            AcceptImpl.acceptCombined(targetWorkspace, 0, source, AcceptImpl.createBaselineOrGraphNodes(baselineArray),
                               outgoingChangeSetHandles, descriptor, rtc, monitor);
        
		// reject the deliver if it introduces conflicts in the target
		if (acceptResult.updateReport.hasErrors())
		{
			ItemConflictReport c = (ItemConflictReport) acceptResult.updateReport.conflicts().iterator().next();
			IComponentHandle component = c.getComponent();
			ConfigurationHandle targetConfigurationHandle = rtc.getConfigForComponentEntry(targetWorkspace, component);
			String path = ConfigurationUtils.getPathOrNull(targetConfigurationHandle, c.getItem(), rtc);
			String componentNameTag = ComponentUtils.nameTag(component, rtc);
			String message = (path == null) ? NLS.bind(Messages.getString("ScmServiceInternal.27"), componentNameTag) //$NON-NLS-1$
					: NLS.bind(Messages.getString("ScmServiceInternal.10"), path, new Object[] { componentNameTag }); //$NON-NLS-1$
			IItemInfoData info = IItemInfoData.FACTORY.create(targetWorkspaceHandle, component, c.getItem(), path);
			throw INTRODUCES_CONFLICTS_FTY.createException(message, info);
		}

		WorkspaceDeliveryResult result = ScmDtoFactory.eINSTANCE.createWorkspaceDeliveryResult();
		// The operation configuration info is returned only when a local source refresh parameter
		// carries one.
		if ((parm != null) && (parm.getOpConfigInfo() != null))
		{
			result.setOpConfigInfo((IOperationConfigurationInfo) rtc.fetchLatest((IManagedItemHandle) parm.getOpConfigInfo()));
		}
        
        // The result carries the latest state of every outgoing change set, including the ones
        // closed by this deliver.
        result.getItems().addAll(rtc.fetchLatest(Arrays.asList(outgoingChangeSetHandles)));
		
		IObjectsResponse response = ProcessCommon.createObjectsResponse();
		response.setClientObjects(new Object[] { result });

		if ((remoteDescriptorForSource == null) && (sourceWorkspaceHandle != null))
		{
			result.setRefreshResult(WorkspaceUtils.refresh(sourceWorkspaceHandle, parm, components, true, rtc));
		}
		result.setTargetRefreshResult(WorkspaceUtils.refresh(targetWorkspaceHandle, targetParm, components, true, rtc));

		// At most one set of locks to release is passed back, even when more are pending.
		List<WorkspaceLocks> locksToRelease = rtc.getLocksToRelease();
		if (!locksToRelease.isEmpty())
			result.setLocksToRelease(locksToRelease.iterator().next());

		response.setOperationReport(acceptResult.forDeliver_opReport);
	
        // Listeners are notified last, after the result and refresh data have been built.
        ScmChangeEventUtils.notifyPostDeliver(rtc, outgoingChangeSetHandles, baselineHandles, targetWorkspaceHandle);
        
		return response;
	}

	public WorkspaceItemListResult createBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String baselineName, String comment, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
                                                  IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Check if this component has subcomponents
		if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, componentHandle, rtc))
			return createBaselineHierarchy(workspaceHandle, componentHandle, baselineName, comment, currentState, syncTimes, monitor);
		
		// lock the component in the workspace
		List<IComponentHandle> components = Collections.singletonList(componentHandle);
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, (Collection<IComponentHandle>) components);
		// Only this component is locked in this workspace, and it is locked before the refresh
		// parameter captures the current state.
		rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, null);

		WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		toLock = null;
		
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);
		
		validateSyncTimes(syncTimes);

		// This collects the change sets closed while creating the baseline. They follow the new
		// baseline in the result items.
		List<IChangeSet> closed = new ArrayList<IChangeSet>();

		Baseline newBaseline = BaselineUtils.createBaseline(workspaceHandle, componentHandle, baselineName, comment, true, false, closed, rtc);
		
		WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		result.getItems().add(newBaseline);
		result.getItems().addAll(closed);
		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		
		return result;
	}

	private WorkspaceItemListResult createBaselineHierarchy(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String baselineName, String comment, WorkspaceRefreshParameter currentState,
                                                            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Keyed by item id, so each component that receives a baseline appears once.
		Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<UUID, IComponentHandle>();
		
		// lock the whole workspace
		Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
		// A null component collection locks the whole workspace, since the hierarchy may reach
		// components other than the one given.
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, null);
		rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked);

		// A null component list makes the refresh parameter cover the whole workspace.
		WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, null, false, rtc);
		toLock = null;
			
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);
		
		validateSyncTimes(syncTimes);
		
		List<IChangeSet> closed = new ArrayList<IChangeSet>();
		
		// The top baseline comes first in the result items, followed by the closed change sets.
		Baseline topBaseline = BaselineUtils.createBaselineHierarchy(workspaceHandle, componentHandle, baselineName, comment, currentState, monitor, closed, HistoricEntry.OperationKind.CREATE_BASELINE, rtc, componentsForBaselines);		
		WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		result.getItems().add(topBaseline);
		result.getItems().addAll(closed);
		
		
		List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
		baselineComponentsList.addAll(componentsForBaselines.values());
		
		// Only the components that received baselines in the hierarchy are refreshed.
		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, baselineComponentsList, true, rtc));
		
		return result;
		
	}
    
	/**
	 * Create a new baseline in a workspace for each of the given components.
	 * 
	 * If any of the components has subcomponents, baselines are created for the
	 * whole component hierarchies instead.
	 * 
	 * @return (a WorkspaceItemListResult containing the newly created baselines
	 *         and closed changesets) & the updated parameters for refreshing the local
	 *         workspace
	 */
	@Override
	public WorkspaceItemListResult createMultipleBaselines(IWorkspaceHandle workspaceHandle,
            final IComponentHandle[] componentHandles, String baselineName, String baselineComment,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The array is copied into a collection so it can be swapped for the hierarchy's
        // components below.
        Collection<IComponentHandle> componentList = new ArrayList<IComponentHandle>();
        for (IComponentHandle c : componentHandles) {
            componentList.add(c);
        }
        // lock the workspace to make sure we have the latest state
        Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(
                workspaceHandle, (Collection<IComponentHandle>) null);
        rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked);
     
        // The refresh parameter is built after the lock is held, so it starts from the locked
        // state.
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                workspaceHandle, currentState, null, false, rtc);

        toLock = null;
        // At least validate that we have READ access to the workspace.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);
		// Sync times are checked only after the lock and the read check have passed.
		validateSyncTimes(syncTimes);

        Collection<IBaseline> newBaselines;
        List<IChangeSet> changeSetsClosed = new ArrayList<IChangeSet>();        
        // If any one component has subcomponents, the hierarchy path is used for the whole
        // request, not only for that component.
        if (!anyComponentHasSubcomponents(workspaceHandle, componentList, rtc)) {
            // default operation (traditional): iterate over each component and create a baseline.
        	newBaselines = new ArrayList<IBaseline>(componentList.size());
        	for (IComponentHandle nextComponent : componentList) {
                newBaselines.add(BaselineUtils.createBaseline(
                		workspaceHandle, nextComponent, baselineName, baselineComment, true,
                		false, changeSetsClosed, rtc));
        	}
        } else {
            // otherwise we need to create baselines for the hierarchies so that the components track each
            // other correctly.
            Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<>();
            newBaselines = BaselineUtils.createMultipleBaselineHierarchies(workspaceHandle, componentList, baselineName, baselineComment,
                    currentState, monitor, changeSetsClosed, HistoricEntry.OperationKind.CREATE_BASELINE, rtc, componentsForBaselines);
            // After hierarchy creation, the refresh covers every component that got a baseline,
            // including subcomponents that were not asked for.
            componentList = componentsForBaselines.values();
        }

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().addAll(newBaselines);
        result.getItems().addAll(changeSetsClosed);

        List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
        baselineComponentsList.addAll(componentList);

        // refresh the local copy and return the baselines & changesets
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm,
                baselineComponentsList, true, rtc));

        return result;
    }

	/**
	 * Returns true at the first component with subcomponents. An empty collection gives false.
	 */
	private static boolean anyComponentHasSubcomponents(IWorkspaceHandle workspaceHandle,
	        Collection<IComponentHandle> componentHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
	    boolean hasSubcomponents = false;
	    for (IComponentHandle ch : componentHandles) {
	        if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, ch, rtc)) {
	            hasSubcomponents = true;
	            break;
	        }
	    }
	    return hasSubcomponents;
	}

    @Override
    public WorkspaceItemListResult createBaselineSet2(IWorkspaceHandle workspaceHandle,
    		IComponentHandle[] excludedComponents, String name, String comment, int flags,
    		WorkspaceRefreshParameter currentState, 
    		ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	// Turn the excluded component array into a Set
    	Set<UUID> toExclude = new HashSet<UUID>();
    	// Exclusions are matched by item id, so duplicate handles collapse into one.
    	for (IComponentHandle c: excludedComponents) {
    		toExclude.add(c.getItemId());
    	}
        
        Collection<ComponentEntry> entries;

        WorkspaceRefreshParameter parm = null;
        
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

		// Bit 1 of flags asks for new baselines and bit 2 forces baseline creation. For example,
		// flags 3 sets both, and flags 0 only records the current baselines.
		boolean createNewBaselines = (flags & 1) != 0;
        boolean forceBaselineCreation = (flags & 2) != 0;

        // Only the paths that may create baselines lock the workspace. The read-only path below
        // takes no lock and still reads the entries.
        if (createNewBaselines || forceBaselineCreation) {
        	// lock the workspace
            Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
            Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(
                    workspaceHandle, (Collection<IComponentHandle>) null);
            rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked);

            // At least validate that we have READ access to the workspace.
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);

            parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, null, false, rtc);

            // filter locked components on access permissions
            List<IComponentHandle> components = new ArrayList<IComponentHandle>();
            // The components come from what the lock reports as locked for the workspace, not from
            // the caller. Unreadable ones are dropped first, then the excluded ones.
            for (Collection<IComponentHandle> lockedComponentHandles : locked.values()) {
                ArrayList<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(
                        lockedComponentHandles);
                List<IComponentHandle> filteredComponentHandles = validator
                        .filterForReadAccess(componentHandles);
                for (IComponentHandle componentHandle : filteredComponentHandles) {
                    if (! toExclude.contains(componentHandle.getItemId())) {
                        components.add(componentHandle);
                    }
                }
            }

            // get all the target entries, plus any entries of this workspace
            // modified within the current transaction
            entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceHandle,
                    components, rtc);
            IItemType setType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());
            // Component entries changed earlier in this transaction may not show up in the lookup
            // above, so they are merged in here.
            Map<UUID, ? extends IItemHandle> modified = rtc.getModifiedItems(setType);
            if (!modified.isEmpty()) {
                Set<UUID> existing = new HashSet<UUID>();
                for (ComponentEntry e : entries) {
                    existing.add(e.getItemId());
                }
                for (IItemHandle h : modified.values()) {
                    // The modified-item map can hold null handles; they are skipped.
                    if (h == null) {
                        continue;
                    }
                    ComponentEntry e = (ComponentEntry) h;
                    // A modified entry is kept only if it belongs to this workspace and its
                    // component is not excluded. existing.add returns false for an item id already
                    // present, so no entry is added twice.
                    if (e.getWorkspace().sameItemId(workspaceHandle)
                            && !toExclude.contains(e.getComponent().getItemId())
                            && existing.add(e.getItemId())) {
                        entries.add(e);
                    }
                }
            }
        } else {
       		// At least validate that we have READ access to the workspace.
            // Detailed permission checks are done on each entry below.
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);

            parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState,
                    null, false, rtc);

        	// retrieve all the component entries of the workspace
        	List<ComponentEntry> all = rtc.fetchLatest(
        	        new ArrayList(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc)));
        	entries = new ArrayList<ComponentEntry>(all.size());
        	// filter based on read access permissions *and* exclusions
        	for (ComponentEntry e : all) {
        		// The history time dependency is recorded for every entry, even one that is then
        		// dropped as excluded or unreadable.
        		rtc.addChangeHistoryTimeDependency(e);
        		boolean read = validator.validateManagedItem(rtc.fetchLatest(e.getComponent()));
				// The read check runs even for excluded components. An entry is kept only if it is
				// both readable and not excluded.
				if (!toExclude.contains(e.getComponent().getItemId()) && read) {
        			entries.add(e);
        		}
        	}
        }
        // no longer need this, allow it to be cleared
        toExclude = null;
        
        validateSyncTimes(syncTimes);

        // create baseline set
		List<IChangeSet> closedChangeSets = new ArrayList<IChangeSet>();
		BaselineSet newBaselineSet = BaselineUtils.createBaselineSet(workspaceHandle, 
				name, comment, flags, closedChangeSets, entries, rtc, monitor);

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().add(newBaselineSet);
        result.getItems().addAll(closedChangeSets);

        // refresh the local copy and return baselineSet along with
        // changesets
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, null, true, rtc));
        
        // change events are only sent for streams
        if (result.getRefreshResult().getWorkspace().isStream()) {
        	ScmChangeEventUtils.notifyPostAddBaselineSet(rtc, result.getRefreshResult().getWorkspace(),
        			newBaselineSet);
        }
        return result;
    }
    
    public WorkspaceItemListResult createBaselineSet(IWorkspaceHandle workspaceHandle,
            IComponentHandle[] excludedComponents, String name, String comment,
            boolean createNewBaselines, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	// A true flag maps to bit 1 only, so this entry point never sets the force bit.
    	return createBaselineSet2(workspaceHandle, excludedComponents, name, comment,
                (createNewBaselines ? 1 : 0),
		currentState, syncTimes, monitor);
    }

    @Override
	public IFolderHandle configurationRootFolderHandle(ServiceConfigurationProvider configProvider,
		ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
		return getRootFolderFromConfig(configHandle);
	}

	@Override
	public IAncestorReport[] configurationFindByName(ServiceConfigurationProvider configurationProvider, String exactName, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configurationProvider);
        return ConfigurationUtils.locateAncestorsByName(configHandle, exactName, rtc);
	}

	@Override
	public IComponentizedAncestorList[] workspaceFindVersionablesByName(IWorkspaceHandle workspace, String exactName,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor)
			throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(workspace);

		final Map<UUID, ConfigurationHandle> componentIdToConfigurationMap = new HashMap<UUID, ConfigurationHandle>();
		WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, true, rtc,
				new WorkspaceUtils.IVisitComponentEntry() {

					@Override
					public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
						if (!validator.validateManagedItem(component)) {
							return true;
						}
						// A time dependency is recorded only for components that pass the read
						// check.
						rtc.addConfigurationTimeDependency(wce);
						componentIdToConfigurationMap.put(wce.getComponent().getItemId(),
								rtc.getConfigForComponentEntry(wce));

						return true;
					}
				});

		// There is one report per readable component. The order follows HashMap iteration, so it
		// is not tied to the workspace order.
		int size = componentIdToConfigurationMap.size();
		IComponentizedAncestorList[] result = new IComponentizedAncestorList[size];
		int i = 0;
		for (Map.Entry<UUID, ConfigurationHandle> entry : componentIdToConfigurationMap.entrySet()) {
			ComponentizedAncestorReport perComp = ScmDtoFactory.eINSTANCE.createComponentizedAncestorReport();
			perComp.setComponent(
					(IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));
			perComp.getReports().addAll(
					Arrays.asList(
							ConfigurationUtils.locateAncestorsByName(entry.getValue(), exactName, rtc)));
			result[i++] = perComp;
		}

		return result;
	}

	private IFolderHandle getRootFolderFromConfig(ConfigurationHandle configHandle) throws TeamRepositoryException,
			InternalRepositoryException {
		IVersionableHandle[] allParentlessItems = internalRetrieveChildHandlesFromConfig(configHandle, 
				null, rtc);
		// The root folder must be the single item in the parentless list
		if (allParentlessItems.length > 1 || !allParentlessItems[0].getItemType().equals(IFolder.ITEM_TYPE)) {
			InternalRepositoryException ire = new InternalRepositoryException("Multiple or invalid root for component in workspace");
			rtc.getLog().error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		}
		return (IFolderHandle) allParentlessItems[0];
	}
    
	/**
	 * Get the direct children of each of the given folders in the configuration.
	 * 
	 * The returned array holds one report per folder, in the order of the folders.
	 * A folder that is not readable, or that has no state in the configuration,
	 * gets a null report. Children that are not readable are left out of the entries.
	 */
	private FolderEntryReport[] internalBasicChildEntries(
			ConfigurationHandle configHandle, List<? extends IFolderHandle> folderHandles) 
			throws TeamRepositoryException {

		IComponentHandle component;
		Collection<StateSelection> selections;
		
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
		component = VersionablePermissionsProvider.getComponent(rtc, configHandle);
		// initialize the structure that will be the return value
		boolean[] accessible = vpp.validateForRead(rtc, component, folderHandles.toArray(new IVersionableHandle[folderHandles.size()]));
		// The capacity is sized so all folders fit under the default load factor without a rehash.
		// For example, 3 folders give (int) 4.0, which is 4.
		Map<UUID, Map<String, IVersionableHandle>> childMap = new HashMap<UUID, Map<String, IVersionableHandle>>((int)(folderHandles.size() / 0.75));
		for (int i=0; i < folderHandles.size(); i++) {
			IFolderHandle folder = folderHandles.get(i);
			// An unreadable folder gets no map, so its children are ignored and its report stays
			// null.
			if (accessible[i]) {
				childMap.put(folder.getItemId(), new HashMap<String, IVersionableHandle>());
			}
		}
		
		// catalog the child entries of the readable folders
		selections = ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(
				configHandle, folderHandles, rtc);
		List<IVersionableHandle> children = new ArrayList<IVersionableHandle>(selections.size());
		for (StateSelection selection : selections) {
			// Only children of readable requested folders are kept.
			Map<String, IVersionableHandle> map = childMap.get(selection.getParent());
			if (map != null) {
				children.add(selection.getItem());
				// keep the state id selected by the configuration in the handle
				VersionableHandle h = SCMItemUtil.newVersionableHandle(selection.getItem(), false);
				// The handle carries the state id that the configuration selected, not just the
				// item id.
				h.setStateId(selection.getState());
				map.put(selection.getName(), h);
			}
		}
		CompatibilityUtil.checkItems(children.toArray(new IVersionableHandle[children.size()]));
		// The flags line up with the children list by index, so both lists must stay in the same
		// order.
		boolean[] accessibleChildren = vpp.validateForRead(rtc, component, children.toArray(new IVersionableHandle[children.size()]));
		Set<UUID> inaccessible = new HashSet<UUID>();
		for (int i=0; i < accessibleChildren.length; i++) {
			boolean isAccessible = accessibleChildren[i];
			if (!isAccessible) {
				inaccessible.add(children.get(i).getItemId());
			}
		}
		// gather the readable folders without children (empty dirs)
		List toFetch = new ArrayList();
		for (IFolderHandle folder : folderHandles) {
			if (childMap.get(folder.getItemId()) != null && childMap.get(folder.getItemId()).isEmpty()) {
				toFetch.add(folder);
			}
		}
		// check these also for the state  
		if (!toFetch.isEmpty()) {
			selections = internalRetrieveStateSelectionsForItems(configHandle,
					toFetch, rtc).values();
			for (StateSelection selection : selections) {
				// A folder with no selected state loses its map, so its report below is null
				// instead of an empty report.
				if (selection.getState() == null) {
					childMap.put(selection.getItem().getItemId(), null);
				}
			}
		}
		// The result lines up with folderHandles by index. A folder that is unreadable or has no
		// state gets a null slot.
		FolderEntryReport[] result = new FolderEntryReport[folderHandles.size()];
		int i=0;
		for (IFolderHandle folder : folderHandles) {
			Map<String, IVersionableHandle> folderChildMap = childMap.get(folder.getItemId());
			if (folderChildMap != null) {
				result[i] = ScmDtoFactory.eINSTANCE.createFolderEntryReport();
				// copy all the elements of the child map, filtering out unreadable items
				Map<String, IVersionableHandle> accessibleChildMap = new HashMap<String, IVersionableHandle>();
				for (Map.Entry<String, IVersionableHandle> entry : folderChildMap.entrySet()) {
					// Unreadable children are filtered by item id. A name that maps to an
					// unreadable item is simply absent from the report.
					if (! inaccessible.contains(entry.getValue().getItemId())) {
						accessibleChildMap.put(entry.getKey(), entry.getValue());
					}
				}
				result[i].getEntries().putAll(accessibleChildMap);
			}
			i++;
		}
		return result;
	}

	/**
	 * Retrieve the state of a versionable item selected by a configuration.
	 * 
	 * @return the fetched item state, or null if the configuration selects no state for the item
	 */
	public static final Versionable internalRetrieveItemFromConfig(ConfigurationHandle configHandle, VersionableHandle versionableItemHandle,
			String[] properties, ScmTransactionContext rtc) throws TeamRepositoryException {

		Map<UUID, StateSelection> stateSelections = internalRetrieveStateSelectionsForItems(configHandle, 
				Collections.singletonList(versionableItemHandle), rtc);
		UUID itemId = versionableItemHandle.getItemId();
		StateSelection sel = stateSelections.get(itemId);
		// Returns null when the configuration has no selection for the item, or has a selection
		// with no state.
		if (sel != null && sel.getState() != null) {
			UUID itemStateId = sel.getState();
			// The handle keeps the item's identity and takes the state id chosen by the
			// configuration, so that exact state is fetched.
			VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(versionableItemHandle, true);
			stateHandle.setStateId(itemStateId);
			return (Versionable) rtc.scmItemService().fetchStateTrusted(stateHandle, properties);
		}
		return null;
	}

	/**
     * Retrieve all ancestors for a list of versionable items from a configuration.
	 */
	@Override
	public IAncestorReport[] configurationLocateAncestors(
	        ServiceConfigurationProvider configProvider, 
			IVersionableHandle[] versionableItemHandles, 
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
		
		validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        // The array must be an IAncestorReport array at runtime, or the cast throws
        // ClassCastException.
        return (IAncestorReport[]) (Object) ConfigurationUtils.basicLocateAncestors(configHandle, versionableItemHandles, rtc);
	}

	@Override
	public IVersionableHandle configurationResolvePath(
	        ServiceConfigurationProvider configProvider,
			IFolderHandle folderHandle, String[] nameSegments, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
		
		validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
		return internalBasicResolvePath(configHandle, folderHandle, nameSegments, rtc);
	}
	
	/**
	 * Find the selected version of the versionable given by the folder plus the segments.
	 * 
	 * @param configHandle Handle to the configuration to be used.
	 * @param folderHandle Handle for a folder.
	 * @param nameSegments An array of file system hierachy names that should be resolved
	 * from parent folder to child. For example, file names {"foo", "bar"} would refer to
	 * the item named "bar" contained in the "foo" folder.
	 * @param rtc The current calling context;
	 * @return Return a handle for the versionable with its state id set, or null if the
	 * path cannot be resolved.
	 * @throws TeamRepositoryException In case of report failure.
	 */
	private static IVersionableHandle internalBasicResolvePath(ConfigurationHandle configHandle, IFolderHandle folderHandle, String[] nameSegments, ScmTransactionContext rtc) throws TeamRepositoryException {
		IFolderHandle parentFolderHandle = folderHandle;
		int pIndex = 0;
		while (true) {
			// get state selection for all items (and children) of the given parent folder
			Map parentAndChildTable = internalRetrieveStateSelectionsForItemsAndChildren(configHandle, Collections.singletonList(parentFolderHandle), Collections.EMPTY_LIST, rtc);
			StateSelection parentSel = (StateSelection)parentAndChildTable.get(parentFolderHandle.getItemId());
			// Returns null when the folder has no selected state in this configuration, at any
			// depth of the path.
			if (parentSel == null || parentSel.getState() == null) {
				return null;
			}
			else if (pIndex == 0 && nameSegments.length == 0) {
				// An empty segment array resolves to the starting folder itself, with its selected
				// state.
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(parentFolderHandle, false);
				stateHandle.setStateId(parentSel.getState());
				return stateHandle;
			}
			String childName = nameSegments[pIndex];
			VersionableHandle childHandle = null;
			UUID childState = null;
			// find the named child in the parent's children list
			Iterator it = parentAndChildTable.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				StateSelection childSel = (StateSelection)entry.getValue();
				// The table holds the parent's own selection as well as its children's. Matching
				// on the parent id keeps the parent or unrelated entries from being taken for a
				// child of the same name.
				if (childName.equals(childSel.getName()) && parentFolderHandle.getItemId().equals(childSel.getParent())) {
					childHandle = (VersionableHandle)childSel.getItem();
					childState = childSel.getState();
					break;
				}
			}
			if (childHandle == null) {
				return null;
			} else if (pIndex == nameSegments.length - 1) {
				// the last segment must match the desired item
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(childHandle, false);
				stateHandle.setStateId(childState);
				return stateHandle;
			} else if (!childHandle.getItemType().equals(folderHandle.getItemType())) {
				// incomplete hierarchy path in the middle, all those segments must be folders
				return null;
			}
			// The cast is safe because the check above allows only the folder item type to reach
			// here.
			parentFolderHandle = (IFolderHandle)childHandle;
			++pIndex;
		}
	}

	@Override
	public IChangeHistorySyncReport compareBaselines(
			IBaselineHandle baselineHandle, IBaselineHandle otherBaselineHandle,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		Baseline baseline = validator.checkReadAccess(baselineHandle);
		Baseline otherBaseline = validator.checkReadAccess(otherBaselineHandle);
		
		// Passes null sync times, which were already validated, and no remote descriptor, so both
		// baselines are compared locally.
		return compareChangeHistories(ServiceHistoryProvider.FACTORY.create(baseline), 
				ServiceHistoryProvider.FACTORY.create(otherBaseline), null, null, null);
	}

	@Override
	public IChangeHistorySyncReport compareChangeHistories(
			ServiceHistoryProvider localHistoryProvider,
			ServiceHistoryProvider remoteHistoryProvider,
			RemoteRepoDescriptor remoteRepoDescriptor,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
		report.setCompareFlags(0);
		
		final LocalChangeHistoryData localData; 
		final IChangeHistoryData remoteData;
		
		String localHistoryHandle = HistoryGraphUtil.getGraphNodeId(localHistoryProvider, rtc);
		localData = new LocalChangeHistoryData(localHistoryHandle, null, rtc);
		
	
		// A null descriptor means both histories live in this repository, so both are read as
		// local graph nodes.
		if(remoteRepoDescriptor == null) {
			String remoteHistoryHandle = HistoryGraphUtil.getGraphNodeId(remoteHistoryProvider, rtc);
			remoteData = new LocalChangeHistoryData(remoteHistoryHandle, null, rtc);
			
		} else {
			remoteData = new RemoteChangeHistoryData(remoteHistoryProvider, remoteRepoDescriptor, rtc);
		}
		
		try {
			ChangeHistoryComparisonResult result = ChangeHistoryUtils.findUniqueEntriesInChangeHistories(localData, remoteData, 0);
			
			ComponentHandle localComponent = 
				(ComponentHandle)localData.getComponentHandle();
			
			ComponentHandle remoteComponent = 
				(ComponentHandle)remoteData.getComponentHandle();
	
			// For one component, incoming and outgoing change sets go into a single entry.
			// Otherwise outgoing ones are filed under the local component and incoming ones under
			// the remote one.
			if(localComponent.sameItemId(remoteComponent)) {
				SyncReportUtils.appendToSyncReport(report, localComponent,
							result.getIncomingChangeSets(),
							result.getOutgoingChangeSets());
			} else {
				SyncReportUtils.appendToSyncReport(report, localComponent, 
						Collections.EMPTY_LIST, result.getOutgoingChangeSets());
				SyncReportUtils.appendToSyncReport(report, remoteComponent, 
						result.getIncomingChangeSets(), Collections.EMPTY_LIST);
			}
			// Guards against listing a component twice when both sides share it.
			if(!ItemUtil.itemInCollection(localComponent, report.getLocalComponents())) {
				report.getLocalComponents().add(localComponent);
			}
			if(!ItemUtil.itemInCollection(remoteComponent, report.getRemoteComponents())) {
				report.getRemoteComponents().add(remoteComponent);
			}
			return report;
		} finally {
			// Both data sources are disposed even when the comparison throws. The remote one is
			// disposed first.
			remoteData.dispose();
			localData.dispose();
		}
		
	}

	@Override
	public ChangeHistoryEntry[] getHistoryForVersionable(
			ServiceHistoryProvider historyProvider,
			IVersionableHandle versionableHandle, int limit, boolean examineEras,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode node = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		ChangeSet cs = rtc.fetchLatest(node.getChangeSetHandle());
		validator.checkManagedItemReadAccess(cs);
		IComponentHandle component = cs.getComponent();
		boolean canRead[] = validator.validateVersionables(component, versionableHandle);
		// Denies access when the caller may not read the versionable in the change set's
		// component. The message carries the logged-in user's id.
		if (!canRead[0])
		{
			throw VersionablePermissionDeniedException.exceptionFor
			  (NLS.bind(Messages.getString("ScmServiceInternal.33"), rtc.getLoggedInContributor().getUserId()), //$NON-NLS-1$
			    rtc.repositoryItemService().getRepositoryRoot().getItemId(), null, component, versionableHandle);
		}
		List<ChangeHistoryEntry> results = new ArrayList<ChangeHistoryEntry>();
		Set<UUID> csIds = new HashSet<UUID>();
		// The initial capacity is capped so that a very large limit does not allocate a huge empty
		// list.
		List<ChangeSetHandle> toFetch = new ArrayList<ChangeSetHandle>(Math.min(limit, 2048));
		Merger.ScmIterator<HistoryGraphNode> it = rtc.getGraphNodesAffectingVersionableItemsIterator(node.getHashIdentifier(), new IVersionableHandle[] {versionableHandle}, true);
		try {
			// Each pass asks the iterator for at most 2048 further nodes. Remaining counts
			// distinct change sets, not nodes, so a limit of zero or less returns an empty array.
			for (int remaining = limit; remaining > 0 && it.hasNext(remaining > 2048 ? 2048 : remaining); ) {
				ChangeSetHandle changeSetHandle = it.next(1).getChangeSetHandle();
				// Several graph nodes can name the same change set. Repeats are skipped and do not
				// use up the limit.
				if (csIds.add(changeSetHandle.getItemId())) {
					toFetch.add(changeSetHandle);
					--remaining;
				}
				// Change sets are fetched in batches of 2048. For example, a limit of 5000 gives
				// two full batches inside the loop, and the last 904 are fetched after it.
				if (toFetch.size() == 2048) {
					List<ChangeSet> csets = rtc.fetchLatest(toFetch);
					toFetch.clear();
					for (ChangeSet c : csets) {
						ChangeHistoryEntry e = ScmFactory.eINSTANCE.createChangeHistoryEntry();
						e.setChangeSet((ChangeSetHandle)c.getItemHandle());
						e.setCreatedBy(c.getAuthor());
						e.setCreationDate(c.getLastUpdatedDate());
						results.add(e);
					}
				}
			}
		}
		finally {
			// The iterator is closed even if a fetch fails.
			it.close();
		}
		// Fetches the final partial batch once the iterator is closed. Without it, up to 2047
		// entries would be lost.
		if (!toFetch.isEmpty()) {
			List<ChangeSet> csets = rtc.fetchLatest(toFetch);
			toFetch.clear();
			for (ChangeSet c : csets) {
				ChangeHistoryEntry e = ScmFactory.eINSTANCE.createChangeHistoryEntry();
				e.setChangeSet((ChangeSetHandle)c.getItemHandle());
				e.setCreatedBy(c.getAuthor());
				e.setCreationDate(c.getLastUpdatedDate());
				results.add(e);
			}
		}
		return results.toArray(new ChangeHistoryEntry[results.size()]);			
	}

	@Override
	public IChangeHistorySyncReport compareWorkspaceToBaseline(
			IWorkspaceHandle localHandle,
			IBaselineHandle baselineHandle, 
			ISynchronizationTimes[] syncTimes, 
			IRepositoryProgressMonitorHandle monitor) 
	throws TeamRepositoryException
	{
		validateSyncTimes(syncTimes);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(localHandle);
		Baseline baseline = validator.checkReadAccess(baselineHandle);
		ComponentHandle remoteComponent = (ComponentHandle)baseline.getComponent();
		final ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(localHandle, remoteComponent, rtc);
		// The workspace is retrieved before throwing, so a failure to retrieve it is raised
		// instead of the missing-component error.
		if(e == null) {
			WorkspaceUtils.retrieve(localHandle, rtc);
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ScmServiceInternal.11"), ComponentUtils.nameTag(baseline.getComponent(), rtc)), baseline.getComponent()); //$NON-NLS-1$
		} else {
			// Records the component entry's history as a time dependency of this transaction.
			rtc.addChangeHistoryTimeDependency(e);
		}
		final ServiceHistoryProvider localHistory = ServiceHistoryProvider.FACTORY
		.create(e.getHistoryGraphNode());
		final ServiceHistoryProvider remoteHistory = ServiceHistoryProvider.FACTORY
		.create(baseline.getHistoryGraphNode());
		final ChangeHistorySyncReport report = (ChangeHistorySyncReport) compareChangeHistories(localHistory, remoteHistory, null, null, null);
		// The report records the workspace state and time it was compared against.
		final Workspace ws = rtc.fetchLatest(localHandle);
		rtc.addWorkspaceTimeDependency(ws);
		report.setLocal((IWorkspaceHandle) ws.getStateHandle());
		report.setLocalTime(ws.getTime());
		return report;	
	}
	
	private WorkspaceUpdateReportResult createUpdateResult(UpdateReport report) {
		WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(report);
		return result;
	}

	@Override
	public boolean isAvailable(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		try
		{
			// Any TeamRepositoryException while resolving the graph node means unavailable. Other
			// exceptions still propagate.
			HistoryGraphUtil.getGraphNode(historyProvider, rtc);
			return true;
		}
		catch (TeamRepositoryException e)
		{
		}
		return false;
	}

	@Override
	public IVersionableHandle historyGetPredecessorState(ServiceHistoryProvider provider, IVersionableHandle state, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(provider, rtc);
		Merger.ScmIterator<Map.Entry<HistoryGraphNode,ChangeSet>> iterator =
			rtc.getChangeSetsAffectingVersionableItemsIterator(hgn.getHashIdentifier(), new IVersionableHandle[] {state}, true, true);
		try {
			while (iterator.hasNext(1)) {
				Map.Entry<HistoryGraphNode,ChangeSet> entry = iterator.next(1);
				ChangeSet changeSet = entry.getValue();
				Change change = ConfigUtil.findChange(changeSet, state);
				if (change != null) {
					// Only a change whose after state is the given state yields a predecessor. The
					// before state of the first such change is returned.
					if (state.sameStateId(change.afterState())) {
						return change.beforeState();
					}
				}
			}
		}
		finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		// Reached when no change set produces the given state.
		throw new ItemNotFoundException(Messages.getString("ScmServiceInternal.23"), state); //$NON-NLS-1$
	}

	@Override
	public ChangeHistoryEntry[] recentEntries(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		// The provider must be a HistoryProvider, or the cast fails.
		ChangeHistory history = ChangeHistoryUtils.createChangeHistory(hgn, ((HistoryProvider)historyProvider).getWorkspaceComponentPair(), rtc);
		List entries = history.getRecentEntries();
		return (ChangeHistoryEntry[])entries.toArray(new ChangeHistoryEntry[entries.size()]);
	}

	@Override
	public ChangeHistoryHandle previousHistory(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		long rank = hgn.getRank();
		// Nodes ranked below 100 have no earlier era, so null is returned instead of a handle.
		if (rank < 100L) {
			return null;
		}
		// walk back over the current era to reach the previous one
		int eraSize = HistoryGraphUtil.getEraSize(rank) + 1;
		Merger.ScmIterator<HistoryGraphNode> iterator = null;
		try
		{
			iterator = rtc.getHistoryGraphNodeIterator(hgn.getHashIdentifier());
			// The era size is derived from the node's rank, so the iterator is expected to always
			// supply that many nodes.
			if (!iterator.hasNext(eraSize)) {
				throw new IllegalStateException("Should not be possible"); //$NON-NLS-1$
			}
			// The max argument shrinks on each step, so the iterator is never asked for more nodes
			// than are still needed. After the loop, hgn is the last node yielded.
			for (int i = 0; i < eraSize; ++i) {
				int max = eraSize - i;
				HistoryGraphNode next = iterator.next(max);
				hgn = next;
			}
			ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
			chh.setItemId(hgn.getId());		
			return chh;
		}
		finally{
			if(iterator != null) {
				iterator.close();
			}	
		}		
	}

	@Override
	public EraDescriptor getChangeHistoryDescriptor(ServiceHistoryProvider historyProvider, boolean requireStateHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		ChangeHistory history = ChangeHistoryUtils.createChangeHistory(hgn, ((HistoryProvider)historyProvider).getWorkspaceComponentPair(), rtc);
		
		return createEraDescriptor(history, requireStateHandles, rtc);
	}

	private EraDescriptor createEraDescriptor(ChangeHistory history, boolean requireStateHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
		List<ChangeHistoryEntry> entriesList = history.getRecentEntries();
		EraDescriptor result = ScmDtoFactory.eINSTANCE.createEraDescriptor();
		result.setPreviousEra(history.getPrevious());
		// Without state handles, the recent entries are returned exactly as the history holds
		// them.
		if (!requireStateHandles) {
			result.getRecentEntries().addAll(entriesList);	
			return result;
		}		
		final int top = entriesList.size();
		// Converts entries to change set state handles in chunks of 2048. For example, 5000
		// entries give the ranges [0,2048), [2048,4096) and [4096,5000).
		for (int i = 0; i < top; i += 2048) {
			int max = Math.min(i + 2048, top);			
			List<ChangeHistoryEntry> subList = entriesList.subList(i, max);	
			List<ChangeSetHandle> recentChangeSets =ChangeHistoryUtils.extractChangeSetHandles(subList);
			// The same change set may appear in several entries, so the lookup table must tolerate
			// duplicates.
			Map<UUID, ChangeSet> changeSets = ConfigUtil.tableForItemsTolerateDuplicates(rtc.fetchLatest(recentChangeSets));
			for (ChangeHistoryEntry e : subList) {
				// A new entry is built rather than changing e, so the entries held by the history
				// are left unchanged.
				ChangeHistoryEntry newEntry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
				IChangeSet changeSet = changeSets.get(e.getChangeSet().getItemId());
				IChangeSetHandle csHandle = (IChangeSetHandle) changeSet.getStateHandle();
				newEntry.setChangeSet(csHandle);
				newEntry.setCreatedBy(e.getCreatedBy());
				newEntry.setCreationDate(e.getCreationDate());
				result.getRecentEntries().add(newEntry);	
			}
		}			
		return result;
	}

	@Override
	public EraDescriptor[] getChangeHistoryDescriptors(ServiceHistoryProvider historyProvider, int numberOfChangeSets, boolean requireStateHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode graphNode = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		WorkspaceComponentPair pair = ((HistoryProvider)historyProvider).getWorkspaceComponentPair();
		// With no workspace component pair, the histories are built without a component entry.
		ComponentEntry ce = null == pair ? null : 
			WorkspaceUtils.findComponentEntryForComponentInWorkspace(pair.getWorkspace(), pair.getComponent(), rtc);
	
		List<ChangeHistory> histories = ChangeHistoryUtils.createChangeHistories(graphNode, null, numberOfChangeSets, ce, rtc);
		EraDescriptor[] results = new EraDescriptor[histories.size()];
	
		// the histories are from newest to oldest, we want to order oldest to newest
		int idx = histories.size() - 1;
		for(ChangeHistory history : histories) {
			// Fills the array from the end. For example, three histories land at indexes 2, 1, 0,
			// so the oldest comes first.
			results[idx--] = createEraDescriptor(history, requireStateHandles, rtc);
		}
		return results;
	}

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

  public IAncestorReport[] locateAncestors(ConfigurationHandle configHandle, IVersionableHandle[] versionableItemHandles) throws TeamRepositoryException {
    // The cast goes through Object because the helper's declared return type is not directly
    // castable to IAncestorReport[].
    return (IAncestorReport[]) (Object) ConfigurationUtils.basicLocateAncestors(configHandle, versionableItemHandles, rtc);
  }

  public ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle baselineHandle) throws TeamRepositoryException {
    // Read access is checked on the baseline itself before the overload resolves its
    // configuration.
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
    return retrieveConfigHandleFromBaseline(baselineHandle, rtc);
  }

  public ConfigurationHandle retrieveConfigHandleFromWorkspace(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle) throws TeamRepositoryException {
    return WorkspaceUtils.retrieveConfigHandle(workspaceHandle, componentHandle, rtc);
  }

  /**
   * This utility API combines the two steps of "locate item versions" and "fetch items' current
   * states" into one operation, optimizing for the case where you just want information about
   * the current state of the items.
   */
  @SuppressWarnings("unchecked")
  public Versionable[] retrieveItemsFromConfig(ConfigurationHandle configHandle, IVersionableHandle[] versionableItemHandles, String[] properties, ISynchronizationTimes[] syncTimes)
      throws TeamRepositoryException {

    // checks for time based change detection conflicts.
    validateSyncTimes(syncTimes);

    IComponentHandle component = VersionablePermissionsProvider.getComponent(rtc, configHandle);
    // Component read access is checked before any lookup, so a denied component throws instead of
    // returning placeholders.
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(component);

    Set/*<IUUID>*/ versionableItemIds = new HashSet();
    for (int i = 0; i < versionableItemHandles.length; i++) {
      versionableItemIds.add(versionableItemHandles[i].getItemId());
    }

    // Find the versions for the input items.
    Map/*<IUUID, StateSelection>*/ stateSelections = internalRetrieveStateSelectionsForItems(configHandle, Arrays.asList(versionableItemHandles), rtc);

    Versionable[] result = new Versionable[versionableItemHandles.length];
    List<IVersionableHandle> checkItemPerms = new ArrayList<IVersionableHandle>();
    for (int i = 0; i < versionableItemHandles.length; i++) {

      UUID itemId = versionableItemHandles[i].getItemId();
      StateSelection sel = (StateSelection) stateSelections.get(itemId);
      // A selection with a null state is treated the same as no selection at all.
      final boolean versionInSnapshot = sel != null && sel.getState() != null;
      if (!versionInSnapshot) {
        // Item has no state in the configuration: return a placeholder.
        result[i] = createPlaceholderForMissingItem(itemId, (ItemType) versionableItemHandles[i].getItemType());
        continue;
      }
      
      UUID itemStateId = sel.getState();
      VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(versionableItemHandles[i], true);
      stateHandle.setStateId(itemStateId);
      try {
        // The fetch skips per-item checks. Read access to each fetched state is decided afterwards
        // in one validateForRead call against the component.
        result[i] = (Versionable) fetchStateTrusted(stateHandle, properties, null);
        checkItemPerms.add(result[i]);
      } catch (PermissionDeniedException e) {
        // State is not readable: return a placeholder.
        result[i] = createPlaceholderForMissingItem(itemId, (ItemType) versionableItemHandles[i].getItemType());
      }

    }
    
    // check read permissions on the fetched items

    if (!checkItemPerms.isEmpty()) {
      IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
      boolean[] accessible = vpp.validateForRead(rtc, component, checkItemPerms.toArray(new IVersionableHandle[checkItemPerms.size()]));
      
      Set<UUID> hidden = new HashSet<UUID>();
      for (int i = 0; i < accessible.length; i++) {
        if (!accessible[i]) {
          // accessible[i] lines up with checkItemPerms, which holds only the states fetched above
          // in fetch order, not the result index. That is why hidden items are collected by id and
          // mapped back to result slots afterwards.
          hidden.add(checkItemPerms.get(i).getItemId());
        }
      }
      if (!hidden.isEmpty()) {
        // Create placeholders
        for (int i = 0; i < result.length; i++) {
          Versionable v = result[i];
          // Hiding is keyed by item id, so every slot for that item becomes a placeholder,
          // including any duplicate handle for it elsewhere in the input. Slots that are already
          // placeholders are checked too, and since their item id was never added to hidden they
          // stay as they are.
          if (hidden.contains(v.getItemId())) {
            result[i] = createPlaceholderForMissingItem(v.getItemId(), (ItemType) v.getItemType());
          }
        }
      }
    }
    return result;
  }

  private IVersionable fetchStateTrusted(VersionableHandle stateHandle, String[] properties, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
    return rtc.service(IInternalScmItemService.class).fetchStateTrusted(stateHandle, properties);
  }

  private Versionable createPlaceholderForMissingItem(UUID itemId, ItemType itemType) {
    EClass eClass = ItemUtil.getTypeEClass(itemType);
    Versionable versionableState = (Versionable) eClass.getEPackage().getEFactoryInstance().create(eClass);
    versionableState.setItemId(itemId);
    // All three cases give the same placeholder shape: no state in the configuration, an
    // unreadable state, and a state hidden by the bulk check below. It carries only the item id
    // and DELETED_UUID as its state id, so a caller cannot tell the cases apart.
    versionableState.setStateId(ItemUtil.DELETED_UUID);
    return versionableState;
  }

  public IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace, IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows, CurrentFlows currentFlows, IComponentHandle[] components,
      CurrentFlows[] componentCurrentFlows, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

    if (workspace == null || acceptFlows == null || deliverFlows ==  null) {
      throw new TeamRepositoryException(new IllegalArgumentException());
    }
    
    // components and componentCurrentFlows are parallel arrays, and index i of one pairs with
    // index i of the other.
    if (components.length != componentCurrentFlows.length) {
      throw new TeamRepositoryException(new IllegalArgumentException("components does not match componentCurrentFlows"));
    }

    // The lock is taken before the read check and before fetchLatest, so the working copy is built
    // from the latest state while it is held.
    rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);

    validateSyncTimes(syncTimes);
    
    // This also rejects a null currentFlows before the working copy is touched.
    checkCurrentFlows(acceptFlows, deliverFlows, currentFlows);
    Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(workspace));
    // The flow list is replaced wholesale: accept entries first, then deliver entries, each in the
    // order given.
    copy.getFlows().clear();
    copy.getFlows().addAll(Arrays.asList(acceptFlows));
    copy.getFlows().addAll(Arrays.asList(deliverFlows));
    copy.setCurrentFlows(currentFlows);
    
    // Every existing component flow has all four selections cleared, whether or not it is listed
    // in components. Only existing entries are updated, so a listed component without an entry is
    // not added. If a component is listed twice, the later pair wins.
    for (ComponentFlow componentFlow : copy.getCurrentComponentFlows()) {
      componentFlow.getCurrentFlows().unsetCurrentAcceptFlow();
      componentFlow.getCurrentFlows().unsetCurrentDeliverFlow();
      componentFlow.getCurrentFlows().unsetDefaultAcceptFlow();
      componentFlow.getCurrentFlows().unsetDefaultDeliverFlow();
      for (int i = 0; i < components.length; i++) {
        if (componentFlow.getComponent().sameItemId(components[i])) {
          // Per-component selections must refer to entries in the workspace-level accept and
          // deliver lists passed to this call.
          checkCurrentFlows(acceptFlows, deliverFlows, componentCurrentFlows[i]);
          componentFlow.setCurrentFlows(componentCurrentFlows[i]);
        }
      }
    }
    
    ValidationUtils.checkPropertyConstraints(copy);
    
    if (copy.isStream()) {
      ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, Workspace.FLOWS_PROPERTY, null);
    }
    
    return (IWorkspace)copy;
  }

  private void checkCurrentFlows(IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows, CurrentFlows currentFlows) throws TeamRepositoryException {
    if (currentFlows == null) {
      throw new TeamRepositoryException(new IllegalArgumentException());
    }
    // A null selection counts as found, so leaving any of the four unset is allowed. For example,
    // current accept X with default accept null passes only if X is the flow node of some accept
    // entry.
    boolean foundCurrentAccept = currentFlows.getCurrentAcceptFlow() == null;
    boolean foundDefaultAccept = currentFlows.getDefaultAcceptFlow() == null;
    boolean foundCurrentDeliver = currentFlows.getCurrentDeliverFlow() == null;
    boolean foundDefaultDeliver = currentFlows.getDefaultDeliverFlow() == null;
    
    // The scan is skipped when both accept selections are already satisfied. Matching compares
    // each entry's flow node item id with the selected UUID.
    if (!foundCurrentAccept || !foundDefaultAccept) {
      for (int i = 0; i < acceptFlows.length; i++) {
        if (((FlowEntry)acceptFlows[i]).getFlowNode().getItemId().equals(currentFlows.getCurrentAcceptFlow())) {
          foundCurrentAccept = true;
        }
        if (((FlowEntry)acceptFlows[i]).getFlowNode().getItemId().equals(currentFlows.getDefaultAcceptFlow())) {
          foundDefaultAccept = true;
        }
      }
    }
    
    if (!foundCurrentDeliver || !foundDefaultDeliver) {
      for (int i = 0; i < deliverFlows.length; i++) {
        if (((FlowEntry)deliverFlows[i]).getFlowNode().getItemId().equals(currentFlows.getCurrentDeliverFlow())) {
          foundCurrentDeliver = true;
        }
        if (((FlowEntry)deliverFlows[i]).getFlowNode().getItemId().equals(currentFlows.getDefaultDeliverFlow())) {
          foundDefaultDeliver = true;
        }
      }
    }
    
    if (!foundCurrentAccept) {
      throw new TeamRepositoryException(new IllegalArgumentException("Specified current accept flow is not in the list of accept flows"));
    }
    if (!foundDefaultAccept) {
      throw new TeamRepositoryException(new IllegalArgumentException("Specified default accept flow is not in the list of accept flows"));
    }
    if (!foundCurrentDeliver) {
      throw new TeamRepositoryException(new IllegalArgumentException("Specified current deliver flow is not in the list of deliver flows"));
    }
    if (!foundDefaultDeliver) {
      throw new TeamRepositoryException(new IllegalArgumentException("Specified default deliver flow is not in the list of deliver entries"));
    }
    
  }

  public IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String desiredName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    if (workspace == null || desiredName == null)
      throw new TeamRepositoryException(new IllegalArgumentException());

    rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);

    validateSyncTimes(syncTimes);
    
    Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(workspace));
    copy.setRealName(desiredName);

    if(copy.isStream()) {
      ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.NAME_PROPERTY, null);
    }

    return (IWorkspace) copy;
  }

  public IWorkspace setWorkspaceProperty(IWorkspaceHandle workspace, String propertyName, String propertyValue, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
    if (workspace == null || propertyName == null)
      throw new TeamRepositoryException(new IllegalArgumentException());
    
    rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
    
    Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(workspace), rtc);
    // A null propertyValue is stored as given under propertyName.
    ws.getProperties().put(propertyName, propertyValue);

    return (IWorkspace) ws;
  }

  public IWorkspace removeWorkspaceProperty(IWorkspaceHandle workspace, String propertyName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
    if (workspace == null || propertyName == null)
      throw new TeamRepositoryException(new IllegalArgumentException());

    rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
    
    Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(workspace), rtc);
    ws.getProperties().remove(propertyName);
    
    return (IWorkspace) ws;
  }
  
  public IWorkspace setWorkspaceCustomAttributes(IWorkspaceHandle wsHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes, 
      IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
	  Assert.isNotNull(wsHandle);
      Workspace ws = rtc.fetchLatest(wsHandle);
      Assert.isNotNull(ws);
      // Non-stream workspaces are rejected before the lock is taken or read access is checked.
      if(!ws.isStream()) {
    	  throw new TeamRepositoryException("Custom Attributes can be set only for Stream " 
    			  + " and not on workspaces");
      }
      
      rtc.lock(Collections.singleton(wsHandle), null, null, Collections.EMPTY_LIST, null, null);
	  ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wsHandle);
      
      // checks for time based change detection conflicts.
	  validateSyncTimes(syncTimes);
	  
	  // A null attrs passes a null attribute map through. The result is fetched again afterwards
	  // rather than returned as a working copy.
	  ExtendAttributesOperationsUtil.setWorkspaceCustomAttributes(wsHandle, (attrs == null) ? null :  attrs.getAttributes(), attrToRemove, rtc);
	  return (IWorkspace)rtc.fetchLatest(wsHandle);
  }

  public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace, CustomVisibility visibility, IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    // Visibility changes go through setWorkspaceOwnerAndVisibility, and this entry point always
    // throws.
    throw new TeamRepositoryException(new IllegalStateException("This should never be called - ScmService should forward calls to setWorkspaceOwnerAndVisibility()"));
  }
  
  public IWorkspace setWorkspaceOwnerAndVisibility(IWorkspaceHandle wsHandle, IAuditableHandle newOwner, IReadScope readScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException {
    rtc.lock(Collections.singleton(wsHandle), null, null, Collections.EMPTY_LIST, null, null);
    ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wsHandle);

    validateSyncTimes(syncTimes);

    Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(wsHandle));

    // Read permission modes: 0 = owner/context based, 1 = team area private, 2 = access group
    if (copy.getReadPermissionMode() == 1 && copy.getOwner() != null && copy.getOwner() instanceof ITeamAreaHandle) {
      // The team-area read context for the current owner is disabled while the owner still holds
      // it. This happens only when the workspace is currently in team-area-private mode.
      IProcessServerService pss = rtc.service(IProcessServerService.class);
      pss.disableTeamAreaReadAccessContext((ITeamAreaHandle) copy.getOwner(), computeReadAccessClientNameFor(wsHandle));
    }

    if (readScope instanceof TeamAreaPrivateScope) {
      IProcessServerService pss = rtc.service(IProcessServerService.class);
      // The cast assumes newOwner is a team area whenever the scope is a TeamAreaPrivateScope.
      pss.enableTeamAreaReadAccessContext((ITeamAreaHandle) newOwner, computeReadAccessClientNameFor(wsHandle));
    }
    
    // The old mode and context are captured before the scope mapping below, so the visibility
    // event can be decided afterwards.
    int oldPerms = copy.getReadPermissionMode();
    UUID oldContext = copy.getCustomContext();
    
    // Process-area, public, private and contributor scopes all use mode 0 and differ only in the
    // custom context. A null context means owner-based visibility, and the public and private
    // cases use sentinel contexts.
    if (readScope instanceof IProcessAreaScope) {
      copy.setReadPermissionMode(0);
      copy.setCustomContext(null);
    } else if (readScope instanceof ITeamAreaPrivateScope) {
      copy.setReadPermissionMode(1);
      copy.setCustomContext(null);
    } else if (readScope instanceof IPublicScope) {
      copy.setReadPermissionMode(0);
      copy.setCustomContext(ReadAccessUtils.CUSTOM_PUBLIC);
    } else if (readScope instanceof IPrivateScope) {
      copy.setReadPermissionMode(0);
      copy.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
    } else if (readScope instanceof IContributorDeferringScope) {
      copy.setReadPermissionMode(0);
      copy.setCustomContext(((IContributorDeferringScope) readScope).getScope().getItemId());
    } else if (readScope instanceof IAccessGroupScope) {
      copy.setReadPermissionMode(2);
      copy.setCustomContext(((IAccessGroupScope) readScope).getAccessGroupId());
    } else { // Invalid scope selection!
      // Unlike the other argument checks in this class, this one is thrown without a
      // TeamRepositoryException wrapper.
      throw new IllegalArgumentException();
    }

    IAuditableHandle oldOwner = copy.getOwner();
    copy.setOwner(newOwner);

    ValidationUtils.checkPropertyConstraints(copy);
    
    // An owner change fires one event. A second event, carrying the old owner, fires when the
    // owners belong to different project areas. Both owners are cast to ProcessArea.
    if (copy.isStream() && !oldOwner.sameItemId(newOwner)) {
      ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.OWNER_PROPERTY, null);
      ProcessArea prev = (ProcessArea)rtc.fetchLatest(oldOwner);
      ProcessArea curr = (ProcessArea)rtc.fetchLatest(newOwner);      
      if (!prev.getProjectArea().sameItemId(curr.getProjectArea())) {
        ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.OWNER_PROPERTY, (IProcessAreaHandle)oldOwner);        
      }
    }
    
    if (copy.isStream()) {
      boolean needEvent;
      // The event fires only when the mode or the context actually changed, and the comparison is
      // null-safe. For example, mode 0 to 0 with context null to CUSTOM_PUBLIC fires, while null
      // to null does not.
      if (oldPerms == copy.getReadPermissionMode()) {
        if (oldContext == null) {
          needEvent = copy.getCustomContext() != null;
        } else {
          needEvent = !oldContext.equals(copy.getCustomContext());
        }
      } else {
        needEvent = true;
      }
      
      if (needEvent) {
        ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.VISIBILITY_PROPERTY, null);
      }
    }

    return (IWorkspace) copy;
  }

    /**
     * Locks the workspace, changes its description on a working copy of the latest state and
     * returns that copy.
     */
    @Override
    public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // The lock comes before the read check and fetchLatest, so the copy is built from the
        // newest stored state and no other transaction can change the workspace in between.
        rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);

        validateSyncTimes(syncTimes);

        Workspace copy = (Workspace)rtc.getWorkingCopy(rtc.fetchLatest(workspace));
        copy.setDescription(desiredDescription);

        // Only streams raise an attribute-change event; a plain workspace changes silently.
        if (copy.isStream()) {
            ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.DESCRIPTION_PROPERTY, null);
        }
        return copy;
    }

    /**
     * Always fails, whatever the arguments; owner changes are not served by this method.
     */
    public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspace, IAuditableHandle desiredOwner,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		throw new TeamRepositoryException(new IllegalStateException("This should never be called."));
    }

    /**
     * Returns null, not an error, when the component is not in the workspace.
     */
    @Override
	public IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);

		ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
		if (entry == null) {
			return null;
		}
		// Ties the result to the entry's change history time, so a later change to that history is
		// seen as a conflict with this read.
		rtc.addChangeHistoryTimeDependency(entry);

		return entry.getCurrentChangeSet();
	}

    /**
     * Makes an active change set the current one for its component in the workspace, then
     * refreshes the client state for the locked components.
     */
    @Override
    public WorkspaceRefreshResult setCurrentChangeSet(IWorkspaceHandle workspaceHandle, IChangeSetHandle changeSetHandle, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

    	if(workspaceHandle == null || changeSetHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}

        // Locks first so the refresh parameter and every read below see a stable component list.
        List<IComponentHandle> components = lockComponentsForChangesets(workspaceHandle,false,changeSetHandle);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components,false, rtc);

		validateSyncTimes(syncTimes);

		IComponentHandle component = rtc.fetchLatest((changeSetHandle)).getComponent();
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, component);

		String historyGraphNode = WorkspaceUtils.getHistoryGraphNode(workspaceHandle, component, rtc);
		// A change set that is not active in this workspace's history graph node cannot become
		// current, even if it exists.
		if (!ItemUtil.itemInCollection(changeSetHandle, rtc.activeChangeSetHandles(historyGraphNode))) {
			throw new CompletedChangeSetException(Messages.getString("ScmServiceInternal.13")); //$NON-NLS-1$
		}

		ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
		// throwNotInWorkspaceException is expected to throw; the return only keeps the compiler
		// satisfied.
		if(e == null) {
			ComponentUtils.throwNotInWorkspaceException(component,rtc);
			return null;
		}
		rtc.addChangeHistoryTimeDependency(e);
		e = rtc.getWorkingCopy(e, HistoricEntry.OperationKind.SET_CURRENT);

		// Moving the change history state forward marks the entry as changed, so the refresh and
		// other clients treat the current-set switch as a new history state.
		e.setChangeHistoryState(ScmTransactionContext.getNextTime(e.getChangeHistoryState()));

		// Set the new current changeset
		e.setCurrentChangeSet(changeSetHandle);

		// Passing true asks the refresh to report the change just made against the state the
		// caller supplied.
		return WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);

    }

    /**
     * Clears the current change set of one component. Here the workspace and component are locked
     * before the read check, and only that component is refreshed.
     */
    @Override
    public WorkspaceRefreshResult unsetCurrentChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

    	if(workspaceHandle == null || componentHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}

        List<IComponentHandle> components = Collections.singletonList(componentHandle);

        // Only the workspace/component pair is locked, not the whole workspace.
        rtc.lock(Collections.EMPTY_LIST ,Collections.singletonMap(workspaceHandle, components), null,Collections.EMPTY_LIST, null, null);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components,false, rtc);

		validateSyncTimes(syncTimes);

		// Set most recent change history state
		ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
		if (e == null) {
			ComponentUtils.throwNotInWorkspaceException(componentHandle,rtc);
		}
		rtc.addChangeHistoryTimeDependency(e);
		e = rtc.getWorkingCopy(e, HistoricEntry.OperationKind.UNSET_CURRENT);
		// The current set is cleared before the state moves forward, the reverse of
		// setCurrentChangeSet. Both edits go to the same working copy, so the order does not
		// change the result.
		e.setCurrentChangeSet(null);
		e.setChangeHistoryState(ScmTransactionContext.getNextTime(e.getChangeHistoryState()));

		return WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
    }

    @Override
    public IBaselineSet addBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

    	if(workspaceHandle == null || baselineSet == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}

        validateSyncTimes(syncTimes);

        return BaselineUtils.addBaselineSet(workspaceHandle, baselineSet, rtc);
    }

    /**
     * Lists handles of baseline sets whose owner is the given workspace.
     */
    @Override
    public IBaselineSetHandle[] getBaselineSets(IWorkspaceHandle handle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(handle);

        BaseBaselineSetQueryModel.BaselineSetQueryModel m = BaseBaselineSetQueryModel.BaselineSetQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        // The workspace item id is bound to this argument when the query runs below.
        q.filter(m.owner().itemId()._eq(q.newUUIDArg()));

        // FIXME limit the number of results and decide what to do if this limit is exceeded
        q.setResultLimit(2048);

        List<IBaselineSetHandle> items = QueryUtils.queryItemHandles(rtc, q, new Object[]{handle.getItemId()});
        // An empty result can mean either a workspace with no sets or a missing workspace. The
        // retrieve call raises the not-found error in the second case.
        if (items.size() == 0) {
            WorkspaceUtils.retrieve(handle, rtc); // just checking that this workspace exists
        }
        return items.toArray(new IBaselineSetHandle[items.size()]);
    }

    @Override
    public void removeBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);

        validateSyncTimes(syncTimes);

        IWorkspace workspace = null;

        try {
            workspace = (IWorkspace) rtc.fetchLatest(workspaceHandle);
        } catch (ItemNotFoundException e) {
            // Do nothing; the baseline set is removed even if the workspace cannot be found
        }

        // The baseline set is fetched before deletion so the stream notification can still carry
        // its state.
        IBaselineSet bs = (IBaselineSet) rtc.fetchLatest(baselineSet);
        // If the workspace was not found it stays null here, so no event is sent but the delete
        // still runs.
        if (workspace != null && workspace.isStream()) {
            ScmChangeEventUtils.notifyPostRemoveBaselineSet(rtc, workspace, bs);
        }
        rtc.delete(baselineSet);

    }

    @Override
    public IVersionable fetchState(IVersionableHandle itemStateHandle, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return rtc.service(IScmItemService.class).fetchState(itemStateHandle, properties);
    }

    @Override
    public IVersionable[] fetchStates(IVersionableHandle[] itemStateHandles, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return rtc.service(IScmItemService.class).fetchStates(itemStateHandles, properties);
    }

    /**
     * Gets the states of the given items in a specified configuration.
     *
     * @param configProvider The configuration to fetch state(s) from.
     * @param versionableItemHandles The list of handles of the items to fetch.
     * @param properties The properties to fetch.
     * @return An array of items, each representing the state of the given handle in the configuration.
     */
    @Override
    public IVersionable[] configurationFetch(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, String[] properties,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);

        // sync times were already validated above
        return retrieveItemsFromConfig(configHandle, versionableItemHandles, properties, null);
    }

    /**
     * Runs one fetch per configuration provider. toFetch[i] belongs to configProviders[i], so
     * toFetch must be at least as long as configProviders.
     */
    @Override
    public ComponentizedFetchResult[] configurationBatchFetch(ServiceConfigurationProvider[] configProviders, ComponentizedFetchParameter[] toFetch, String[] properties,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        ComponentizedFetchResult[] result = new ComponentizedFetchResult[configProviders.length];

        for (int i = 0; i < configProviders.length; i++) {

            ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProviders[i]);

            ComponentizedFetchParameter parm = toFetch[i];
            Versionable[] items = retrieveItemsFromConfig(configHandle, (IVersionableHandle[]) parm.getHandles().toArray(new IVersionableHandle[parm.getHandles().size()]), properties, syncTimes);
            ComponentizedFetchResult r = ScmDtoFactory.eINSTANCE.createComponentizedFetchResult();
            // States and item ids are added in pairs, so index n of one list matches index n of
            // the other.
            for (Versionable v : items) {
                r.getStates().add(v);
                r.getItemIds().add(v.getItemId());
            }
            result[i] = r;
        }
        return result;
    }

    /**
     * Returns one report of the root folder's direct children for each component in the workspace.
     */
    @Override
    public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        // Keyed by component id, so one component yields one report, however often it is visited.
        Map<UUID,ConfigurationHandle> componentIdToConfigurationMap = new HashMap<UUID, ConfigurationHandle>();

        WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, false, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            @Override
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
                // Records the configuration time of each entry, so a later change to any
                // component's configuration is seen against this read.
                rtc.addConfigurationTimeDependency(wce);
                componentIdToConfigurationMap.put(wce.getComponent().getItemId(), rtc.getConfigForComponentEntry(wce));
                return true;
            }
        });

        int size = componentIdToConfigurationMap.size();
        ComponentizedFolderEntryReport[] result = new ComponentizedFolderEntryReport[size];

        int i = 0;
        // Reports come out in HashMap order, not in the workspace's component order.
        for (Map.Entry<UUID,ConfigurationHandle> entry : componentIdToConfigurationMap.entrySet()) {

            ComponentizedFolderEntryReport perComp = ScmDtoFactory.eINSTANCE.createComponentizedFolderEntryReport();

            perComp.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));

            ConfigurationHandle configHandle = entry.getValue();
            IFolderHandle root = getRootFolderFromConfig(configHandle);
            // One root folder goes in, so the single report is at index 0.
            FolderEntryReport folderEntryReport = internalBasicChildEntries(configHandle, Collections.singletonList(root))[0];

            perComp.setReport(folderEntryReport);

            result[i++] = perComp;
        }

        return result;

    }

    @Override
    public IFolder configurationRootFolder(ServiceConfigurationProvider configProvider, String[] properties, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        IFolderHandle pickList = configurationRootFolderHandle(configProvider, null, null);

        return (IFolder)fetchState(pickList, properties, null);
    }

    @Override
    public IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);

        DetermineAncestorHintsOperation.HistoryTriple triple = DetermineAncestorHintsOperation.getHistoryTriple(rtc, configProvider);

        DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, configHandle, triple, versionableItemHandles);

        return op.run(monitor);
    }

    /**
     * Changes a change set's comment. Active change sets are locked and re-read first; completed
     * ones are edited without a lock.
     */
    @Override
    public IChangeSet setComment(IChangeSetHandle changeSetHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        ChangeSet changeSet = null;
        changeSet = rtc.fetchLatest(changeSetHandle);

        // Read access is checked on the component before any lock is taken, so a caller without
        // access never holds the lock.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(rtc.fetchLatest(changeSet.getComponent()));

        // The first fetch may have come from the cache. After locking, the cached copy is dropped
        // so the edit starts from the newest stored state.
        if(changeSet.isActive()){
            // Lock the active change set
            rtc.lock(null,null, null, Collections.singleton(changeSetHandle), null, null);

            // Drop the change set from the cache and fetch it again so the latest state is modified
            rtc.removeFromCache(changeSetHandle);
            changeSet = rtc.fetchLatest(changeSetHandle);
        }

        validateSyncTimes(syncTimes);

        changeSet = (ChangeSet) rtc.getWorkingCopy(changeSet);
        changeSet.setComment(comment);

        return changeSet;
    }

    @Override
    public IBaseline setBaselineName(IBaselineHandle baselineHandle, String name, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);

        baseline = (Baseline) rtc.getWorkingCopy(baseline);
        baseline.setRealName(name);

        // Checked after the name is set, so a name that breaks the baseline's property limits
        // fails the call.
        ValidationUtils.checkPropertyConstraints(baseline);

        return baseline;
    }

    @Override
    public IBaseline setBaselineComment(IBaselineHandle baselineHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);

        baseline = (Baseline) rtc.getWorkingCopy(baseline);
        baseline.setComment(comment);

        ValidationUtils.checkPropertyConstraints(baseline);

        return baseline;
    }
    @Override
    public IBaseline setBaselineCustomAttributes(IBaselineHandle baselineHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException{
        Assert.isNotNull(baselineHandle);

        validateSyncTimes(syncTimes);

        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        baseline = (Baseline)rtc.getWorkingCopy(baseline);

        // Null attrs passes null through, so the call can remove attributes without adding any.
        ExtendAttributesOperationsUtil.setBaselineCustomAttributes(baseline, attrs == null ? null : attrs.getAttributes(), attrToRemove, rtc);

        // Returns the latest fetched baseline, not the working copy edited above.
        return (IBaseline) rtc.fetchLatest(baselineHandle);
    }

    @Override
    public IBaselineSet setBaselineSetCustomAttributes(IBaselineSetHandle bsHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException{
        Assert.isNotNull(bsHandle);

        validateSyncTimes(syncTimes);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(bsHandle);
        ExtendAttributesOperationsUtil.setBaselineSetCustomAttributes(bsHandle, attrs == null ? null : attrs.getAttributes(), attrToRemove, rtc);

        return (IBaselineSet)rtc.fetchLatest(bsHandle);
    }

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

    @Override
    public HistoricBasis[] getComponentHistory(IWorkspaceHandle workspace,
            IComponentHandle component, long start, long max, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace,component);

        if (max > 512L)
            max = 512L;
        start += 1; // start index is exclusive

        List<HistoricEntry> history = new ArrayList<HistoricEntry>();
        List<String> graphNodeIds = new ArrayList<String>();
        Merger.ScmIterator<HistoricEntry> historicEntryIterator = rtc.getScmMediator().getHistoricBasisIterator(workspace.getItemId(), component.getItemId(),
                start, IScmDataMediator.Direction.ASCENDING, true);
        boolean includeFinalOp = false;
        try {
            int iterationMax = (int)max;
            while (iterationMax > 0 && historicEntryIterator.hasNext(iterationMax)) {
                HistoricEntry he = historicEntryIterator.next(iterationMax--);
                history.add(he);
                graphNodeIds.add(he.getGraphNodeId());
            }
            includeFinalOp = iterationMax > 0 && !historicEntryIterator.hasNext(1);
        }
        finally {historicEntryIterator.close();}

        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (ce != null) {
            graphNodeIds.add(ce.getHistoryGraphNode());
        }
        long latestRemovedIdx = -1;
        if (ce == null) {
            Merger.ScmIterator<HistoricEntry> removedComponentsIterator = rtc.getScmMediator().getRemovedComponentsIterator(workspace.getItemId());
            try {
                while (removedComponentsIterator.hasNext(1)) {
                    HistoricEntry he = removedComponentsIterator.next(1);
                    if (component.getItemId().equals(he.getComponentId())) {
                        latestRemovedIdx = he.getIndex();
                        break;
                    }
                }
            }
            finally {removedComponentsIterator.close();}
        }

        HashMap<String, HistoryGraphNode> graphMap = new HashMap<String, HistoryGraphNode>();
        List<HistoryGraphNode> graphNodes = rtc.fetchHistoryGraphNode(graphNodeIds);
        for (HistoryGraphNode n : graphNodes) {
            if (n != null)
                graphMap.put(n.getHashIdentifier(), n);
        }

        List<HistoricBasis> result = new ArrayList<HistoricBasis>();
        for (HistoricEntry entry : history) {
            boolean removed = entry.getOperation().equals(HistoricEntry.OperationKind.REMOVE_COMPONENT);
            IBaselineHandle baseline = removed ? null : (IBaselineHandle)IBaseline.ITEM_TYPE.createItemHandle(entry.getBasisId(), null);
            UUID itemId = removed ? UUID.valueOf(HistoricEntry.DELETED_HASH) : graphMap.get(entry.getGraphNodeId()).getId();
            HistoricBasis hb = ScmFactory.eINSTANCE.createHistoricBasis();
            hb.setItemId(itemId);
            hb.setWorkspace(workspace);
            hb.setComponent(component);
            hb.setBasis(baseline);
            hb.setDeliveredBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(entry.getContributorId(), null));
            hb.setDeliveryDate(new Timestamp(entry.getDate()));
            hb.setIndex(entry.getIndex());
            hb.setReplace(entry.getOperation().equals(HistoricEntry.OperationKind.REPLACE_COMPONENT));
            hb.setLatestRemoved(removed && (entry.getIndex() == latestRemovedIdx));
            result.add(hb);
        }
        if (ce != null && HistoricEntry.isBasisOperation(ce.getLastOperation()) && includeFinalOp) {
            HistoricEntry.OperationKind kind = HistoricEntry.toKind(ce.getLastOperation());
            boolean removed = kind.equals(HistoricEntry.OperationKind.REMOVE_COMPONENT);
            IBaselineHandle baseline = removed ? null : ce.getBasis();
            UUID itemId = removed ? UUID.valueOf(HistoricEntry.DELETED_HASH) : graphMap.get(ce.getHistoryGraphNode()).getId();
            HistoricBasis hb = ScmFactory.eINSTANCE.createHistoricBasis();
            hb.setItemId(itemId);
            hb.setWorkspace(workspace);
            hb.setComponent(component);
            hb.setBasis(baseline);
            hb.setDeliveredBy(ce.getDeliveredBy());
            hb.setDeliveryDate(ce.getDeliveryDate());
            hb.setIndex(ce.getHistoricEntryIndex());
            hb.setReplace(kind.equals(HistoricEntry.OperationKind.REPLACE_COMPONENT));
            hb.setLatestRemoved(removed);
            result.add(hb);
        }
        return result.toArray(new HistoricBasis[result.size()]);
    }

    @Override
    public BaselinesInHistoryResult getBaselinesInHistory(ServiceHistoryProvider historyProvider, int max, 
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        if (max > 512)
            max = 512;
        BaselinesInHistoryResult result = ScmDtoFactory.eINSTANCE.createBaselinesInHistoryResult();
        result.setFinished(true);
        List<BaselineHandle> baselinesResult = new ArrayList<BaselineHandle>();
        List<String> graphNodeIds = new ArrayList<String>(512);
        UUID initialBaseline = null;
        if( ((HistoryProvider)historyProvider).getBaseline() != null) {
            initialBaseline = ((HistoryProvider)historyProvider).getBaseline().getItemId();
        }
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(HistoryGraphUtil.getGraphNodeId(historyProvider, rtc));
        try {
            while(iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator.next(2048);
                if (initialBaseline != null) {
                    List<BaselineHandle> baselines = HistoryGraphUtil.findBaselinesOfGraphNode(node.getHashIdentifier(), rtc);
                    boolean foundInitial = false;
                    for (int i = 0; i< baselines.size(); i++) {
                        BaselineHandle b = baselines.get(i);
                        if (!foundInitial) {
                            foundInitial = b.getItemId().equals(initialBaseline);
                        }
                        else {
                            baselinesResult.add(b);
                            if (baselinesResult.size() == max) {
                                result.setFinished(i + 1 == baselines.size() && !iterator.hasNext(2048));
                                break;
                            }
                        }
                    }
                    initialBaseline = null;//we are finished with the initial baseline
                    if (baselinesResult.size() == max) {
                        break;
                    }
                }
                else {
                    graphNodeIds.add(node.getHashIdentifier());
                    if (iterator.hasNext(2048) && graphNodeIds.size() != 512) {
                        continue;
                    }
                    
                    Map<String, List<BaselineHandle>> baselines = HistoryGraphUtil.findBaselinesOfGraphNodes(graphNodeIds, rtc);
                    for (int i = 0; i< graphNodeIds.size(); i++) {
                        List<BaselineHandle> b = baselines.get(graphNodeIds.get(i));
                        if (b != null) {
                            if (baselinesResult.size() + b.size() >= max) {
                                List<BaselineHandle> toReturn = b.subList(0, max - baselinesResult.size());
                                baselinesResult.addAll(toReturn);
                                int numRemaining = b.size() - toReturn.size();
                                boolean haveMore = iterator.hasNext(2048) || i + 1 < graphNodeIds.size();
                                result.setFinished(!haveMore && numRemaining == 0);
                                break;
                            }
                            baselinesResult.addAll(b);
                        }
                    }
                    graphNodeIds.clear();
                }
            }
        }
        finally {iterator.close();}
        
        result.getBaselines().addAll(baselinesResult);
        return result;
    }

    @Override
	public MergedBaselineResult getMergedBaselineHistory(IWorkspaceHandle workspace, IComponentHandle component,
			MergedBaselinePositionMarker position, int max, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	validateSyncTimes(syncTimes);
    	
    	return getMergedBaselineHist(workspace, component, position, max, monitor);
    }
    
    private MergedBaselineResult getMergedBaselineHist(IWorkspaceHandle workspace, IComponentHandle component, 
																			MergedBaselinePositionMarker position, int max, IRepositoryProgressMonitorHandle monitor) 
			throws TeamRepositoryException, StaleDataException {
    	GetMergedBaselineHistoryOperation operation = new GetMergedBaselineHistoryOperation(workspace, component, 
				position, max, rtc);
    	return (MergedBaselineResult) operation.run(monitor);
	}
    @Override
    public IChangeSetLinkSummary[] getChangeSetLinkSummaries(IChangeSetHandle[] changeSets,ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        
        // Ensure that the caller has read access to the change sets before returning their links
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(changeSets);
        
        return ChangeSetLinkUtils.getLinkSummaries(rtc, changeSets);
    }

    @Override
    public CreateLinksResult createLinks(String linkTypeId, IWorkspaceHandle workspace, IChangeSetHandle changeSet,
            String[] resourceUris, String[] comments, String[] extraInfos, String[] contentTypes, boolean doBacklink,
            boolean force, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Ensure that the caller has read access to the change set before adding links to it
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(new IChangeSetHandle[] { changeSet });
        
        CreateLinksResult result = ScmDtoFactory.eINSTANCE.createCreateLinksResult();
        ILink[] links = ChangeSetLinkUtils.createLinks(rtc, linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes);
        result.getLinksAdded().addAll(Arrays.asList(links));
        result.setBacklinksAdded(false);        
        return result;
    }

    @Override
    public void deleteLinks(ILink[] links, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        ChangeSetLinkUtils.deleteLinks(rtc, links);
    }

    @Override
    public IUpdateReport compareBaselineConfigurations(IBaselineHandle[] sourceBaselines,
            IBaselineHandle[] targetBaselines, 
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(sourceBaselines);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(targetBaselines);
        
        ScmServiceOperation op = new CompareBaselineConfigsOperation(sourceBaselines, targetBaselines, rtc);
        return (IUpdateReport) op.run(monitor);
    }

    @Override
    public WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        WorkspaceRefreshResult[] result = new WorkspaceRefreshResult[parameterArray.length];
        for (int i = 0; i < parameterArray.length; i++) {
            try {
                // Ensure the caller has read access to the workspace before refreshing it
                ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(parameterArray[i].getWorkspace());
                WorkspaceRefreshResult refresh = WorkspaceUtils.refresh(parameterArray[i].getWorkspace(), parameterArray[i], null, true, rtc);
                result[i] = refresh;
            } catch (ItemNotFoundException inf) {
                Object data = inf.getData();
                if (!(data instanceof IItemHandle && parameterArray[i].getWorkspace().sameItemId((IItemHandle)data)))
                    throw new ScmAtomicityException(inf);
                else
                    // We can forward the original exception when the workspace itself is not available. 
                    throw (inf);
            }
            rtc.checkCancelled(monitor);
        }
        return result;
    }

    public static List<IComponentHandle> lockComponentsForChangeSetsAndSuspendedSetIfNecessary(ScmTransactionContext rtc,
            IWorkspaceHandle ws, boolean lockActiveChangeSets, IChangeSetHandle... changeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> items = Arrays.asList(changeSets);
        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        List<IChangeSetHandle> activeToLock = new ArrayList<IChangeSetHandle>();
        boolean lockSuspended = false;
        Set<UUID> csIds = ConfigUtil.getItemIds(Arrays.asList(changeSets));
        Set<UUID> suspendedChangeSets = SuspendUtils.getSuspendedChangeSets(rtc.getLoggedInContributor(), rtc).keySet();
        if (csIds.removeAll(suspendedChangeSets)) {
            // some of the change sets are in the suspended set, so it has to be locked too
            lockSuspended = true;
        }
        for (int left = items.size(), i = 0; left > 0; i++) {
            int from = i* 2048;
            int size = Math.min(2048, left);
            List<Item> fetched = rtc.fetchLatest(items.subList(from, from+size));
            for (Item item : fetched) {
                if (item instanceof IChangeSetHandle) {
                    IChangeSet c = (IChangeSet) item;
                    if (lockActiveChangeSets && c.isActive()) {
                        activeToLock.add(c);
                    }
                    components.put(c.getComponent().getItemId(), c.getComponent());
                }
                else {
                    IBaseline b = (IBaseline) item;
                    components.put(b.getComponent().getItemId(), b.getComponent());
                }
            }
            left -= size;
        }
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        if (ws != null) {
            toLock.put(ws, components.values());
        }
        rtc.lock(null, toLock, null, activeToLock.isEmpty() ? null : activeToLock, null, null,
                lockSuspended ? Collections.singletonList(rtc.getLoggedInContributor()) : Collections.EMPTY_LIST);
        for (IItemHandle h : items) {
            rtc.removeFromCache(h);
        }
        return new ArrayList<IComponentHandle>(components.values());
    }
    private List<IComponentHandle> lockComponentsForChangeSetsAndSuspendedSet(IWorkspaceHandle ws, IChangeSetHandle[] changeSets, boolean lockActiveChangeSets)
            throws TeamRepositoryException {
        List<IChangeSetHandle> items = Arrays.asList(changeSets);
        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        List<IChangeSetHandle> activeToLock = new ArrayList<IChangeSetHandle>();
        for (int left = items.size(), i = 0; left > 0; i++) {
            int from = i* 2048;
            int size = Math.min(2048, left);
            List<Item> fetched = rtc.fetchLatest(items.subList(from, from+size));
            for (Item item : fetched) {
                if (item instanceof IChangeSetHandle) {
                    IChangeSet c = (IChangeSet) item;
                    if (lockActiveChangeSets && c.isActive()) {
                        activeToLock.add(c);
                    }
                    components.put(c.getComponent().getItemId(), c.getComponent());
                }
                else {
                    IBaseline b = (IBaseline) item;
                    components.put(b.getComponent().getItemId(), b.getComponent());
                }
            }
            left -= size;
        }
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        if (ws != null) {
            toLock.put(ws, components.values());
        }
        // the suspended set of the logged in contributor is always locked here
        rtc.lock(null, toLock, null, activeToLock.isEmpty() ? null : activeToLock, null, null,
                Collections.singletonList(rtc.getLoggedInContributor()));
        for (IItemHandle h : items) {
            rtc.removeFromCache(h);
        }
        return new ArrayList<IComponentHandle>(components.values());
    }

    private List<IComponentHandle> lockComponentsForChangesets(IWorkspaceHandle ws, boolean lockActiveChangeSets,
    		IChangeSetHandle... changeSets) throws TeamRepositoryException {
    	return lockComponentsForChangesetsBaselines(ws, null, lockActiveChangeSets, changeSets, EMPTY_BASELINES);
    }
    
    private List<IComponentHandle> lockComponentsForChangesetsAndBaselines(IWorkspaceHandle ws, boolean lockActiveChangeSets,
    		IChangeSetHandle[] changeSets, IBaselineHandle... baselines) throws TeamRepositoryException {
    	return lockComponentsForChangesetsBaselines(ws, null, lockActiveChangeSets, changeSets, baselines);
    }

    private List<IComponentHandle> lockComponentsForChangesetsBaselines(IWorkspaceHandle ws, IWorkspaceHandle optionalSourceWorkspace, 
    		boolean lockActiveChangeSets, IChangeSetHandle[] changeSets, IBaselineHandle... baselines) throws TeamRepositoryException {
    	return lockComponentsForChangesetsBaselines(rtc, ws, optionalSourceWorkspace, lockActiveChangeSets, changeSets, baselines);
    }

	/**
	 * Locks the components of the given change sets and baselines in the given
	 * workspace and, if given, in the source workspace. Active change sets are
	 * locked as well if requested.
	 * 
	 * @param rtc
	 *            The transaction context
	 * @param ws
	 *            The workspace to lock the components in
	 * @param optionalSourceWorkspace
	 *            A second workspace to lock the components in, or null
	 * @param lockActiveChangeSets
	 *            Whether active change sets are locked too
	 * @param changeSets
	 *            The change sets used by the locking process.
	 * @param baselines
	 *            The baselines used by the locking process.
	 * @return the locked components
	 * @throws TeamRepositoryException
	 */
	public static List<IComponentHandle> lockComponentsForChangesetsBaselines(ScmTransactionContext rtc, IWorkspaceHandle ws,
			IWorkspaceHandle optionalSourceWorkspace,
			boolean lockActiveChangeSets, IChangeSetHandle[] changeSets,
			IBaselineHandle... baselines) throws TeamRepositoryException {

		// Null arguments are rejected; empty arrays are allowed and lock nothing but the empty
		// component set.
		if (ws == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (baselines == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
		List<IChangeSetHandle> csToLock = null;

    	// Change sets come first, then baselines; the batches slice this combined list.
    	List<IItemHandle> items = new ArrayList<IItemHandle>(changeSets.length + baselines.length);
		items.addAll(Arrays.asList(changeSets));
		items.addAll(Arrays.asList(baselines));
		
		// fetch the items in batches of 2048
		int left = items.size();
		// Fetches in batches of at most 2048 handles. Example: 5000 items give batches [0,2048),
		// [2048,4096) and [4096,5000) of 904.
		for (int i = 0; left > 0; ++i) {
			final int from = i * 2048;
			final int size = Math.min(2048, left);
			List<Item> fetched = rtc.fetchLatest(items.subList(from, from + size));
			for (Item item : fetched) {
				// Every fetched item that is not a change set is treated as a baseline.
				if (item instanceof IChangeSetHandle) {
					IChangeSet c = (IChangeSet) item;
			        // Keyed by component id, so a component shared by several change sets or
			        // baselines is locked once.
			        components.put(c.getComponent().getItemId(), c.getComponent());
					if (lockActiveChangeSets && c.isActive()) {
						// The list stays null when no active change set is to be locked, and null
						// is passed on to the lock.
						if (csToLock == null) {
							csToLock = new ArrayList<IChangeSetHandle>();
						}
						csToLock.add(c);
					}
				} else {
					IBaseline b = (IBaseline) item;
		            components.put(b.getComponent().getItemId(), b.getComponent());
				}
			}
			left -= size;
		}

		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = 
		    new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
		// Both workspaces lock the same component set.
		toLock.put(ws, components.values());
		if (optionalSourceWorkspace != null) {
            toLock.put(optionalSourceWorkspace, components.values());
		}
		// Locking happens only after all items are fetched, so every component is known before any
		// lock is taken.
		rtc.lock(null, toLock, null, csToLock, null, null);

		// The fetched items are dropped from the cache after locking, so later reads in the
		// transaction fetch them again instead of reusing states read before the lock was held.
		for (IItemHandle h : items) {
		    rtc.removeFromCache(h);
		}
		// Returns a new list that is independent of the map.
		return new ArrayList<IComponentHandle>(components.values());
	}

    @Override
    public IComponentHandle[] getComponentsContainingVersionable(IWorkspaceHandle workspaceHandle, IVersionableHandle versionableItemHandle,
                                                                 ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
        // Sync times are validated before any access check or fetch.
        validateSyncTimes(syncTimes);
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);
        List<IComponentHandle> result = new ArrayList<IComponentHandle>();
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(workspaceHandle));
        List<ComponentEntryHandle> entryHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc));
        List<ComponentEntry> entries = rtc.fetchLatest(entryHandles);
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        for (ComponentEntry entry : entries) {
            // Unreadable components are skipped silently instead of failing the call; index 0 is
            // the result for the single component passed.
            if (!validator.validateManagedItems(rtc.fetchLatest(entry.getComponent()))[0])
                continue; // Skip unreadable components
            rtc.addChangeHistoryTimeDependency(entry);
            ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);            
            Map stateSelections = internalRetrieveStateSelectionsForItems(configHandle, Collections.singletonList(versionableItemHandle), rtc);
            UUID itemId = versionableItemHandle.getItemId();
            StateSelection sel = (StateSelection) stateSelections.get(itemId);
            // A selection without a state means the versionable is not in that component's
            // configuration.
            if (sel != null && sel.getState() != null)
                result.add(entry.getComponent());
        }
        
        return result.toArray(new IComponentHandle[result.size()]);
    }

    @Override
    public IRepositoryProgressMonitor saveProgress(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        
        // if the monitor exists, get all required fields.
        // otherwise create from scratch
        RepositoryProgressMonitor newMonitor = null;
        try {
            RepositoryProgressMonitor oldMonitor = (RepositoryProgressMonitor)rtc.repositoryItemService().fetchItem(monitor,
                                                                                                        IRepositoryItemService.COMPLETE);
            newMonitor = ScmFactory.eINSTANCE.createRepositoryProgressMonitor();
            newMonitor.setWorkingCopy(true);
            newMonitor.setItemId(monitor.getItemId());
            // The predecessor is the stored state, so the save is an update of that state and not
            // a new item.
            newMonitor.setPredecessor(oldMonitor.getStateId());
            // Cancellation is sticky. A client cancel sets it and keeps the stored server message,
            // while a non-cancelled client can never clear a stored cancellation.
            if (monitor.isCancelled()) {
                newMonitor.setCancelled(true);
                // keep server message. maybe there is something useful in the message
                newMonitor.setMessage(oldMonitor.getMessage());
            } else {
                // new message, keep the stored cancelled state
                newMonitor.setMessage(monitor.getMessage());
                newMonitor.setCancelled(oldMonitor.isCancelled());
            }
            // has to be kept
            newMonitor.setCreated(oldMonitor.getCreated());
        } catch (ItemNotFoundException e) {
            // A monitor that was deleted is not recreated; null is returned instead.
            if (rtc.getScmMediator().isProgressMonitorDeleted(monitor)) {
                return null;
            }
            // doesn't exist yet, create completely new
            newMonitor = ScmFactory.eINSTANCE.createRepositoryProgressMonitor();
            newMonitor.setWorkingCopy(true);
            newMonitor.setItemId(monitor.getItemId());
            if (monitor.isCancelled()) {
                newMonitor.setCancelled(true);
                newMonitor.setMessage(newMonitor.getMessage());
            } else {
                newMonitor.setMessage(monitor.getMessage());
                newMonitor.setCancelled(false);
            }
        }
        return doSaveProgress(newMonitor);
    }

    private IRepositoryProgressMonitor doSaveProgress(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        RepositoryProgressMonitor mon = ((RepositoryProgressMonitor)monitor);
        // Only new monitors get the context and a created time. Updates carry the created time
        // over from the stored state.
        if (mon.isInitialState()) {
            // new monitors are application managed
            mon.setContextId(IContext.APPLICATION_MANAGED);
            mon.setCreated(rtc.getTransactionTime());
        }
        IRepositoryProgressMonitorHandle monitorHandle = (IRepositoryProgressMonitorHandle)rtc.repositoryItemService().saveItemInTxn(monitor);
        // Re-fetched so the caller gets the saved state, not the working copy.
        return (IRepositoryProgressMonitor)rtc.repositoryItemService().fetchItem(monitorHandle, IRepositoryItemService.COMPLETE);
    }

    @Override
    public IUpdateReport compareWorkspaceConfigurations(
            IWorkspaceHandle sourceWorkspace,
            IWorkspaceHandle targetWorkspace, IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(sourceWorkspace);
        validator.checkReadAccess(targetWorkspace);

        Workspace local = WorkspaceUtils.retrieve(sourceWorkspace, rtc);
        Workspace remote = WorkspaceUtils.retrieve(targetWorkspace, rtc);

        // ensure that if any change occurs to either workspace, operation will be tried again
        rtc.addWorkspaceTimeDependency(local);
        rtc.addWorkspaceTimeDependency(remote);
        
        // Only null means "all common components" here; an empty array goes to the explicit-list
        // compare. The baseline set compare below treats empty like null.
        if (componentsToConsider == null) {
            ScmServiceOperation op = new WsCompareCommonCompConfigurationsOperation(sourceWorkspace, targetWorkspace, rtc);
            return (IUpdateReport)op.run(monitor);
        }

        ScmServiceOperation op = new WsCompareCompConfigurationsOperation(sourceWorkspace, targetWorkspace, Arrays.asList(componentsToConsider), rtc);
        return (IUpdateReport)op.run(monitor);
        
    }

    @Override
    public IUpdateReport compareBaselineSetConfigurations(IBaselineSetHandle sourceBaselineSet,
            IBaselineSetHandle targetBaselineSet, IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(sourceBaselineSet);
        validator.checkReadAccess(targetBaselineSet);

        // Null or empty both mean comparing all common components.
        if (componentsToConsider == null || componentsToConsider.length == 0) {
            ScmServiceOperation op = new SnapshotCompareCommonCompConfigurationsOperation(sourceBaselineSet, targetBaselineSet, rtc);
            return (IUpdateReport)op.run(monitor);
        }

        ScmServiceOperation op = new SnapshotCompareCompConfigurationsOperation(sourceBaselineSet, targetBaselineSet, Arrays.asList(componentsToConsider), rtc);
        return (IUpdateReport)op.run(monitor);

    }

    /**
     * @param workspace
     * @param syncTimes
     * @return the components in the given workspace. Components without read access for the
     *         current user will be filtered out.
     * @throws TeamRepositoryException
     */
    @Override
    public IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle workspace, 
                                                        ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        Workspace local = WorkspaceUtils.retrieve(workspace, rtc);
        // Access to the workspace itself is enforced, and its unreadable components are then
        // filtered out rather than failing the call.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(local);

        rtc.addWorkspaceTimeDependency(local);

        List<IComponentHandle> components = new ArrayList<IComponentHandle>(WorkspaceUtils.findComponentsInWorkspace(local, rtc));
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
 
        components = validator.filterForReadAccess(components); 
        return components.toArray(new IComponentHandle[components.size()]);
    }

    @Override
    public IBaseline[] getMostRecentBaselinesAffecting(IWorkspaceHandle workspace,
                                                       IComponentHandle component, IFolderHandle[] folders,
                                                       IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // The time dependency on the workspace is registered before the access check and any
        // lookup.
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(workspace));
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, component);

        ComponentEntry currentComponentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (currentComponentEntry == null) {
            ComponentUtils.throwNotInWorkspaceException(component, rtc);
            return null;
        }
        // A change in the component's history makes the transaction retry.
        rtc.addChangeHistoryTimeDependency(currentComponentEntry);

        IBaselineHandle latestBaseline = currentComponentEntry.getBasis();
        HistoricEntry currentBasisEntry  = rtc.fetchHistoricBasisEntry(currentComponentEntry, currentComponentEntry.getIndex());

        // The current basis index comes from the historic basis entry when one exists, else from
        // the component entry's own historic index. Every stored folder entry is compared against
        // this value.
        final long currentBasisIndex = currentBasisEntry != null ? currentBasisEntry.getIndex() : currentComponentEntry.getHistoricEntryIndex();
        ConfigurationHandle configForChangeHistory = rtc.getConfigForComponentEntry(currentComponentEntry);

        // we have to find out if the specified folders have changed between the latest and the last
        //  regular baseline affecting them
        Map stateSelections = internalRetrieveStateSelectionsForItems(configForChangeHistory, Arrays.asList(folders), rtc);

        // do a clean up of phantom entries
        FoldersBaselineMapUtility.cleanupPhantoms(rtc, configForChangeHistory, workspace, component, folders);
        
        // from now on we have to consider every folder individually because we have to check
        //  that last baseline that affected the folder and then react on it

        Map<UUID, FolderLastModifiedInWorkspaceEntry> potentiallyChangedFolders = new HashMap<UUID, FolderLastModifiedInWorkspaceEntry>();

        // the second map caches retrieved baselines that are required to run the compare
        Map<UUID, IBaselineHandle> baselinesToFetch = new HashMap<UUID, IBaselineHandle>();

        // Depending on a folder we also have to fetch historic entries later.
        Set<Long> historicEntriesToFetch = new HashSet<Long>();

        // we need to keep track of which historic baseline entries are relevant so that we later
        // can map the historic baseline entry to a baseline we can return
        Map<Long, IBaselineHandle> indexToHistoricBases = new HashMap<Long, IBaselineHandle>();

        // The latest baseline is always fetched, since folders without an entry resolve to it.
        baselinesToFetch.put(latestBaseline.getItemId(), latestBaseline);

        for (IFolderHandle folderHandle : folders) {
            UUID itemId = folderHandle.getItemId();

            StateSelection sel = (StateSelection)stateSelections.get(itemId);
            // A folder that is not in the configuration fails the whole call. The message carries
            // the path when it can be found; otherwise the unknown path is logged first.
            if (sel == null || sel.getState() == null) {
                // the folder is not in the configuration
                String pathOrNull = ConfigurationUtils.getPathOrNull(configForChangeHistory, folderHandle, rtc);
                if (pathOrNull != null) {
                    throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmServiceInternal.14"), pathOrNull, new Object[0]));
                }
                ItemNotFoundException tre = new ItemNotFoundException(Messages.getString("ScmServiceInternal.31"), folderHandle);
                ConfigurationUtils.logUnknownPath(tre, configForChangeHistory, folderHandle, rtc);
                throw tre;
            } else {
                // Lookup order is the folder's own entry, then the parent folder's entry, which is
                // copied into a new record for this folder.
                FolderLastModifiedInWorkspaceEntry entry = FoldersBaselineMapUtility.fetchPreviousBaseline(rtc, workspace, component, folderHandle);
                if (entry == null) {
                    // use the entry of the parent folder
                    entry = FoldersBaselineMapUtility.fetchParentPreviousBaseline(rtc, configForChangeHistory, this, workspace, component, folderHandle);
                    if (entry != null) {
                        FoldersBaselineMapUtility.addEntry(rtc, workspace, component, folderHandle, entry.getHistoricBasisIndex(), entry.getLastComparedHistoricBasisIndex());
                    }
                }
                // With no entry at all, a record pointing at the current basis for both indexes is
                // stored, and the folder's result is the latest baseline.
                if (entry == null) {
                    FoldersBaselineMapUtility.addEntry(rtc, workspace, component, folderHandle, currentBasisIndex, currentBasisIndex);
                    baselinesToFetch.put(latestBaseline.getItemId(), latestBaseline);
                } else {
                    potentiallyChangedFolders.put(itemId, entry);
                    historicEntriesToFetch.add(entry.getHistoricBasisIndex());
                    // if the basis was the old one
                    if (entry.getHistoricBasisId() != null || entry.getLastComparedHistoricBasisIndex() != currentBasisIndex) {
                        if (entry.getHistoricBasisId() != null) {
                            IBaselineHandle bh =
                                (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(entry.getHistoricBasisId(), null);
                            baselinesToFetch.put(entry.getHistoricBasisId(), bh);
                        } else {
                            // fetch historic baseline
                            HistoricEntry historicEntry = rtc.fetchHistoricEntry(currentComponentEntry, entry.getLastComparedHistoricBasisIndex());
                            IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(historicEntry.getBasisId(), null);
                                // Indexes resolved here are recorded so the bulk lookup below
                                // skips them.
                                indexToHistoricBases.put(historicEntry.getIndex(), bh);
                            baselinesToFetch.put(bh.getItemId(), bh);
                        }
                    }
                } 
            }
        }

        if (historicEntriesToFetch.size() > 0) {
            // reduce this set by what we retrieved before

            historicEntriesToFetch.removeAll(indexToHistoricBases.keySet());
            if (historicEntriesToFetch.size() > 0) {
                indexToHistoricBases.putAll(ChangeHistoryUtils.getBaselinesFromHistory(currentComponentEntry, historicEntriesToFetch, rtc));
            }
            // now use the retrieved values to fetch the corresponding baselines
            for (IBaselineHandle baselineHandle : indexToHistoricBases.values()) {
                baselinesToFetch.put(baselineHandle.getItemId(), baselineHandle);
            }
        }

        Map<UUID, Baseline> baselineMap = Collections.emptyMap();
        if (baselinesToFetch.size() > 0) {
            List<IBaselineHandle> toFetch = new ArrayList<IBaselineHandle>(baselinesToFetch.values());
            baselinesToFetch.clear();
            List<Baseline> baselines = rtc.fetchLatest(toFetch);
            baselineMap = new HashMap<UUID, Baseline>();
            for (Baseline b: baselines) {
                baselineMap.put(b.getItemId(), b);
            }
        }

        // Results are positional: result[j] belongs to folders[j].
        final IBaseline[] result = new IBaseline[folders.length];
        for (int j = 0; j < folders.length; j++) {
            IFolderHandle folder = folders[j];
            final UUID itemId = folder.getItemId();
            FolderLastModifiedInWorkspaceEntry entry = potentiallyChangedFolders.get(itemId);

            // no previous entry for this folder: the latest baseline applies
            if (entry == null) {
                result[j] = baselineMap.get(latestBaseline.getItemId());
            } else {
                // was previous basis the latest regular baseline?
                if (entry.getHistoricBasisId() == null && entry.getLastComparedHistoricBasisIndex() == currentBasisIndex) {
                    if (entry.getHistoricBasisIndex() == currentBasisIndex) {
                        result[j] = baselineMap.get(latestBaseline.getItemId());
                    } else {
                        IBaselineHandle handle = indexToHistoricBases.get(entry.getHistoricBasisIndex());
                        result[j] = baselineMap.get(handle.getItemId());
                    }
                } else {
                    // compare the folder against the baseline of the last comparison
                    UUID baselineId = null;
                    if (entry.getHistoricBasisId() != null) {
                        baselineId = entry.getHistoricBasisId();
                    } else {
                        baselineId = indexToHistoricBases.get(entry.getLastComparedHistoricBasisIndex()).getItemId();
                    }
                    Baseline lastComparedBaseline = baselineMap.get(baselineId);

                    // Compares the folder content against the baseline of the last comparison.
                    boolean changed = FoldersBaselineMapUtility.hasFolderChanged(rtc, this, workspace, component, currentComponentEntry, lastComparedBaseline, entry.getFolder(), monitor);

                    // A changed folder makes the current basis the answer, and both stored indexes
                    // move to the current basis so the next call skips the compare.
                    if (changed) {
                        // if it has changed the basis is the current one
                        result[j] = baselineMap.get(currentComponentEntry.getBasis().getItemId());
                        FoldersBaselineMapUtility.updateEntry(rtc, entry, currentBasisIndex, currentBasisIndex);
                    } else {
                        // Unchanged and without an explicit basis id: the historic baseline stays
                        // the answer, and only the last compared index advances to the current
                        // basis.
                        if (entry.getHistoricBasisId() == null) {
                            // only if we have to associate the proper baseline with the historic index
                            baselineId = indexToHistoricBases.get(entry.getHistoricBasisIndex()).getItemId();
                            result[j] = baselineMap.get(baselineId);
                            FoldersBaselineMapUtility.updateEntry(rtc, entry, entry.getHistoricBasisIndex(), currentBasisIndex);
                        } else {
                            // the baseline is still correct the one of the previous comparison
                            result[j] = lastComparedBaseline;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void initializeMostRecentBaselinesAffecting(IWorkspaceHandle target, IComponentHandle component,
                                                       IBaselineHandle[] baselines, IFolderHandle[] folders,
                                                       IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Read access to the workspace and component is checked before any folder entries are
        // initialized.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(target, component);

        FoldersBaselineMapUtility.initialize(rtc, this, rtc.fetchLatest(target), component, baselines, folders);
    }

    /**
     * Returns information describing how the repository will handle the described flow gap.
     */
    @Override
    public SiloedWorkspaceOperationDescriptor adviseGapScenario(GapDescription description, ISynchronizationTimes[] syncTimes, ServiceHistoryProvider universe, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return GapUtil.advise(description, rtc);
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
        return rtc.getConfigForHistoryGraphNode(hgn.getHashIdentifier());
    }
    
    @Override
    public ConfigurationHandle getConfiguration(String hash, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);

        return rtc.getConfigForHistoryGraphNode(hash);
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
        return rtc.getConfigForComponentEntry(entry);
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
        // The change set is created, committed into and closed; the stream keeps it.
        WorkspaceItemResult result = (WorkspaceItemResult) createOperation.run(monitor);
        ChangeSet cs = (ChangeSet) result.getItem();

        // commit the operation into the changeset
        commitInstruction.setTargetChangeSet(cs);
        CommitOperation commit = new CommitOperation(workspaceHandle, new ICommitParameter[] { commitInstruction }, rtc);
        commit.run(monitor);

        // close the change set
        CloseChangeSetsOperation closeOp = new CloseChangeSetsOperation(workspaceHandle, Collections.singletonList(cs), rtc, true, true, HistoricEntry.OperationKind.CREATE_CHANGE_SET_STREAM);
        closeOp.run(monitor);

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

        localData = new LocalWorkspaceData(IWorkspaceData.LOCAL, rtc,localHandle, filter);
        // With no remote descriptor, both sides are read from this repository as
        // LocalWorkspaceData, as the LOCAL and REMOTE sides.
        if (remoteRepoDescriptor == null)
            remoteData = new LocalWorkspaceData(IWorkspaceData.REMOTE, rtc, remoteHandle, filter);
        else
            remoteData = new RemoteWorkspaceData(remoteHandle, remoteRepoDescriptor, filter, true, rtc);

        IWorkspace w = rtc.fetchLatest(localHandle);
        boolean isStream = w.isStream();
        // Workspaces always get the update report, but streams get it only when bit 0x40 of flags
        // is set.
        boolean includeUpdateReport = (!isStream || (flags & 0x40) != 0);
        // Both workspace data objects are disposed even when the comparison throws.
        try{
                return HistoryGraphUtil.compareWorkspaces(localData, remoteData, remoteRepoDescriptor, flags, includeUpdateReport, rtc, monitor);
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
            IWorkspace sourceWorkspace = rtc.fetchLatest(sourceWorkspaceHistory);
            if (sourceWorkspace.isStream()) {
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
                final IProcessServerService pss = rtc.service(IProcessServerService.class);
                pss.disableTeamAreaReadAccessContext((ITeamAreaHandle) oldOwner, computeReadAccessClientNameFor(componentHandle));
            }
        }
        
        if (newScope instanceof TeamAreaPrivateScope) {
            final IProcessServerService pss = rtc.service(IProcessServerService.class);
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

    /* (non-Javadoc)
     * @see com.ibm.team.scm.common.IScmService#removeChangeSetLinks(com.ibm.team.scm.common.IChangeSetHandle[], com.ibm.team.scm.common.dto.ISynchronizationTimes[], com.ibm.team.scm.common.IRepositoryProgressMonitorHandle)
     */
    public WorkspaceItemListResult removeChangeSetLinks(IChangeSetHandle[] changeSets,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        RemoveChangeSetLinksOperation op = new RemoveChangeSetLinksOperation(rtc, changeSets);
        return (WorkspaceItemListResult) op.run(monitor);

    }

    public WorkspaceUpdateReportResult processAcceptQueue(IWorkspaceHandle workspaceHandle,
            IComponentHandle component,
            int flags,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        ProcessAcceptQueueOperation op = new ProcessAcceptQueueOperation(rtc, workspaceHandle, component, flags, currentState, syncTimes);
        return op.run(monitor);
    }

    /**
     * Returns one page of a component's accept queue. The descriptor is changed in place and sent
     * back inside the page, so the client must pass the returned descriptor on the next call.
     */
    public IChangeSetSourcesPage fetchAcceptQueue(IPageDescriptor pageDescriptor,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // We must be able to detect changes to the component's pending change sets list since the last fetch.
        // Capture the sync time at the beginning of the fetch operation and check if we have matching sync times
        // for each subsequent fetch request.  If we don't, the list has changed and we must throw a StaleDataException.
        // When StaleDataException is thrown, the client should start at the beginning again with a
        // new IPageDescriptor.
        PageDescriptorImpl pageDescriptorImpl = (PageDescriptorImpl)pageDescriptor;
        IWorkspaceHandle workspace = pageDescriptorImpl.getWorkspace();
        IComponentHandle component = pageDescriptorImpl.getComponent();
        // The component's current accept-queue state is read on every call, so a stale descriptor
        // can be caught on any page, not only the first.
        long currentSyncTime = getComponentEntry(workspace, component, monitor).getAcceptQueueState();

        // A stored sync time of zero marks a descriptor that has never been used. Any other stored
        // value must match the current state exactly, or the whole paging run has to restart.
        if (pageDescriptorImpl.getSyncTime() == 0) {
            // First call to API, record the sync time
            pageDescriptorImpl.setSyncTime(currentSyncTime);
        } else if (pageDescriptorImpl.getSyncTime() != currentSyncTime) {
            // Pending ports list has changed since the last fetch
            throw new StaleDataException("The pending change sets list for the component has changed since the last fetch.  Perform a fetch with a new IPageDescriptor.");
        }

        AcceptQueueHelper helper = new AcceptQueueHelper(rtc);
        AcceptQueueHelper.PendingPortFetchResult fetchResult = helper.fetchPendingPorts(workspace.getItemId(),
                component.getItemId(),
                pageDescriptorImpl.getStartIndex(), pageDescriptorImpl.getMaxPageSize());

        List<IChangeSetSource> pendingPorts = fetchResult.getSources();
        ChangeSetSourcesPage result = ScmDto2Factory.eINSTANCE.createChangeSetSourcesPage();
        result.getChangeSetSources().addAll(pendingPorts);
        // The start index moves forward by the number of sources actually returned. For example, a
        // start of 0 and a page of 50 results sets the next start to 50. When fewer than the
        // maximum come back, the index still points just past the last one.
        pageDescriptorImpl.setStartIndex(pageDescriptorImpl.getStartIndex() + pendingPorts.size());

        // If isSetTotalSize() returns false, then we haven't set the total size so set it now.
        if (!pageDescriptorImpl.isSetTotalSize()) {
            pageDescriptorImpl.setTotalSize(fetchResult.getTotalSize());
        }

        result.setPageDescriptor(pageDescriptorImpl);

        return result;
    }

    public WorkspaceOperationResult removeAcceptQueueEntries(IWorkspaceHandle workspace,
            IComponentHandle component,
            UUID[] itemIds,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState, syncTimes);

        // The component is locked before any queue rows change, so the delete and the state update
        // below happen under the same lock.
        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        serviceHelper.getDatabaseHelper().deletePendingPorts(workspace.getItemId(), component.getItemId(), itemIds);
        // The delta is the number of ids asked for, not the number of rows deleted. For example,
        // three ids give -3 even if some were not queued.
        serviceHelper.updateComponentState(itemIds.length * -1);
        return serviceHelper.getWorkspaceOperationResult();
    }

    public WorkspaceOperationResult reorderAcceptQueueEntries(IWorkspaceHandle workspace,
            IComponentHandle component,
            UUID[] sourceIds,
            UUID targetId,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState, syncTimes);

        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        serviceHelper.getDatabaseHelper().movePendingPorts(workspace.getItemId(), component.getItemId(), sourceIds, targetId);
        // Moving entries leaves the queue size unchanged, so the delta is 0. The state update
        // still runs after the move.
        serviceHelper.updateComponentState(0);

        return serviceHelper.getWorkspaceOperationResult();
    }

    public WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(IWorkspaceHandle workspace,
            IComponentHandle component,
            IChangeSetHandle[] changeSets,
            UUID targetId,
            int flags,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState, syncTimes);

        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        UUID[] uuids = new UUID[changeSets.length];
        for (int i = 0; i < changeSets.length; i++)
        {
            uuids[i] = changeSets[i].getItemId();
        }
        // The count returned here is used as the delta, so it can differ from the number of change
        // sets passed in.
        int count = serviceHelper.getDatabaseHelper().addPendingPortsAfter(workspace.getItemId(), component.getItemId(), uuids, targetId, 1);
        serviceHelper.updateComponentState(count);

        return serviceHelper.getWorkspaceOperationResult();
    }

    public LineDelimiterHandling getLineDelimiterHandling(IComponentHandle component,
            IRepositoryProgressMonitorHandle monitor) {
        // Always throws. This service does not provide line-delimiter handling.
        throw new UnsupportedOperationException();
    }

    public String validateChangeSet(IChangeSet cs, IComponent component, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException {
        // Cancellation is checked only here. The validator gets a fresh NullProgressMonitor, so
        // nothing reports progress to the caller's monitor during validation.
        rtc.checkCancelled(monitor);
        return HistoryValidator.validateChangeSet(cs, component, new STCItemProvider(rtc), new NullProgressMonitor());
    }

    public String validateModifiedChangesets(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        StringBuilder errors = new StringBuilder();
        // Errors build up in the buffer. An empty string means no errors were appended.
        HistoryValidator.validateModifiedChangesets(errors, new STCItemProvider(rtc));
        return errors.toString();
    }

    public String validateWorkspace(IWorkspaceHandle workspace,
            String owner,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        return HistoryValidator.validateWorkspace(this, new STCItemProvider(rtc), workspace, owner, new NullProgressMonitor());
    }

    public String validateHistory(IWorkspaceHandle workspace,
            String owner,
            IComponent component,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        return HistoryValidator.validateWorkspace(this, new STCItemProvider(rtc), workspace, component, owner, new NullProgressMonitor());
    }

    @Override
    public IVersionableHandle determineVersionableState(IVersionableHandle versionable, IVersionableIdentifier id,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);

        UUID state = rtc.getState(versionable.getItemId(), id.getShortVersionId(),
                VersionableIdentifierUtil.getRepositoryId(id));

        // Returns null, rather than throwing, when no state matches the short version id.
        return state == null ? null : (IVersionableHandle)versionable.getItemType().createItemHandle(versionable.getItemId(), state);

    }

    @Override
    public IVersionableHandle[] determineVersionableStates(IVersionableHandle versionable,
            String expression, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);

        IItemType itemType = versionable.getItemType();
        UUID itemId = versionable.getItemId();
        UUID[] states = rtc.getStates(itemId, expression);
        // One handle is built per state id returned, in the same order, all with the item id and
        // type of the given handle.
        IVersionableHandle[] versionables = new IVersionableHandle[states.length];
        for (int i = 0; i < versionables.length; i++) {
            versionables[i] = (IVersionableHandle)itemType.createItemHandle(itemId, states[i]);
        }
        return versionables;
    }

    @Override
    public IVersionableIdentifier[] getVersionableIdentifiers(IVersionableHandle[] states,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);

        // Every entry must be non-null, since its state id is read directly. The identifiers come
        // back for the state ids in input order.
        UUID[] uuids = new UUID[states.length];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = states[i].getStateId();
        }

        return rtc.getVersionableIdentifiers(uuids);
    }


    @Override
    public ICustomAttributeList[] fetchCustomAttributesForVersionable(IVersionableHandle[] handles,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);

        // Validate Arguments
        if (handles == null || handles.length < 1)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error5")); //$NON-NLS-1$

        boolean[] result = ReadAccessUtils.getFactory().getValidator(rtc).validateStates(handles);
        // If any handle fails the access check, the whole call fails. No partial result is
        // returned.
        for (int i = 0; i < result.length; i++)
        {
            if (!result[i]) throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error6"));
        }
        // Each handle must be non-null and carry a state id. Attributes are looked up by state,
        // not by item.
        for (IVersionableHandle handle : handles)
        {
            if (handle == null)
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error1")); //$NON-NLS-1$
            if (!handle.hasStateId())
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error7")); //$NON-NLS-1$
        }

        return ExtendAttributesOperationsUtil.getExtendedAttributes(handles, rtc);
    }

    @Override
    public ICustomAttributeList saveCustomAttributesForVersionable(IVersionableHandle state,
            ICustomAttributeList extAttrs,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);
        ReadAccessUtils.getFactory().getValidator(rtc).validateState(state);

        // Validate Arguments
        if (state == null)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error1")); //$NON-NLS-1$
        if (extAttrs == null || extAttrs.getCustomAttributes() == null)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error2")); //$NON-NLS-1$

        // The list must be the CustomAttributeList implementation, or this cast throws
        // ClassCastException.
        CustomAttributeList extAttrDTO = (CustomAttributeList) extAttrs;

        ICustomAttribute ca = null;
        boolean isNewAttr = true;

        // If the attribute set already has a state then the attribute gets update
        // so it is critically important to check the stateId.

        UUID currentState = extAttrDTO.getStateID();
        // A DTO that carries a state id is treated as an update of an existing attribute set. A
        // null state id means a new set.
        if (currentState != null)
        {
            isNewAttr = false;
        }

        // Check if the attribute exists
        ca = rtc.getCustomAttribute((VersionableHandle) state);
        // A missing attribute set gets a default one, so the state comparison below always has a
        // non-null set to check.
        if (ca == null)
        {
            // Attribute does not exist
            // Create Default Attribute
            ca = rtc.createCustomAttribute((VersionableHandle) state);

            if (ca == null)
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error3")); //$NON-NLS-1$
        }

        // For an update, the DTO's state must equal the server's current state. Otherwise the DTO
        // was built from an older version, and the save is rejected without writing anything.
        if (isNewAttr == false)
        {
            // The Attribute Set has a State therefore check if the currennt
            // state and the DTO state are the same.
            if (!ca.getStateId().equals(currentState))
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error4")); //$NON-NLS-1$

        }

        // Allow Exceptions to bubble back to client.
        ExtendAttributesOperationsUtil.setCustomAttributes(state, extAttrDTO.getCustomAttributes(), rtc);

        // Retrieve from the server to ensure the returned value matches the value on the server.
        return fetchCustomAttributesForVersionable(new IVersionableHandle[] {state}, monitor)[0];
    }

    @Override
    public IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace,
            IComponentHandle[] parentComponents,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
    {
        // A null array is passed on as null, not as an empty list.
        return SubcomponentUtils.getComponentHierarchy(workspace, parentComponents==null ? null : Arrays.asList(parentComponents), rtc, repoMonitor);
    }

    @Override
    public IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace,
            IComponentHandle parentComponent,
            IComponentHandle[] subcomponentsToAdd,
            IComponentHandle[] subcomponentsToRemove,
            IChangeSetHandle changeSet,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
    {
        // The feature check applies only when adding. Removals go ahead even when hierarchical
        // components are disabled.
        if (subcomponentsToAdd != null && subcomponentsToAdd.length > 0) {
            assertHierarchicalComponentsEnabled();
        }
        // Sync times are validated before the refresh parameter is taken or any data changes.
        validateSync(syncTimes, rtc);

        // The refresh parameter is captured before the update, so the later refresh reports the
        // changes this call makes to the parent component.
        WorkspaceRefreshParameter deltaParameter = AbstractScmService.initializeRefreshParameter(workspace, currentState, Collections.singletonList(parentComponent), false, rtc);

        // Both arrays reach Arrays.asList here, so both must be non-null. Pass empty arrays when
        // there is nothing to add or remove.
        IComponentHierarchyUpdateResult result = SubcomponentUtils.updateSubcomponentData(workspace, parentComponent,
                Arrays.asList(subcomponentsToAdd),
                Arrays.asList(subcomponentsToRemove),
                changeSet, rtc, repoMonitor);

        // The refresh runs after the subcomponent update and is attached to the result, so the
        // caller gets the new hierarchy data and the workspace delta together.
        WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspace, deltaParameter, Collections.singletonList(parentComponent), true, rtc);
        ((ComponentHierarchyUpdateResult)result).setRefreshResult(refreshResult);
        return result;
    }

    @Override
    public IBaselineHierarchyResult getBaselineHierarchy(IBaselineHandle baselineHandle,
        IRepositoryProgressMonitorHandle repoMonitor)
        throws TeamRepositoryException {
        return BaselineUtils.getBaselineHierarchy(rtc, baselineHandle, repoMonitor);
    }

    @Override
    public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Always throws. New workspace configuration data is not produced by this service.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor) {
        return rtc.service(IInternalScmService.class).isHierarchicalComponentsEnabled();
    }

    private void assertHierarchicalComponentsEnabled() throws HierarchicalComponentsDisabledException {
        // A null monitor is passed here, and isHierarchicalComponentsEnabled ignores its monitor.
        if (!isHierarchicalComponentsEnabled(null)) {
            throw new HierarchicalComponentsDisabledException(Messages.getString("ScmServiceInternal.HierarchicalComponentsDisabled")); //$NON-NLS-1$
        }
    }

    /**
     * Throws when any of the given versionables is the subcomponent data file of the component.
     * That file may change only through the subcomponent operations.
     */
    private void assertNoHierarchicalComponentsChange(IWorkspaceHandle workspaceHandle,
            IComponentHandle componentHandle,
            List<? extends IVersionableHandle> toCheck)
            throws TeamRepositoryException
    {
        if (SubcomponentUtils.hasSubcomponentFile(workspaceHandle, componentHandle, toCheck, rtc)) {
            throw new HierarchicalComponentsChangeNotPermittedException(Messages.getString("ScmServiceInternal.DontModifyHierarchicalDataFileDirectly")); //$NON-NLS-1$
        }
    }
}
