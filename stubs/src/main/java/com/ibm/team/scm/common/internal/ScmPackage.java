// Stand-in for the source-control API library: the model package of the source-control items and
// helpers (workspaces, components, change sets, baselines, snapshots, versionables, histories,
// configurations), built like the platform's own package: each EClass with its features, its
// Java class and its item type.
package com.ibm.team.scm.common.internal;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ModelPackage;
import com.ibm.team.scm.common.internal.impl.BaselineHandleImpl;
import com.ibm.team.scm.common.internal.impl.BaselineImpl;
import com.ibm.team.scm.common.internal.impl.BaselineSetHandleImpl;
import com.ibm.team.scm.common.internal.impl.BaselineSetImpl;
import com.ibm.team.scm.common.internal.impl.ChangeHistoryEntryImpl;
import com.ibm.team.scm.common.internal.impl.ChangeHistoryHandleImpl;
import com.ibm.team.scm.common.internal.impl.ChangeHistoryImpl;
import com.ibm.team.scm.common.internal.impl.ChangeImpl;
import com.ibm.team.scm.common.internal.impl.ChangeSetHandleImpl;
import com.ibm.team.scm.common.internal.impl.ChangeSetImpl;
import com.ibm.team.scm.common.internal.impl.ComponentEntryHandleImpl;
import com.ibm.team.scm.common.internal.impl.ComponentEntryImpl;
import com.ibm.team.scm.common.internal.impl.ComponentFlowImpl;
import com.ibm.team.scm.common.internal.impl.ComponentHandleImpl;
import com.ibm.team.scm.common.internal.impl.ComponentImpl;
import com.ibm.team.scm.common.internal.impl.ComponentOwnerHandleImpl;
import com.ibm.team.scm.common.internal.impl.ComponentOwnerImpl;
import com.ibm.team.scm.common.internal.impl.ConfigurationHandleImpl;
import com.ibm.team.scm.common.internal.impl.ConfigurationImpl;
import com.ibm.team.scm.common.internal.impl.ConflictImpl;
import com.ibm.team.scm.common.internal.impl.ContributorSCMRecordHandleImpl;
import com.ibm.team.scm.common.internal.impl.ContributorSCMRecordImpl;
import com.ibm.team.scm.common.internal.impl.CrossComponentLinkImpl;
import com.ibm.team.scm.common.internal.impl.CurrentFlowsImpl;
import com.ibm.team.scm.common.internal.impl.CustomAttributeHandleImpl;
import com.ibm.team.scm.common.internal.impl.CustomAttributeImpl;
import com.ibm.team.scm.common.internal.impl.FlowEntryImpl;
import com.ibm.team.scm.common.internal.impl.FolderHandleImpl;
import com.ibm.team.scm.common.internal.impl.FolderImpl;
import com.ibm.team.scm.common.internal.impl.FolderLastModifiedInWorkspaceEntryHandleImpl;
import com.ibm.team.scm.common.internal.impl.FolderLastModifiedInWorkspaceEntryImpl;
import com.ibm.team.scm.common.internal.impl.HierarchyBaselineHandleImpl;
import com.ibm.team.scm.common.internal.impl.HierarchyBaselineImpl;
import com.ibm.team.scm.common.internal.impl.HistoricBasisHandleImpl;
import com.ibm.team.scm.common.internal.impl.HistoricBasisImpl;
import com.ibm.team.scm.common.internal.impl.MergeDetailImpl;
import com.ibm.team.scm.common.internal.impl.MergeStateImpl;
import com.ibm.team.scm.common.internal.impl.RemoteDescriptorImpl;
import com.ibm.team.scm.common.internal.impl.RepositoryProgressMonitorHandleImpl;
import com.ibm.team.scm.common.internal.impl.RepositoryProgressMonitorImpl;
import com.ibm.team.scm.common.internal.impl.StateSelectionImpl;
import com.ibm.team.scm.common.internal.impl.SuspendedHandleImpl;
import com.ibm.team.scm.common.internal.impl.SuspendedImpl;
import com.ibm.team.scm.common.internal.impl.VersionableHandleImpl;
import com.ibm.team.scm.common.internal.impl.VersionedContentImpl;
import com.ibm.team.scm.common.internal.impl.WorkspaceHandleImpl;
import com.ibm.team.scm.common.internal.impl.WorkspaceImpl;

public class ScmPackage extends ModelPackage {

    public static final String eNS_URI = "com.ibm.team.scm"; //$NON-NLS-1$

    public static final ScmPackage eINSTANCE = new ScmPackage();

