// Stand-in for the source-control API library: creates the plain implementations of the data-
// transfer objects.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.BaselineHierarchyResult;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.BasisMapping;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ChangeSetFlowReport;
import com.ibm.team.scm.common.internal.dto.ChangeSetLinkSummary;
import com.ibm.team.scm.common.internal.dto.CloneSnapshotOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ClonedChangeSet;
import com.ibm.team.scm.common.internal.dto.ComponentBaselineEntry;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetEntry;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyResult;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ComponentOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ComponentToVersionables;
import com.ibm.team.scm.common.internal.dto.ComponentizedAncestorReport;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ComponentsInWorkspace;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.DescribeReplicationParameter;
import com.ibm.team.scm.common.internal.dto.DiscardOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.FinalizeErrorData;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.common.internal.dto.ItemNWayConflictReport;
import com.ibm.team.scm.common.internal.dto.ItemOverlapData;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.LockSearchResult;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.NewWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ReplicateSkeletonParameter;
import com.ibm.team.scm.common.internal.dto.ReplicationSkeleton;
import com.ibm.team.scm.common.internal.dto.ResumeOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.UpdateComponentsOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceImportResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;

public class ScmDtoFactoryImpl implements ScmDtoFactory {
    @Override
    public AcceptCombinedOperationDescriptor createAcceptCombinedOperationDescriptor() {
        return new AcceptCombinedOperationDescriptorImpl();
    }

    @Override
    public AcceptCombinedUpdateReport createAcceptCombinedUpdateReport() {
        return new AcceptCombinedUpdateReportImpl();
    }

    @Override
    public AcceptOperationDescriptor createAcceptOperationDescriptor() {
        return new AcceptOperationDescriptorImpl();
    }

    @Override
    public AncestorReport createAncestorReport() {
        return new AncestorReportImpl();
    }

    @Override
    public BaselineHierarchyResult createBaselineHierarchyResult() {
        return new BaselineHierarchyResultImpl();
    }

    @Override
    public BaselinesInHistoryResult createBaselinesInHistoryResult() {
        return new BaselinesInHistoryResultImpl();
    }

    @Override
    public BasisMapping createBasisMapping() {
        return new BasisMappingImpl();
    }

    @Override
    public ChangeHistorySyncReport createChangeHistorySyncReport() {
        return new ChangeHistorySyncReportImpl();
    }

    @Override
    public ChangeSetFlowReport createChangeSetFlowReport() {
        return new ChangeSetFlowReportImpl();
    }

    @Override
    public ChangeSetLinkSummary createChangeSetLinkSummary() {
        return new ChangeSetLinkSummaryImpl();
    }

    @Override
    public CloneSnapshotOperationDescriptor createCloneSnapshotOperationDescriptor() {
        return new CloneSnapshotOperationDescriptorImpl();
    }

    @Override
    public ClonedChangeSet createClonedChangeSet() {
        return new ClonedChangeSetImpl();
    }

    @Override
    public ComponentBaselineEntry createComponentBaselineEntry() {
        return new ComponentBaselineEntryImpl();
    }

    @Override
    public ComponentChangeSetEntry createComponentChangeSetEntry() {
        return new ComponentChangeSetEntryImpl();
    }

    @Override
    public ComponentChangeSetsPair createComponentChangeSetsPair() {
        return new ComponentChangeSetsPairImpl();
    }

    @Override
    public ComponentHierarchyResult createComponentHierarchyResult() {
        return new ComponentHierarchyResultImpl();
    }

    @Override
    public ComponentHierarchyUpdateResult createComponentHierarchyUpdateResult() {
        return new ComponentHierarchyUpdateResultImpl();
    }

    @Override
    public ComponentInfo createComponentInfo() {
        return new ComponentInfoImpl();
    }

    @Override
    public ComponentLocks createComponentLocks() {
        return new ComponentLocksImpl();
    }

    @Override
    public ComponentOperationDescriptor createComponentOperationDescriptor() {
        return new ComponentOperationDescriptorImpl();
    }

    @Override
    public ComponentStateSummary createComponentStateSummary() {
        return new ComponentStateSummaryImpl();
    }

    @Override
    public ComponentToVersionables createComponentToVersionables() {
        return new ComponentToVersionablesImpl();
    }

    @Override
    public ComponentizedAncestorReport createComponentizedAncestorReport() {
        return new ComponentizedAncestorReportImpl();
    }

    @Override
    public ComponentizedFetchResult createComponentizedFetchResult() {
        return new ComponentizedFetchResultImpl();
    }

    @Override
    public ComponentizedFolderEntryReport createComponentizedFolderEntryReport() {
        return new ComponentizedFolderEntryReportImpl();
    }

    @Override
    public ComponentsInWorkspace createComponentsInWorkspace() {
        return new ComponentsInWorkspaceImpl();
    }

    @Override
    public ConfigurationProvider createConfigurationProvider() {
        return new ConfigurationProviderImpl();
    }

    @Override
    public ContributorLocks createContributorLocks() {
        return new ContributorLocksImpl();
    }

    @Override
    public ContributorRefreshParameter createContributorRefreshParameter() {
        return new ContributorRefreshParameterImpl();
    }

    @Override
    public ContributorRefreshResult createContributorRefreshResult() {
        return new ContributorRefreshResultImpl();
    }

    @Override
    public CreateLinksResult createCreateLinksResult() {
        return new CreateLinksResultImpl();
    }

    @Override
    public DeliverCombinedOperationDescriptor createDeliverCombinedOperationDescriptor() {
        return new DeliverCombinedOperationDescriptorImpl();
    }

