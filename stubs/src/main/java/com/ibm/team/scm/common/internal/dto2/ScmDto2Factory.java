// Stand-in for the source-control API library: creates the data-transfer objects of this package.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.internal.dto2.impl.ScmDto2FactoryImpl;

public interface ScmDto2Factory {
    ScmDto2Factory eINSTANCE = new ScmDto2FactoryImpl();

    ChangeSetCopyData createChangeSetCopyData();
    ChangeSetSource createChangeSetSource();
    ChangeSetSourcesPage createChangeSetSourcesPage();
    ComponentEquivalentsEntry createComponentEquivalentsEntry();
    ConsolidatedChangeInfo createConsolidatedChangeInfo();
    ConsolidatedChangeSetInfo createConsolidatedChangeSetInfo();
    ConsolidatedChangeSetsPathReport createConsolidatedChangeSetsPathReport();
    ConsolidatedChangesComponentReport createConsolidatedChangesComponentReport();
    ConsolidatedChangesReport createConsolidatedChangesReport();
    ConsolidatedItemChanges createConsolidatedItemChanges();
    ConsolidatedParentPathInfo createConsolidatedParentPathInfo();
    ConsolidatedStateInfo createConsolidatedStateInfo();
    CurrentPatch createCurrentPatch();
    CustomAttributeList createCustomAttributeList();
    EquivalentsSet createEquivalentsSet();
    GapFillingChangeSetsReport createGapFillingChangeSetsReport();
    GapFillingChangeSetsReportList createGapFillingChangeSetsReportList();
    HistoryGraphNodeDTO createHistoryGraphNodeDTO();
    HistoryGraphNodesDTO createHistoryGraphNodesDTO();
    LineDelimiterHandling createLineDelimiterHandling();
    MoveChangeDetail createMoveChangeDetail();
    NewWorkspaceConfigurationData createNewWorkspaceConfigurationData();
    PagedFetchDescriptor createPagedFetchDescriptor();
    PermissionContextProvider createPermissionContextProvider();
    PropertyChangeDetail createPropertyChangeDetail();
    VersionableChange createVersionableChange();
    VersionablePermissionDeniedExceptionData createVersionablePermissionDeniedExceptionData();
    VersionedContentClaimedInMultipleItemsData createVersionedContentClaimedInMultipleItemsData();
    VersionedContentClaimerData createVersionedContentClaimerData();
}