    private final EClass workspaceHandle;
    private final EClass workspace;
    private final EAttribute workspace_Name;
    private final EAttribute workspace_NormalizedName;
    private final EAttribute workspace_Description;
    private final EAttribute workspace_Stream;
    private final EReference workspace_Owner;
    private final EAttribute workspace_Time;
    private final EReference workspace_Flows;
    private final EReference workspace_CurrentFlows;
    private final EReference workspace_CurrentComponentFlows;
    private final EAttribute workspace_CustomContext;
    private final EAttribute workspace_ReadPermissionMode;
    private final EAttribute workspace_Properties;
    private final ItemType workspaceType;
    private final EClass componentHandle;
    private final EClass component;
    private final EAttribute component_Name;
    private final EAttribute component_NormalizedName;
    private final EReference component_RootFolder;
    private final EReference component_InitialBaseline;
    private final EAttribute component_Properties;
    private final ItemType componentType;
    private final EClass componentOwnerHandle;
    private final EClass componentOwner;
    private final EReference componentOwner_Component;
    private final EReference componentOwner_Owner;
    private final EAttribute componentOwner_CustomContext;
    private final EAttribute componentOwner_ReadPermissionMode;
    private final EAttribute componentOwner_Properties;
    private final ItemType componentOwnerType;
    private final EClass changeSetHandle;
    private final EClass changeSet;
    private final EAttribute changeSet_Comment;
    private final EAttribute changeSet_Active;
    private final EReference changeSet_Component;
    private final EReference changeSet_Author;
    private final EReference changeSet_Owner;
    private final EAttribute changeSet_LastUpdatedDate;
    private final EReference changeSet_Changes;
    private final EReference changeSet_OriginalChangeSet;
    private final EReference changeSet_SourceChangeSet;
    private final EAttribute changeSet_SourceId;
    private final EAttribute changeSet_SourceType;
    private final EAttribute changeSet_OriginalSourceId;
    private final EAttribute changeSet_OriginalSourceType;
    private final EReference changeSet_XComponentLink;
    private final EAttribute changeSet_Properties;
    private final ItemType changeSetType;
    private final EClass change;
    private final EReference change_Item;
    private final EAttribute change_Kind;
    private final EAttribute change_Before;
    private final EAttribute change_After;
    private final EReference change_Merges;
    private final EClass mergeState;
    private final EAttribute mergeState_State;
    private final EAttribute mergeState_Kind;
    private final EClass mergeDetail;
    private final EAttribute mergeDetail_Detail;
    private final EClass conflict;
    private final EReference conflict_Versionable;
    private final EAttribute conflict_CommonAncestorStateId;
    private final EAttribute conflict_MergeStateId;
    private final EAttribute conflict_OldCurrent;
    private final EAttribute conflict_OriginalSelectedContributorStateId;
    private final EAttribute conflict_ProposedContributorStateId;
    private final EAttribute conflict_SelectedContributorStateId;
    private final EAttribute conflict_Incidental;
    private final EReference conflict_ItemSpecificMergeDetails;
    private final EClass stateSelection;
    private final EReference stateSelection_Item;
    private final EAttribute stateSelection_State;
    private final EAttribute stateSelection_Parent;
    private final EAttribute stateSelection_Name;
    private final EAttribute stateSelection_LockedBy;
    private final EAttribute stateSelection_Override;
    private final EClass configurationHandle;
    private final EClass configuration;
    private final EReference configuration_Selections;
    private final EAttribute configuration_NumSelections;
    private final EAttribute configuration_NumSelectionsInBase;
    private final EReference configuration_BaseConfiguration;
    private final EReference configuration_OverridesConfiguration;
    private final EReference configuration_ChangeHistory;
    private final EAttribute configuration_HistoryGraphNode;
    private final ItemType configurationType;
    private final EClass changeHistoryHandle;
    private final EClass changeHistory;
    private final EReference changeHistory_Component;
    private final EReference changeHistory_Previous;
    private final EReference changeHistory_RecentEntries;
    private final EReference changeHistory_CachedAllPrevious;
    private final EReference changeHistory_CachedConfiguration;
    private final EAttribute changeHistory_ActiveCount;
    private final ItemType changeHistoryType;
    private final EClass changeHistoryEntry;
    private final EReference changeHistoryEntry_ChangeSet;
    private final EReference changeHistoryEntry_CreatedBy;
    private final EAttribute changeHistoryEntry_CreationDate;
    private final EClass componentEntryHandle;
    private final EClass componentEntry;
    private final EReference componentEntry_Workspace;
    private final EReference componentEntry_Component;
    private final EReference componentEntry_Changehistory;
    private final EReference componentEntry_Basis;
    private final EAttribute componentEntry_HistoryGraphNode;
    private final EReference componentEntry_Conflicts;
    private final EReference componentEntry_CurrentChangeSet;
    private final EAttribute componentEntry_AcceptQueueSize;
    private final EAttribute componentEntry_AcceptQueueState;
    private final EAttribute componentEntry_ChangeHistoryState;
    private final EAttribute componentEntry_ConfigurationState;
    private final EAttribute componentEntry_CurrentPatchState;
    private final EAttribute componentEntry_LockState;
    private final EReference componentEntry_DeliveredBy;
    private final EAttribute componentEntry_DeliveryDate;
    private final EAttribute componentEntry_HistoricEntryIndex;
    private final EAttribute componentEntry_Index;
    private final EAttribute componentEntry_LastOperation;
    private final ItemType componentEntryType;
    private final EClass componentFlow;
    private final EReference componentFlow_Component;
    private final EReference componentFlow_CurrentFlows;
    private final EClass currentFlows;
    private final EAttribute currentFlows_CurrentAcceptFlow;
    private final EAttribute currentFlows_CurrentDeliverFlow;
    private final EAttribute currentFlows_DefaultAcceptFlow;
    private final EAttribute currentFlows_DefaultDeliverFlow;
    private final EClass flowEntry;
    private final EReference flowEntry_TargetWorkspace;
    private final EAttribute flowEntry_Flags;
    private final EReference flowEntry_RemoteDescriptor;
    private final EClass remoteDescriptor;
    private final EAttribute remoteDescriptor_RepoRoot;
    private final EAttribute remoteDescriptor_RepoURI;
    private final EClass crossComponentLink;
    private final EReference crossComponentLink_Era;
    private final EAttribute crossComponentLink_HistoryGraphNode;
    private final EReference crossComponentLink_ItemsMoved;
    private final EClass historicBasisHandle;
    private final EClass historicBasis;
    private final EReference historicBasis_Workspace;
    private final EReference historicBasis_Component;
    private final EReference historicBasis_Basis;
    private final EReference historicBasis_DeliveredBy;
    private final EAttribute historicBasis_DeliveryDate;
    private final EAttribute historicBasis_Index;
    private final EAttribute historicBasis_Replace;
    private final EAttribute historicBasis_LatestRemoved;
    private final ItemType historicBasisType;
    private final EClass folderLastModifiedInWorkspaceEntryHandle;
    private final EClass folderLastModifiedInWorkspaceEntry;
    private final EReference folderLastModifiedInWorkspaceEntry_Workspace;
    private final EReference folderLastModifiedInWorkspaceEntry_Component;
    private final EReference folderLastModifiedInWorkspaceEntry_Folder;
    private final EAttribute folderLastModifiedInWorkspaceEntry_HistoricBasisId;
    private final EAttribute folderLastModifiedInWorkspaceEntry_HistoricBasisIndex;
    private final EAttribute folderLastModifiedInWorkspaceEntry_LastComparedHistoricBasisIndex;
    private final ItemType folderLastModifiedInWorkspaceEntryType;
    private final EClass baselineHandle;
    private final EClass baseline;
    private final EAttribute baseline_Name;
    private final EAttribute baseline_NormalizedName;
    private final EAttribute baseline_Comment;
    private final EReference baseline_Component;
    private final EReference baseline_Owner;
    private final EReference baseline_Creator;
    private final EAttribute baseline_CreationDate;
    private final EAttribute baseline_Id;
    private final EReference baseline_History;
    private final EAttribute baseline_HistoryGraphNode;
    private final EAttribute baseline_Properties;
    private final ItemType baselineType;
    private final EClass baselineSetHandle;
    private final EClass baselineSet;
    private final EAttribute baselineSet_Name;
    private final EAttribute baselineSet_NormalizedName;
    private final EAttribute baselineSet_Comment;
    private final EReference baselineSet_Owner;
    private final EReference baselineSet_Creator;
    private final EAttribute baselineSet_CreationDate;
    private final EReference baselineSet_Baselines;
    private final EAttribute baselineSet_Properties;
    private final ItemType baselineSetType;
    private final EClass hierarchyBaselineHandle;
    private final EClass hierarchyBaseline;
    private final EReference hierarchyBaseline_Parent;
    private final EReference hierarchyBaseline_Children;
    private final ItemType hierarchyBaselineType;
    private final EClass suspendedHandle;
    private final EClass suspended;
    private final EReference suspended_ChangeSet;
    private final EReference suspended_Contributor;
    private final ItemType suspendedType;
    private final EClass contributorSCMRecordHandle;
    private final EClass contributorSCMRecord;
    private final EReference contributorSCMRecord_Contributor;
    private final EAttribute contributorSCMRecord_LockTime;
    private final EAttribute contributorSCMRecord_PendingTime;
    private final EAttribute contributorSCMRecord_SuspendTime;
    private final ItemType contributorSCMRecordType;
    private final EClass customAttributeHandle;
    private final EClass customAttribute;
    private final EReference customAttribute_VersionableHandle;
    private final EAttribute customAttribute_VersionableStateId;
    private final EAttribute customAttribute_MediumStringExtensions;
    private final EAttribute customAttribute_IntExtensions;
    private final EAttribute customAttribute_BooleanExtensions;
    private final EAttribute customAttribute_TimestampExtensions;
    private final ItemType customAttributeType;
    private final EClass versionableHandle;
    private final EClass versionable;
    private final EAttribute versionable_Name;
    private final EAttribute versionable_ParentId;
    private final EAttribute versionable_UserProperties;
    private final ItemType versionableType;
    private final EClass folderHandle;
    private final EClass folder;
    private final ItemType folderType;
    private final EClass repositoryProgressMonitorHandle;
    private final EClass repositoryProgressMonitor;
    private final EAttribute repositoryProgressMonitor_Cancelled;
    private final EAttribute repositoryProgressMonitor_Message;
    private final EAttribute repositoryProgressMonitor_Created;
    private final EAttribute repositoryProgressMonitor_WrappedMonitor;
    private final ItemType repositoryProgressMonitorType;
    private final EClass versionedContent;
    private final EAttribute versionedContent_Hash;
    private final EAttribute versionedContent_Size;
    private final EAttribute versionedContent_PredecessorHintHash;
    private final EReference versionedContent_OriginalContainingState;