    @Override
    public DescribeReplicationParameter createDescribeReplicationParameter() {
        return new DescribeReplicationParameterImpl();
    }

    @Override
    public DiscardOperationDescriptor createDiscardOperationDescriptor() {
        return new DiscardOperationDescriptorImpl();
    }

    @Override
    public EObjectWrapper createEObjectWrapper() {
        return new EObjectWrapperImpl();
    }

    @Override
    public EraDescriptor createEraDescriptor() {
        return new EraDescriptorImpl();
    }

    @Override
    public FinalizeErrorData createFinalizeErrorData() {
        return new FinalizeErrorDataImpl();
    }

    @Override
    public FolderEntryReport createFolderEntryReport() {
        return new FolderEntryReportImpl();
    }

    @Override
    public GapDescription createGapDescription() {
        return new GapDescriptionImpl();
    }

    @Override
    public HarmonizeHistoryOperationDescriptor createHarmonizeHistoryOperationDescriptor() {
        return new HarmonizeHistoryOperationDescriptorImpl();
    }

    @Override
    public HistoryProvider createHistoryProvider() {
        return new HistoryProviderImpl();
    }

    @Override
    public ItemConflictReport createItemConflictReport() {
        return new ItemConflictReportImpl();
    }

    @Override
    public ItemHistoryResult createItemHistoryResult() {
        return new ItemHistoryResultImpl();
    }

    @Override
    public ItemNWayConflictReport createItemNWayConflictReport() {
        return new ItemNWayConflictReportImpl();
    }

    @Override
    public ItemOverlapData createItemOverlapData() {
        return new ItemOverlapDataImpl();
    }

    @Override
    public ItemQueryResult createItemQueryResult() {
        return new ItemQueryResultImpl();
    }

    @Override
    public ItemUpdateReport createItemUpdateReport() {
        return new ItemUpdateReportImpl();
    }

    @Override
    public LiveDataCollection createLiveDataCollection() {
        return new LiveDataCollectionImpl();
    }

    @Override
    public LiveEraWrapper createLiveEraWrapper() {
        return new LiveEraWrapperImpl();
    }

    @Override
    public LiveWorkspaceData createLiveWorkspaceData() {
        return new LiveWorkspaceDataImpl();
    }

    @Override
    public LockParameter createLockParameter() {
        return new LockParameterImpl();
    }

    @Override
    public LockSearchResult createLockSearchResult() {
        return new LockSearchResultImpl();
    }

    @Override
    public MergedBaselinePositionMarker createMergedBaselinePositionMarker() {
        return new MergedBaselinePositionMarkerImpl();
    }

    @Override
    public MergedBaselineResult createMergedBaselineResult() {
        return new MergedBaselineResultImpl();
    }

    @Override
    public NameItemPair createNameItemPair() {
        return new NameItemPairImpl();
    }

    @Override
    public NewWorkspaceOperationDescriptor createNewWorkspaceOperationDescriptor() {
        return new NewWorkspaceOperationDescriptorImpl();
    }

    @Override
    public PastComponent createPastComponent() {
        return new PastComponentImpl();
    }

    @Override
    public PredecessorInfo createPredecessorInfo() {
        return new PredecessorInfoImpl();
    }

    @Override
    public ReplicateSkeletonParameter createReplicateSkeletonParameter() {
        return new ReplicateSkeletonParameterImpl();
    }

    @Override
    public ReplicationSkeleton createReplicationSkeleton() {
        return new ReplicationSkeletonImpl();
    }

    @Override
    public ResumeOperationDescriptor createResumeOperationDescriptor() {
        return new ResumeOperationDescriptorImpl();
    }

    @Override
    public TransferChangeSetsResult createTransferChangeSetsResult() {
        return new TransferChangeSetsResultImpl();
    }

    @Override
    public UpdateComponentsOperationDescriptor createUpdateComponentsOperationDescriptor() {
        return new UpdateComponentsOperationDescriptorImpl();
    }

    @Override
    public UpdateReport createUpdateReport() {
        return new UpdateReportImpl();
    }

    @Override
    public WorkspaceComponentPair createWorkspaceComponentPair() {
        return new WorkspaceComponentPairImpl();
    }

    @Override
    public WorkspaceDeliveryResult createWorkspaceDeliveryResult() {
        return new WorkspaceDeliveryResultImpl();
    }

    @Override
    public WorkspaceImportResult createWorkspaceImportResult() {
        return new WorkspaceImportResultImpl();
    }

    @Override
    public WorkspaceItemListResult createWorkspaceItemListResult() {
        return new WorkspaceItemListResultImpl();
    }

    @Override
    public WorkspaceItemResult createWorkspaceItemResult() {
        return new WorkspaceItemResultImpl();
    }

    @Override
    public WorkspaceLocks createWorkspaceLocks() {
        return new WorkspaceLocksImpl();
    }

    @Override
    public WorkspaceOperationResult createWorkspaceOperationResult() {
        return new WorkspaceOperationResultImpl();
    }

    @Override
    public WorkspaceRefreshParameter createWorkspaceRefreshParameter() {
        return new WorkspaceRefreshParameterImpl();
    }

    @Override
    public WorkspaceRefreshResult createWorkspaceRefreshResult() {
        return new WorkspaceRefreshResultImpl();
    }

    @Override
    public WorkspaceUpdateReportResult createWorkspaceUpdateReportResult() {
        return new WorkspaceUpdateReportResultImpl();
    }
}