    private ScmPackage() {
        super("scm", eNS_URI); //$NON-NLS-1$
        EcorePackage ecore = EcorePackage.eINSTANCE;
        RepositoryPackage repo = RepositoryPackage.eINSTANCE;

        workspaceHandle = newClass("WorkspaceHandle", WorkspaceHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        workspace = newClass("Workspace", WorkspaceImpl::new, repo.getSimpleItem(), workspaceHandle); //$NON-NLS-1$
        componentHandle = newClass("ComponentHandle", ComponentHandleImpl::new, repo.getAuditableHandle()); //$NON-NLS-1$
        component = newClass("Component", ComponentImpl::new, repo.getAuditable(), componentHandle); //$NON-NLS-1$
        componentOwnerHandle = newClass("ComponentOwnerHandle", ComponentOwnerHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        componentOwner = newClass("ComponentOwner", ComponentOwnerImpl::new, repo.getSimpleItem(), componentOwnerHandle); //$NON-NLS-1$
        changeSetHandle = newClass("ChangeSetHandle", ChangeSetHandleImpl::new, repo.getAuditableHandle()); //$NON-NLS-1$
        changeSet = newClass("ChangeSet", ChangeSetImpl::new, repo.getAuditable(), changeSetHandle); //$NON-NLS-1$
        change = newClass("Change", ChangeImpl::new, repo.getHelper()); //$NON-NLS-1$
        mergeState = newClass("MergeState", MergeStateImpl::new, repo.getHelper()); //$NON-NLS-1$
        mergeDetail = newClass("MergeDetail", MergeDetailImpl::new, repo.getHelper()); //$NON-NLS-1$
        conflict = newClass("Conflict", ConflictImpl::new, repo.getHelper()); //$NON-NLS-1$
        stateSelection = newClass("StateSelection", StateSelectionImpl::new, repo.getHelper()); //$NON-NLS-1$
        configurationHandle = newClass("ConfigurationHandle", ConfigurationHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        configuration = newClass("Configuration", ConfigurationImpl::new, repo.getSimpleItem(), configurationHandle); //$NON-NLS-1$
        changeHistoryHandle = newClass("ChangeHistoryHandle", ChangeHistoryHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        changeHistory = newClass("ChangeHistory", ChangeHistoryImpl::new, repo.getSimpleItem(), changeHistoryHandle); //$NON-NLS-1$
        changeHistoryEntry = newClass("ChangeHistoryEntry", ChangeHistoryEntryImpl::new, repo.getHelper()); //$NON-NLS-1$
        componentEntryHandle = newClass("ComponentEntryHandle", ComponentEntryHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        componentEntry = newClass("ComponentEntry", ComponentEntryImpl::new, repo.getSimpleItem(), componentEntryHandle); //$NON-NLS-1$
        componentFlow = newClass("ComponentFlow", ComponentFlowImpl::new, repo.getHelper()); //$NON-NLS-1$
        currentFlows = newClass("CurrentFlows", CurrentFlowsImpl::new, repo.getHelper()); //$NON-NLS-1$
        flowEntry = newClass("FlowEntry", FlowEntryImpl::new, repo.getHelper()); //$NON-NLS-1$
        remoteDescriptor = newClass("RemoteDescriptor", RemoteDescriptorImpl::new, repo.getHelper()); //$NON-NLS-1$
        crossComponentLink = newClass("CrossComponentLink", CrossComponentLinkImpl::new, repo.getHelper()); //$NON-NLS-1$
        historicBasisHandle = newClass("HistoricBasisHandle", HistoricBasisHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        historicBasis = newClass("HistoricBasis", HistoricBasisImpl::new, repo.getSimpleItem(), historicBasisHandle); //$NON-NLS-1$
        folderLastModifiedInWorkspaceEntryHandle = newClass("FolderLastModifiedInWorkspaceEntryHandle", FolderLastModifiedInWorkspaceEntryHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        folderLastModifiedInWorkspaceEntry = newClass("FolderLastModifiedInWorkspaceEntry", FolderLastModifiedInWorkspaceEntryImpl::new, repo.getSimpleItem(), folderLastModifiedInWorkspaceEntryHandle); //$NON-NLS-1$
        baselineHandle = newClass("BaselineHandle", BaselineHandleImpl::new, repo.getAuditableHandle()); //$NON-NLS-1$
        baseline = newClass("Baseline", BaselineImpl::new, repo.getAuditable(), baselineHandle); //$NON-NLS-1$
        baselineSetHandle = newClass("BaselineSetHandle", BaselineSetHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        baselineSet = newClass("BaselineSet", BaselineSetImpl::new, repo.getSimpleItem(), baselineSetHandle); //$NON-NLS-1$
        hierarchyBaselineHandle = newClass("HierarchyBaselineHandle", HierarchyBaselineHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        hierarchyBaseline = newClass("HierarchyBaseline", HierarchyBaselineImpl::new, repo.getSimpleItem(), hierarchyBaselineHandle); //$NON-NLS-1$
        suspendedHandle = newClass("SuspendedHandle", SuspendedHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        suspended = newClass("Suspended", SuspendedImpl::new, repo.getSimpleItem(), suspendedHandle); //$NON-NLS-1$
        contributorSCMRecordHandle = newClass("ContributorSCMRecordHandle", ContributorSCMRecordHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        contributorSCMRecord = newClass("ContributorSCMRecord", ContributorSCMRecordImpl::new, repo.getSimpleItem(), contributorSCMRecordHandle); //$NON-NLS-1$
        customAttributeHandle = newClass("CustomAttributeHandle", CustomAttributeHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        customAttribute = newClass("CustomAttribute", CustomAttributeImpl::new, repo.getSimpleItem(), customAttributeHandle); //$NON-NLS-1$
        versionableHandle = newClass("VersionableHandle", VersionableHandleImpl::new, repo.getUnmanagedItemHandle()); //$NON-NLS-1$
        versionable = newClass("Versionable", null, repo.getUnmanagedItem(), versionableHandle); //$NON-NLS-1$
        folderHandle = newClass("FolderHandle", FolderHandleImpl::new, versionableHandle); //$NON-NLS-1$
        folder = newClass("Folder", FolderImpl::new, versionable, folderHandle); //$NON-NLS-1$
        repositoryProgressMonitorHandle = newClass("RepositoryProgressMonitorHandle", RepositoryProgressMonitorHandleImpl::new, repo.getSimpleItemHandle()); //$NON-NLS-1$
        repositoryProgressMonitor = newClass("RepositoryProgressMonitor", RepositoryProgressMonitorImpl::new, repo.getSimpleItem(), repositoryProgressMonitorHandle); //$NON-NLS-1$
        versionedContent = newClass("VersionedContent", VersionedContentImpl::new, repo.getHelper()); //$NON-NLS-1$

        workspace_Name = newAttribute(workspace, "name", ecore.getEString()); //$NON-NLS-1$
        workspace_NormalizedName = newAttribute(workspace, "normalizedName", ecore.getEString()); //$NON-NLS-1$
        workspace_Description = newAttribute(workspace, "description", ecore.getEString()); //$NON-NLS-1$
        workspace_Stream = newAttribute(workspace, "stream", ecore.getEBoolean()); //$NON-NLS-1$
        workspace_Owner = newReference(workspace, "owner", repo.getAuditableHandle(), false, false); //$NON-NLS-1$
        workspace_Time = newAttribute(workspace, "time", ecore.getELong()); //$NON-NLS-1$
        workspace_Flows = newReference(workspace, "flows", flowEntry, true, true); //$NON-NLS-1$
        workspace_CurrentFlows = newReference(workspace, "currentFlows", currentFlows, true, false); //$NON-NLS-1$
        workspace_CurrentComponentFlows = newReference(workspace, "currentComponentFlows", componentFlow, true, true); //$NON-NLS-1$
        workspace_CustomContext = newAttribute(workspace, "customContext", repo.getUUID()); //$NON-NLS-1$
        workspace_ReadPermissionMode = newAttribute(workspace, "readPermissionMode", ecore.getEInt()); //$NON-NLS-1$
        workspace_Properties = newAttribute(workspace, "properties", ecore.getEJavaObject()); //$NON-NLS-1$
        workspaceType = newItemType(workspace, workspaceHandle);
        component_Name = newAttribute(component, "name", ecore.getEString()); //$NON-NLS-1$
        component_NormalizedName = newAttribute(component, "normalizedName", ecore.getEString()); //$NON-NLS-1$
        component_RootFolder = newReference(component, "rootFolder", folderHandle, false, false); //$NON-NLS-1$
        component_InitialBaseline = newReference(component, "initialBaseline", baselineHandle, false, false); //$NON-NLS-1$
        component_Properties = newAttribute(component, "properties", ecore.getEJavaObject()); //$NON-NLS-1$
        componentType = newItemType(component, componentHandle);
        componentOwner_Component = newReference(componentOwner, "component", componentHandle, false, false); //$NON-NLS-1$
        componentOwner_Owner = newReference(componentOwner, "owner", repo.getAuditableHandle(), false, false); //$NON-NLS-1$
        componentOwner_CustomContext = newAttribute(componentOwner, "customContext", repo.getUUID()); //$NON-NLS-1$
        componentOwner_ReadPermissionMode = newAttribute(componentOwner, "readPermissionMode", ecore.getEInt()); //$NON-NLS-1$
        componentOwner_Properties = newAttribute(componentOwner, "properties", ecore.getEJavaObject()); //$NON-NLS-1$
        componentOwnerType = newItemType(componentOwner, componentOwnerHandle);
        changeSet_Comment = newAttribute(changeSet, "comment", ecore.getEString()); //$NON-NLS-1$
        changeSet_Active = newAttribute(changeSet, "active", ecore.getEBoolean()); //$NON-NLS-1$
        changeSet_Component = newReference(changeSet, "component", componentHandle, false, false); //$NON-NLS-1$
        changeSet_Author = newReference(changeSet, "author", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        changeSet_Owner = newReference(changeSet, "owner", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        changeSet_LastUpdatedDate = newAttribute(changeSet, "lastUpdatedDate", repo.getTimestamp()); //$NON-NLS-1$
        changeSet_Changes = newReference(changeSet, "changes", change, true, true); //$NON-NLS-1$
        changeSet_OriginalChangeSet = newReference(changeSet, "originalChangeSet", changeSetHandle, false, false); //$NON-NLS-1$
        changeSet_SourceChangeSet = newReference(changeSet, "sourceChangeSet", changeSetHandle, false, false); //$NON-NLS-1$
        changeSet_SourceId = newAttribute(changeSet, "sourceId", repo.getUUID()); //$NON-NLS-1$
        changeSet_SourceType = newAttribute(changeSet, "sourceType", ecore.getEInt()); //$NON-NLS-1$
        changeSet_OriginalSourceId = newAttribute(changeSet, "originalSourceId", repo.getUUID()); //$NON-NLS-1$
        changeSet_OriginalSourceType = newAttribute(changeSet, "originalSourceType", ecore.getEInt()); //$NON-NLS-1$
        changeSet_XComponentLink = newReference(changeSet, "xComponentLink", crossComponentLink, true, false); //$NON-NLS-1$
        changeSet_Properties = newAttribute(changeSet, "properties", ecore.getEJavaObject()); //$NON-NLS-1$
        changeSetType = newItemType(changeSet, changeSetHandle);
        change_Item = newReference(change, "item", versionableHandle, false, false); //$NON-NLS-1$
        change_Kind = newAttribute(change, "kind", ecore.getEInt()); //$NON-NLS-1$
        change_Before = newAttribute(change, "before", repo.getUUID()); //$NON-NLS-1$
        change_After = newAttribute(change, "after", repo.getUUID()); //$NON-NLS-1$
        change_Merges = newReference(change, "merges", mergeState, true, true); //$NON-NLS-1$
        mergeState_State = newAttribute(mergeState, "state", repo.getUUID()); //$NON-NLS-1$
        mergeState_Kind = newAttribute(mergeState, "kind", ecore.getEInt()); //$NON-NLS-1$
        mergeDetail_Detail = newAttribute(mergeDetail, "detail", ecore.getEString()); //$NON-NLS-1$
        conflict_Versionable = newReference(conflict, "versionable", versionableHandle, false, false); //$NON-NLS-1$
        conflict_CommonAncestorStateId = newAttribute(conflict, "commonAncestorStateId", repo.getUUID()); //$NON-NLS-1$
        conflict_MergeStateId = newAttribute(conflict, "mergeStateId", repo.getUUID()); //$NON-NLS-1$
        conflict_OldCurrent = newAttribute(conflict, "oldCurrent", repo.getUUID()); //$NON-NLS-1$
        conflict_OriginalSelectedContributorStateId = newAttribute(conflict, "originalSelectedContributorStateId", repo.getUUID()); //$NON-NLS-1$
        conflict_ProposedContributorStateId = newAttribute(conflict, "proposedContributorStateId", repo.getUUID()); //$NON-NLS-1$
        conflict_SelectedContributorStateId = newAttribute(conflict, "selectedContributorStateId", repo.getUUID()); //$NON-NLS-1$
        conflict_Incidental = newAttribute(conflict, "incidental", ecore.getEBoolean()); //$NON-NLS-1$
        conflict_ItemSpecificMergeDetails = newReference(conflict, "itemSpecificMergeDetails", mergeDetail, true, true); //$NON-NLS-1$
        stateSelection_Item = newReference(stateSelection, "item", versionableHandle, false, false); //$NON-NLS-1$
        stateSelection_State = newAttribute(stateSelection, "state", repo.getUUID()); //$NON-NLS-1$
        stateSelection_Parent = newAttribute(stateSelection, "parent", repo.getUUID()); //$NON-NLS-1$
        stateSelection_Name = newAttribute(stateSelection, "name", ecore.getEString()); //$NON-NLS-1$
        stateSelection_LockedBy = newAttribute(stateSelection, "lockedBy", repo.getUUID()); //$NON-NLS-1$
        stateSelection_Override = newAttribute(stateSelection, "override", ecore.getEBoolean()); //$NON-NLS-1$
        configuration_Selections = newReference(configuration, "selections", stateSelection, true, true); //$NON-NLS-1$
        configuration_NumSelections = newAttribute(configuration, "numSelections", ecore.getELong()); //$NON-NLS-1$
        configuration_NumSelectionsInBase = newAttribute(configuration, "numSelectionsInBase", ecore.getELong()); //$NON-NLS-1$
        configuration_BaseConfiguration = newReference(configuration, "baseConfiguration", configurationHandle, false, false); //$NON-NLS-1$
        configuration_OverridesConfiguration = newReference(configuration, "overridesConfiguration", configurationHandle, false, false); //$NON-NLS-1$
        configuration_ChangeHistory = newReference(configuration, "changeHistory", changeHistoryHandle, false, false); //$NON-NLS-1$
        configuration_HistoryGraphNode = newAttribute(configuration, "historyGraphNode", ecore.getEString()); //$NON-NLS-1$
        configurationType = newItemType(configuration, configurationHandle);
        changeHistory_Component = newReference(changeHistory, "component", componentHandle, false, false); //$NON-NLS-1$
        changeHistory_Previous = newReference(changeHistory, "previous", changeHistoryHandle, false, false); //$NON-NLS-1$
        changeHistory_RecentEntries = newReference(changeHistory, "recentEntries", changeHistoryEntry, true, true); //$NON-NLS-1$
        changeHistory_CachedAllPrevious = nonUnique(newReference(changeHistory, "cachedAllPrevious", changeHistoryHandle, false, true)); //$NON-NLS-1$
        changeHistory_CachedConfiguration = newReference(changeHistory, "cachedConfiguration", configurationHandle, false, false); //$NON-NLS-1$
        changeHistory_ActiveCount = newAttribute(changeHistory, "activeCount", ecore.getEInt()); //$NON-NLS-1$
        changeHistoryType = newItemType(changeHistory, changeHistoryHandle);
        changeHistoryEntry_ChangeSet = newReference(changeHistoryEntry, "changeSet", changeSetHandle, false, false); //$NON-NLS-1$
        changeHistoryEntry_CreatedBy = newReference(changeHistoryEntry, "createdBy", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        changeHistoryEntry_CreationDate = newAttribute(changeHistoryEntry, "creationDate", repo.getTimestamp()); //$NON-NLS-1$
        componentEntry_Workspace = newReference(componentEntry, "workspace", workspaceHandle, false, false); //$NON-NLS-1$
        componentEntry_Component = newReference(componentEntry, "component", componentHandle, false, false); //$NON-NLS-1$
        componentEntry_Changehistory = newReference(componentEntry, "changehistory", changeHistoryHandle, false, false); //$NON-NLS-1$
        componentEntry_Basis = newReference(componentEntry, "basis", baselineHandle, false, false); //$NON-NLS-1$
        componentEntry_HistoryGraphNode = newAttribute(componentEntry, "historyGraphNode", ecore.getEString()); //$NON-NLS-1$
        componentEntry_Conflicts = newReference(componentEntry, "conflicts", conflict, true, true); //$NON-NLS-1$
        componentEntry_CurrentChangeSet = newReference(componentEntry, "currentChangeSet", changeSetHandle, false, false); //$NON-NLS-1$
        componentEntry_AcceptQueueSize = newAttribute(componentEntry, "acceptQueueSize", ecore.getELong()); //$NON-NLS-1$
        componentEntry_AcceptQueueState = newAttribute(componentEntry, "acceptQueueState", ecore.getELong()); //$NON-NLS-1$
        componentEntry_ChangeHistoryState = newAttribute(componentEntry, "changeHistoryState", ecore.getELong()); //$NON-NLS-1$
        componentEntry_ConfigurationState = newAttribute(componentEntry, "configurationState", ecore.getELong()); //$NON-NLS-1$
        componentEntry_CurrentPatchState = newAttribute(componentEntry, "currentPatchState", ecore.getELong()); //$NON-NLS-1$
        componentEntry_LockState = newAttribute(componentEntry, "lockState", ecore.getELong()); //$NON-NLS-1$
        componentEntry_DeliveredBy = newReference(componentEntry, "deliveredBy", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        componentEntry_DeliveryDate = newAttribute(componentEntry, "deliveryDate", repo.getTimestamp()); //$NON-NLS-1$
        componentEntry_HistoricEntryIndex = newAttribute(componentEntry, "historicEntryIndex", ecore.getELong()); //$NON-NLS-1$
        componentEntry_Index = newAttribute(componentEntry, "index", ecore.getELong()); //$NON-NLS-1$
        componentEntry_LastOperation = newAttribute(componentEntry, "lastOperation", ecore.getEInt()); //$NON-NLS-1$
        componentEntryType = newItemType(componentEntry, componentEntryHandle);
        componentFlow_Component = newReference(componentFlow, "component", componentHandle, false, false); //$NON-NLS-1$
        componentFlow_CurrentFlows = newReference(componentFlow, "currentFlows", currentFlows, true, false); //$NON-NLS-1$
        currentFlows_CurrentAcceptFlow = newAttribute(currentFlows, "currentAcceptFlow", repo.getUUID()); //$NON-NLS-1$
        currentFlows_CurrentDeliverFlow = newAttribute(currentFlows, "currentDeliverFlow", repo.getUUID()); //$NON-NLS-1$
        currentFlows_DefaultAcceptFlow = newAttribute(currentFlows, "defaultAcceptFlow", repo.getUUID()); //$NON-NLS-1$
        currentFlows_DefaultDeliverFlow = newAttribute(currentFlows, "defaultDeliverFlow", repo.getUUID()); //$NON-NLS-1$
        flowEntry_TargetWorkspace = newReference(flowEntry, "targetWorkspace", workspaceHandle, false, false); //$NON-NLS-1$
        flowEntry_Flags = newAttribute(flowEntry, "flags", ecore.getEInt()); //$NON-NLS-1$
        flowEntry_RemoteDescriptor = newReference(flowEntry, "remoteDescriptor", remoteDescriptor, true, false); //$NON-NLS-1$
        remoteDescriptor_RepoRoot = newAttribute(remoteDescriptor, "repoRoot", repo.getUUID()); //$NON-NLS-1$
        remoteDescriptor_RepoURI = newAttribute(remoteDescriptor, "repoURI", ecore.getEString()); //$NON-NLS-1$
        crossComponentLink_Era = newReference(crossComponentLink, "era", changeHistoryHandle, false, false); //$NON-NLS-1$
        crossComponentLink_HistoryGraphNode = newAttribute(crossComponentLink, "historyGraphNode", ecore.getEString()); //$NON-NLS-1$
        crossComponentLink_ItemsMoved = nonUnique(newReference(crossComponentLink, "itemsMoved", versionableHandle, false, true)); //$NON-NLS-1$
        historicBasis_Workspace = newReference(historicBasis, "workspace", workspaceHandle, false, false); //$NON-NLS-1$
        historicBasis_Component = newReference(historicBasis, "component", componentHandle, false, false); //$NON-NLS-1$
        historicBasis_Basis = newReference(historicBasis, "basis", baselineHandle, false, false); //$NON-NLS-1$
        historicBasis_DeliveredBy = newReference(historicBasis, "deliveredBy", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        historicBasis_DeliveryDate = newAttribute(historicBasis, "deliveryDate", repo.getTimestamp()); //$NON-NLS-1$
        historicBasis_Index = newAttribute(historicBasis, "index", ecore.getELong()); //$NON-NLS-1$
        historicBasis_Replace = newAttribute(historicBasis, "replace", ecore.getEBoolean()); //$NON-NLS-1$
        historicBasis_LatestRemoved = newAttribute(historicBasis, "latestRemoved", ecore.getEBoolean()); //$NON-NLS-1$
        historicBasisType = newItemType(historicBasis, historicBasisHandle);
        folderLastModifiedInWorkspaceEntry_Workspace = newReference(folderLastModifiedInWorkspaceEntry, "workspace", workspaceHandle, false, false); //$NON-NLS-1$
        folderLastModifiedInWorkspaceEntry_Component = newReference(folderLastModifiedInWorkspaceEntry, "component", componentHandle, false, false); //$NON-NLS-1$
        folderLastModifiedInWorkspaceEntry_Folder = newReference(folderLastModifiedInWorkspaceEntry, "folder", folderHandle, false, false); //$NON-NLS-1$
        folderLastModifiedInWorkspaceEntry_HistoricBasisId = newAttribute(folderLastModifiedInWorkspaceEntry, "historicBasisId", repo.getUUID()); //$NON-NLS-1$
        folderLastModifiedInWorkspaceEntry_HistoricBasisIndex = newAttribute(folderLastModifiedInWorkspaceEntry, "historicBasisIndex", ecore.getELong()); //$NON-NLS-1$
        folderLastModifiedInWorkspaceEntry_LastComparedHistoricBasisIndex = newAttribute(folderLastModifiedInWorkspaceEntry, "lastComparedHistoricBasisIndex", ecore.getELong()); //$NON-NLS-1$
        folderLastModifiedInWorkspaceEntryType = newItemType(folderLastModifiedInWorkspaceEntry, folderLastModifiedInWorkspaceEntryHandle);
        baseline_Name = newAttribute(baseline, "name", ecore.getEString()); //$NON-NLS-1$
        baseline_NormalizedName = newAttribute(baseline, "normalizedName", ecore.getEString()); //$NON-NLS-1$
        baseline_Comment = newAttribute(baseline, "comment", ecore.getEString()); //$NON-NLS-1$
        baseline_Component = newReference(baseline, "component", componentHandle, false, false); //$NON-NLS-1$
        baseline_Owner = newReference(baseline, "owner", repo.getAuditableHandle(), false, false); //$NON-NLS-1$
        baseline_Creator = newReference(baseline, "creator", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        baseline_CreationDate = newAttribute(baseline, "creationDate", repo.getTimestamp()); //$NON-NLS-1$
        baseline_Id = newAttribute(baseline, "id", ecore.getEInt()); //$NON-NLS-1$
        baseline_History = newReference(baseline, "history", changeHistoryHandle, false, false); //$NON-NLS-1$
        baseline_HistoryGraphNode = newAttribute(baseline, "historyGraphNode", ecore.getEString()); //$NON-NLS-1$
        baseline_Properties = newAttribute(baseline, "properties", ecore.getEJavaObject()); //$NON-NLS-1$
        baselineType = newItemType(baseline, baselineHandle);
        baselineSet_Name = newAttribute(baselineSet, "name", ecore.getEString()); //$NON-NLS-1$
        baselineSet_NormalizedName = newAttribute(baselineSet, "normalizedName", ecore.getEString()); //$NON-NLS-1$
        baselineSet_Comment = newAttribute(baselineSet, "comment", ecore.getEString()); //$NON-NLS-1$
        baselineSet_Owner = newReference(baselineSet, "owner", workspaceHandle, false, false); //$NON-NLS-1$
        baselineSet_Creator = newReference(baselineSet, "creator", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        baselineSet_CreationDate = newAttribute(baselineSet, "creationDate", repo.getTimestamp()); //$NON-NLS-1$
        baselineSet_Baselines = nonUnique(newReference(baselineSet, "baselines", baselineHandle, false, true)); //$NON-NLS-1$
        baselineSet_Properties = newAttribute(baselineSet, "properties", ecore.getEJavaObject()); //$NON-NLS-1$
        baselineSetType = newItemType(baselineSet, baselineSetHandle);
        hierarchyBaseline_Parent = newReference(hierarchyBaseline, "parent", baselineHandle, false, false); //$NON-NLS-1$
        hierarchyBaseline_Children = nonUnique(newReference(hierarchyBaseline, "children", baselineHandle, false, true)); //$NON-NLS-1$
        hierarchyBaselineType = newItemType(hierarchyBaseline, hierarchyBaselineHandle);
        suspended_ChangeSet = newReference(suspended, "changeSet", changeSetHandle, false, false); //$NON-NLS-1$
        suspended_Contributor = newReference(suspended, "contributor", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        suspendedType = newItemType(suspended, suspendedHandle);
        contributorSCMRecord_Contributor = newReference(contributorSCMRecord, "contributor", repo.getContributorHandle(), false, false); //$NON-NLS-1$
        contributorSCMRecord_LockTime = newAttribute(contributorSCMRecord, "lockTime", ecore.getELong()); //$NON-NLS-1$
        contributorSCMRecord_PendingTime = newAttribute(contributorSCMRecord, "pendingTime", ecore.getELong()); //$NON-NLS-1$
        contributorSCMRecord_SuspendTime = newAttribute(contributorSCMRecord, "suspendTime", ecore.getELong()); //$NON-NLS-1$
        contributorSCMRecordType = newItemType(contributorSCMRecord, contributorSCMRecordHandle);
        customAttribute_VersionableHandle = newReference(customAttribute, "versionableHandle", versionableHandle, false, false); //$NON-NLS-1$
        customAttribute_VersionableStateId = newAttribute(customAttribute, "versionableStateId", repo.getUUID()); //$NON-NLS-1$
        customAttribute_MediumStringExtensions = newAttribute(customAttribute, "mediumStringExtensions", ecore.getEJavaObject()); //$NON-NLS-1$
        customAttribute_IntExtensions = newAttribute(customAttribute, "intExtensions", ecore.getEJavaObject()); //$NON-NLS-1$
        customAttribute_BooleanExtensions = newAttribute(customAttribute, "booleanExtensions", ecore.getEJavaObject()); //$NON-NLS-1$
        customAttribute_TimestampExtensions = newAttribute(customAttribute, "timestampExtensions", ecore.getEJavaObject()); //$NON-NLS-1$
        customAttributeType = newItemType(customAttribute, customAttributeHandle);
        versionable_Name = newAttribute(versionable, "name", ecore.getEString()); //$NON-NLS-1$
        versionable_ParentId = newAttribute(versionable, "parentId", repo.getUUID()); //$NON-NLS-1$
        versionable_UserProperties = newAttribute(versionable, "userProperties", ecore.getEJavaObject()); //$NON-NLS-1$
        versionableType = newItemType(versionable, versionableHandle);
        folderType = newItemType(folder, folderHandle);
        repositoryProgressMonitor_Cancelled = newAttribute(repositoryProgressMonitor, "cancelled", ecore.getEBoolean()); //$NON-NLS-1$
        repositoryProgressMonitor_Message = newAttribute(repositoryProgressMonitor, "message", ecore.getEString()); //$NON-NLS-1$
        repositoryProgressMonitor_Created = newAttribute(repositoryProgressMonitor, "created", repo.getTimestamp()); //$NON-NLS-1$
        repositoryProgressMonitor_WrappedMonitor = transientFeature(newAttribute(repositoryProgressMonitor, "wrappedMonitor", ecore.getEJavaObject())); //$NON-NLS-1$
        repositoryProgressMonitorType = newItemType(repositoryProgressMonitor, repositoryProgressMonitorHandle);
        versionedContent_Hash = newAttribute(versionedContent, "hash", ecore.getEJavaObject()); //$NON-NLS-1$
        versionedContent_Size = newAttribute(versionedContent, "size", ecore.getELong()); //$NON-NLS-1$
        versionedContent_PredecessorHintHash = newAttribute(versionedContent, "predecessorHintHash", ecore.getEJavaObject()); //$NON-NLS-1$
        versionedContent_OriginalContainingState = newReference(versionedContent, "originalContainingState", versionableHandle, false, false); //$NON-NLS-1$
    }

    /** Lists keep repeated values (a history may name the same era twice). */
    private static <F extends EStructuralFeature> F nonUnique(F feature) {
        feature.setUnique(false);
        return feature;
    }

    public EClass getWorkspaceHandle() {
        return workspaceHandle;
    }

    public EClass getWorkspace() {
        return workspace;
    }

    public EAttribute getWorkspace_Name() {
        return workspace_Name;
    }

    public EAttribute getWorkspace_NormalizedName() {
        return workspace_NormalizedName;
    }

    public EAttribute getWorkspace_Description() {
        return workspace_Description;
    }

    public EAttribute getWorkspace_Stream() {
        return workspace_Stream;
    }

    public EReference getWorkspace_Owner() {
        return workspace_Owner;
    }

    public EAttribute getWorkspace_Time() {
        return workspace_Time;
    }

    public EReference getWorkspace_Flows() {
        return workspace_Flows;
    }

    public EReference getWorkspace_CurrentFlows() {
        return workspace_CurrentFlows;
    }

    public EReference getWorkspace_CurrentComponentFlows() {
        return workspace_CurrentComponentFlows;
    }

    public EAttribute getWorkspace_CustomContext() {
        return workspace_CustomContext;
    }

    public EAttribute getWorkspace_ReadPermissionMode() {
        return workspace_ReadPermissionMode;
    }

    public EAttribute getWorkspace_Properties() {
        return workspace_Properties;
    }

    /** The item type of {@code Workspace} items. */
    public ItemType getWorkspaceType() {
        return workspaceType;
    }

    public EClass getComponentHandle() {
        return componentHandle;
    }

    public EClass getComponent() {
        return component;
    }

    public EAttribute getComponent_Name() {
        return component_Name;
    }

    public EAttribute getComponent_NormalizedName() {
        return component_NormalizedName;
    }

    public EReference getComponent_RootFolder() {
        return component_RootFolder;
    }

    public EReference getComponent_InitialBaseline() {
        return component_InitialBaseline;
    }

    public EAttribute getComponent_Properties() {
        return component_Properties;
    }

    /** The item type of {@code Component} items. */
    public ItemType getComponentType() {
        return componentType;
    }

    public EClass getComponentOwnerHandle() {
        return componentOwnerHandle;
    }

    public EClass getComponentOwner() {
        return componentOwner;
    }

    public EReference getComponentOwner_Component() {
        return componentOwner_Component;
    }

    public EReference getComponentOwner_Owner() {
        return componentOwner_Owner;
    }

    public EAttribute getComponentOwner_CustomContext() {
        return componentOwner_CustomContext;
    }

    public EAttribute getComponentOwner_ReadPermissionMode() {
        return componentOwner_ReadPermissionMode;
    }

    public EAttribute getComponentOwner_Properties() {
        return componentOwner_Properties;
    }

    public EClass getChangeSetHandle() {
        return changeSetHandle;
    }

    public EClass getChangeSet() {
        return changeSet;
    }

    public EAttribute getChangeSet_Comment() {
        return changeSet_Comment;
    }

    public EAttribute getChangeSet_Active() {
        return changeSet_Active;
    }

    public EReference getChangeSet_Component() {
        return changeSet_Component;
    }

    public EReference getChangeSet_Author() {
        return changeSet_Author;
    }

    public EReference getChangeSet_Owner() {
        return changeSet_Owner;
    }

    public EAttribute getChangeSet_LastUpdatedDate() {
        return changeSet_LastUpdatedDate;
    }

    public EReference getChangeSet_Changes() {
        return changeSet_Changes;
    }

    public EReference getChangeSet_OriginalChangeSet() {
        return changeSet_OriginalChangeSet;
    }

    public EReference getChangeSet_SourceChangeSet() {
        return changeSet_SourceChangeSet;
    }

    public EAttribute getChangeSet_SourceId() {
        return changeSet_SourceId;
    }

    public EAttribute getChangeSet_SourceType() {
        return changeSet_SourceType;
    }

    public EAttribute getChangeSet_OriginalSourceId() {
        return changeSet_OriginalSourceId;
    }

    public EAttribute getChangeSet_OriginalSourceType() {
        return changeSet_OriginalSourceType;
    }

    public EReference getChangeSet_XComponentLink() {
        return changeSet_XComponentLink;
    }

    public EAttribute getChangeSet_Properties() {
        return changeSet_Properties;
    }

    /** The item type of {@code ChangeSet} items. */
    public ItemType getChangeSetType() {
        return changeSetType;
    }

    public EClass getChange() {
        return change;
    }

    public EReference getChange_Item() {
        return change_Item;
    }

    public EAttribute getChange_Kind() {
        return change_Kind;
    }

    public EAttribute getChange_Before() {
        return change_Before;
    }

    public EAttribute getChange_After() {
        return change_After;
    }

    public EReference getChange_Merges() {
        return change_Merges;
    }

    public EClass getMergeState() {
        return mergeState;
    }

    public EAttribute getMergeState_State() {
        return mergeState_State;
    }

    public EAttribute getMergeState_Kind() {
        return mergeState_Kind;
    }

    public EClass getMergeDetail() {
        return mergeDetail;
    }

    public EAttribute getMergeDetail_Detail() {
        return mergeDetail_Detail;
    }

    public EClass getConflict() {
        return conflict;
    }

    public EReference getConflict_Versionable() {
        return conflict_Versionable;
    }

    public EAttribute getConflict_CommonAncestorStateId() {
        return conflict_CommonAncestorStateId;
    }

    public EAttribute getConflict_MergeStateId() {
        return conflict_MergeStateId;
    }

    public EAttribute getConflict_OldCurrent() {
        return conflict_OldCurrent;
    }

    public EAttribute getConflict_OriginalSelectedContributorStateId() {
        return conflict_OriginalSelectedContributorStateId;
    }

    public EAttribute getConflict_ProposedContributorStateId() {
        return conflict_ProposedContributorStateId;
    }

    public EAttribute getConflict_SelectedContributorStateId() {
        return conflict_SelectedContributorStateId;
    }

    public EAttribute getConflict_Incidental() {
        return conflict_Incidental;
    }

    public EReference getConflict_ItemSpecificMergeDetails() {
        return conflict_ItemSpecificMergeDetails;
    }

    public EClass getStateSelection() {
        return stateSelection;
    }

    public EReference getStateSelection_Item() {
        return stateSelection_Item;
    }

    public EAttribute getStateSelection_State() {
        return stateSelection_State;
    }

    public EAttribute getStateSelection_Parent() {
        return stateSelection_Parent;
    }

    public EAttribute getStateSelection_Name() {
        return stateSelection_Name;
    }

    public EAttribute getStateSelection_LockedBy() {
        return stateSelection_LockedBy;
    }

    public EAttribute getStateSelection_Override() {
        return stateSelection_Override;
    }

    public EClass getConfigurationHandle() {
        return configurationHandle;
    }

    public EClass getConfiguration() {
        return configuration;
    }

    public EReference getConfiguration_Selections() {
        return configuration_Selections;
    }

    public EAttribute getConfiguration_NumSelections() {
        return configuration_NumSelections;
    }

    public EAttribute getConfiguration_NumSelectionsInBase() {
        return configuration_NumSelectionsInBase;
    }

    public EReference getConfiguration_BaseConfiguration() {
        return configuration_BaseConfiguration;
    }

    public EReference getConfiguration_OverridesConfiguration() {
        return configuration_OverridesConfiguration;
    }

    public EReference getConfiguration_ChangeHistory() {
        return configuration_ChangeHistory;
    }

    public EAttribute getConfiguration_HistoryGraphNode() {
        return configuration_HistoryGraphNode;
    }

    public EClass getChangeHistoryHandle() {
        return changeHistoryHandle;
    }

    public EClass getChangeHistory() {
        return changeHistory;
    }

    public EReference getChangeHistory_Component() {
        return changeHistory_Component;
    }

    public EReference getChangeHistory_Previous() {
        return changeHistory_Previous;
    }

    public EReference getChangeHistory_RecentEntries() {
        return changeHistory_RecentEntries;
    }

    public EReference getChangeHistory_CachedAllPrevious() {
        return changeHistory_CachedAllPrevious;
    }

    public EReference getChangeHistory_CachedConfiguration() {
        return changeHistory_CachedConfiguration;
    }

    public EAttribute getChangeHistory_ActiveCount() {
        return changeHistory_ActiveCount;
    }

    public EClass getChangeHistoryEntry() {
        return changeHistoryEntry;
    }

    public EReference getChangeHistoryEntry_ChangeSet() {
        return changeHistoryEntry_ChangeSet;
    }

    public EReference getChangeHistoryEntry_CreatedBy() {
        return changeHistoryEntry_CreatedBy;
    }

    public EAttribute getChangeHistoryEntry_CreationDate() {
        return changeHistoryEntry_CreationDate;
    }

    public EClass getComponentEntryHandle() {
        return componentEntryHandle;
    }

    public EClass getComponentEntry() {
        return componentEntry;
    }

    public EReference getComponentEntry_Workspace() {
        return componentEntry_Workspace;
    }

    public EReference getComponentEntry_Component() {
        return componentEntry_Component;
    }

    public EReference getComponentEntry_Changehistory() {
        return componentEntry_Changehistory;
    }

    public EReference getComponentEntry_Basis() {
        return componentEntry_Basis;
    }

    public EAttribute getComponentEntry_HistoryGraphNode() {
        return componentEntry_HistoryGraphNode;
    }

    public EReference getComponentEntry_Conflicts() {
        return componentEntry_Conflicts;
    }

    public EReference getComponentEntry_CurrentChangeSet() {
        return componentEntry_CurrentChangeSet;
    }

    public EAttribute getComponentEntry_AcceptQueueSize() {
        return componentEntry_AcceptQueueSize;
    }

    public EAttribute getComponentEntry_AcceptQueueState() {
        return componentEntry_AcceptQueueState;
    }

    public EAttribute getComponentEntry_ChangeHistoryState() {
        return componentEntry_ChangeHistoryState;
    }

    public EAttribute getComponentEntry_ConfigurationState() {
        return componentEntry_ConfigurationState;
    }

    public EAttribute getComponentEntry_CurrentPatchState() {
        return componentEntry_CurrentPatchState;
    }

    public EAttribute getComponentEntry_LockState() {
        return componentEntry_LockState;
    }

    public EReference getComponentEntry_DeliveredBy() {
        return componentEntry_DeliveredBy;
    }

    public EAttribute getComponentEntry_DeliveryDate() {
        return componentEntry_DeliveryDate;
    }

    public EAttribute getComponentEntry_HistoricEntryIndex() {
        return componentEntry_HistoricEntryIndex;
    }

    public EAttribute getComponentEntry_Index() {
        return componentEntry_Index;
    }

    public EAttribute getComponentEntry_LastOperation() {
        return componentEntry_LastOperation;
    }

    public EClass getComponentFlow() {
        return componentFlow;
    }

    public EReference getComponentFlow_Component() {
        return componentFlow_Component;
    }

    public EReference getComponentFlow_CurrentFlows() {
        return componentFlow_CurrentFlows;
    }

    public EClass getCurrentFlows() {
        return currentFlows;
    }

    public EAttribute getCurrentFlows_CurrentAcceptFlow() {
        return currentFlows_CurrentAcceptFlow;
    }

    public EAttribute getCurrentFlows_CurrentDeliverFlow() {
        return currentFlows_CurrentDeliverFlow;
    }

    public EAttribute getCurrentFlows_DefaultAcceptFlow() {
        return currentFlows_DefaultAcceptFlow;
    }

    public EAttribute getCurrentFlows_DefaultDeliverFlow() {
        return currentFlows_DefaultDeliverFlow;
    }

    public EClass getFlowEntry() {
        return flowEntry;
    }

    public EReference getFlowEntry_TargetWorkspace() {
        return flowEntry_TargetWorkspace;
    }

    public EAttribute getFlowEntry_Flags() {
        return flowEntry_Flags;
    }

    public EReference getFlowEntry_RemoteDescriptor() {
        return flowEntry_RemoteDescriptor;
    }

    public EClass getRemoteDescriptor() {
        return remoteDescriptor;
    }

    public EAttribute getRemoteDescriptor_RepoRoot() {
        return remoteDescriptor_RepoRoot;
    }

    public EAttribute getRemoteDescriptor_RepoURI() {
        return remoteDescriptor_RepoURI;
    }

    public EClass getCrossComponentLink() {
        return crossComponentLink;
    }

    public EReference getCrossComponentLink_Era() {
        return crossComponentLink_Era;
    }

    public EAttribute getCrossComponentLink_HistoryGraphNode() {
        return crossComponentLink_HistoryGraphNode;
    }

    public EReference getCrossComponentLink_ItemsMoved() {
        return crossComponentLink_ItemsMoved;
    }

    public EClass getHistoricBasisHandle() {
        return historicBasisHandle;
    }

    public EClass getHistoricBasis() {
        return historicBasis;
    }

    public EReference getHistoricBasis_Workspace() {
        return historicBasis_Workspace;
    }

    public EReference getHistoricBasis_Component() {
        return historicBasis_Component;
    }

    public EReference getHistoricBasis_Basis() {
        return historicBasis_Basis;
    }

    public EReference getHistoricBasis_DeliveredBy() {
        return historicBasis_DeliveredBy;
    }

    public EAttribute getHistoricBasis_DeliveryDate() {
        return historicBasis_DeliveryDate;
    }

    public EAttribute getHistoricBasis_Index() {
        return historicBasis_Index;
    }

    public EAttribute getHistoricBasis_Replace() {
        return historicBasis_Replace;
    }

    public EAttribute getHistoricBasis_LatestRemoved() {
        return historicBasis_LatestRemoved;
    }

    public EClass getFolderLastModifiedInWorkspaceEntryHandle() {
        return folderLastModifiedInWorkspaceEntryHandle;
    }

    public EClass getFolderLastModifiedInWorkspaceEntry() {
        return folderLastModifiedInWorkspaceEntry;
    }

    public EReference getFolderLastModifiedInWorkspaceEntry_Workspace() {
        return folderLastModifiedInWorkspaceEntry_Workspace;
    }

    public EReference getFolderLastModifiedInWorkspaceEntry_Component() {
        return folderLastModifiedInWorkspaceEntry_Component;
    }

    public EReference getFolderLastModifiedInWorkspaceEntry_Folder() {
        return folderLastModifiedInWorkspaceEntry_Folder;
    }

    public EAttribute getFolderLastModifiedInWorkspaceEntry_HistoricBasisId() {
        return folderLastModifiedInWorkspaceEntry_HistoricBasisId;
    }

    public EAttribute getFolderLastModifiedInWorkspaceEntry_HistoricBasisIndex() {
        return folderLastModifiedInWorkspaceEntry_HistoricBasisIndex;
    }

    public EAttribute getFolderLastModifiedInWorkspaceEntry_LastComparedHistoricBasisIndex() {
        return folderLastModifiedInWorkspaceEntry_LastComparedHistoricBasisIndex;
    }

    public EClass getBaselineHandle() {
        return baselineHandle;
    }

    public EClass getBaseline() {
        return baseline;
    }

    public EAttribute getBaseline_Name() {
        return baseline_Name;
    }

    public EAttribute getBaseline_NormalizedName() {
        return baseline_NormalizedName;
    }

    public EAttribute getBaseline_Comment() {
        return baseline_Comment;
    }

    public EReference getBaseline_Component() {
        return baseline_Component;
    }

    public EReference getBaseline_Owner() {
        return baseline_Owner;
    }

    public EReference getBaseline_Creator() {
        return baseline_Creator;
    }

    public EAttribute getBaseline_CreationDate() {
        return baseline_CreationDate;
    }

    public EAttribute getBaseline_Id() {
        return baseline_Id;
    }

    public EReference getBaseline_History() {
        return baseline_History;
    }

    public EAttribute getBaseline_HistoryGraphNode() {
        return baseline_HistoryGraphNode;
    }

    public EAttribute getBaseline_Properties() {
        return baseline_Properties;
    }

    /** The item type of {@code Baseline} items. */
    public ItemType getBaselineType() {
        return baselineType;
    }

    public EClass getBaselineSetHandle() {
        return baselineSetHandle;
    }

    public EClass getBaselineSet() {
        return baselineSet;
    }

    public EAttribute getBaselineSet_Name() {
        return baselineSet_Name;
    }

    public EAttribute getBaselineSet_NormalizedName() {
        return baselineSet_NormalizedName;
    }

    public EAttribute getBaselineSet_Comment() {
        return baselineSet_Comment;
    }

    public EReference getBaselineSet_Owner() {
        return baselineSet_Owner;
    }

    public EReference getBaselineSet_Creator() {
        return baselineSet_Creator;
    }

    public EAttribute getBaselineSet_CreationDate() {
        return baselineSet_CreationDate;
    }

    public EReference getBaselineSet_Baselines() {
        return baselineSet_Baselines;
    }

    public EAttribute getBaselineSet_Properties() {
        return baselineSet_Properties;
    }

    /** The item type of {@code BaselineSet} items. */
    public ItemType getBaselineSetType() {
        return baselineSetType;
    }

    public EClass getHierarchyBaselineHandle() {
        return hierarchyBaselineHandle;
    }

    public EClass getHierarchyBaseline() {
        return hierarchyBaseline;
    }

    public EReference getHierarchyBaseline_Parent() {
        return hierarchyBaseline_Parent;
    }

    public EReference getHierarchyBaseline_Children() {
        return hierarchyBaseline_Children;
    }

    public EClass getSuspendedHandle() {
        return suspendedHandle;
    }

    public EClass getSuspended() {
        return suspended;
    }

    public EReference getSuspended_ChangeSet() {
        return suspended_ChangeSet;
    }

    public EReference getSuspended_Contributor() {
        return suspended_Contributor;
    }

    public EClass getContributorSCMRecordHandle() {
        return contributorSCMRecordHandle;
    }

    public EClass getContributorSCMRecord() {
        return contributorSCMRecord;
    }

    public EReference getContributorSCMRecord_Contributor() {
        return contributorSCMRecord_Contributor;
    }

    public EAttribute getContributorSCMRecord_LockTime() {
        return contributorSCMRecord_LockTime;
    }

    public EAttribute getContributorSCMRecord_PendingTime() {
        return contributorSCMRecord_PendingTime;
    }

    public EAttribute getContributorSCMRecord_SuspendTime() {
        return contributorSCMRecord_SuspendTime;
    }

    public EClass getCustomAttributeHandle() {
        return customAttributeHandle;
    }

    public EClass getCustomAttribute() {
        return customAttribute;
    }

    public EReference getCustomAttribute_VersionableHandle() {
        return customAttribute_VersionableHandle;
    }

    public EAttribute getCustomAttribute_VersionableStateId() {
        return customAttribute_VersionableStateId;
    }

    public EAttribute getCustomAttribute_MediumStringExtensions() {
        return customAttribute_MediumStringExtensions;
    }

    public EAttribute getCustomAttribute_IntExtensions() {
        return customAttribute_IntExtensions;
    }

    public EAttribute getCustomAttribute_BooleanExtensions() {
        return customAttribute_BooleanExtensions;
    }

    public EAttribute getCustomAttribute_TimestampExtensions() {
        return customAttribute_TimestampExtensions;
    }

    public EClass getVersionableHandle() {
        return versionableHandle;
    }

    public EClass getVersionable() {
        return versionable;
    }

    public EAttribute getVersionable_Name() {
        return versionable_Name;
    }

    public EAttribute getVersionable_ParentId() {
        return versionable_ParentId;
    }

    public EAttribute getVersionable_UserProperties() {
        return versionable_UserProperties;
    }

    public EClass getFolderHandle() {
        return folderHandle;
    }

    public EClass getFolder() {
        return folder;
    }

    /** The item type of {@code Folder} items. */
    public ItemType getFolderType() {
        return folderType;
    }

    public EClass getRepositoryProgressMonitorHandle() {
        return repositoryProgressMonitorHandle;
    }

    public EClass getRepositoryProgressMonitor() {
        return repositoryProgressMonitor;
    }

    public EAttribute getRepositoryProgressMonitor_Cancelled() {
        return repositoryProgressMonitor_Cancelled;
    }

    public EAttribute getRepositoryProgressMonitor_Message() {
        return repositoryProgressMonitor_Message;
    }

    public EAttribute getRepositoryProgressMonitor_Created() {
        return repositoryProgressMonitor_Created;
    }

    public EAttribute getRepositoryProgressMonitor_WrappedMonitor() {
        return repositoryProgressMonitor_WrappedMonitor;
    }

    /** The item type of {@code RepositoryProgressMonitor} items. */
    public ItemType getRepositoryProgressMonitorType() {
        return repositoryProgressMonitorType;
    }

    public EClass getVersionedContent() {
        return versionedContent;
    }

    public EAttribute getVersionedContent_Hash() {
        return versionedContent_Hash;
    }

    public EAttribute getVersionedContent_Size() {
        return versionedContent_Size;
    }

    public EAttribute getVersionedContent_PredecessorHintHash() {
        return versionedContent_PredecessorHintHash;
    }

    public EReference getVersionedContent_OriginalContainingState() {
        return versionedContent_OriginalContainingState;
    }
}
