// Stand-in for the source-control API library: creates the plain implementations of the data-
// transfer objects.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.ChangeSetCopyData;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSource;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSourcesPage;
import com.ibm.team.scm.common.internal.dto2.ComponentEquivalentsEntry;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeInfo;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangesReport;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedItemChanges;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedParentPathInfo;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedStateInfo;
import com.ibm.team.scm.common.internal.dto2.CurrentPatch;
import com.ibm.team.scm.common.internal.dto2.CustomAttributeList;
import com.ibm.team.scm.common.internal.dto2.EquivalentsSet;
import com.ibm.team.scm.common.internal.dto2.GapFillingChangeSetsReport;
import com.ibm.team.scm.common.internal.dto2.GapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.MoveChangeDetail;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.dto2.PagedFetchDescriptor;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;
import com.ibm.team.scm.common.internal.dto2.PropertyChangeDetail;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.VersionableChange;
import com.ibm.team.scm.common.internal.dto2.VersionablePermissionDeniedExceptionData;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimedInMultipleItemsData;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimerData;

public class ScmDto2FactoryImpl implements ScmDto2Factory {
    @Override
    public ChangeSetCopyData createChangeSetCopyData() {
        return new ChangeSetCopyDataImpl();
    }

    @Override
    public ChangeSetSource createChangeSetSource() {
        return new ChangeSetSourceImpl();
    }

    @Override
    public ChangeSetSourcesPage createChangeSetSourcesPage() {
        return new ChangeSetSourcesPageImpl();
    }

    @Override
    public ComponentEquivalentsEntry createComponentEquivalentsEntry() {
        return new ComponentEquivalentsEntryImpl();
    }

    @Override
    public ConsolidatedChangeInfo createConsolidatedChangeInfo() {
        return new ConsolidatedChangeInfoImpl();
    }

    @Override
    public ConsolidatedChangeSetInfo createConsolidatedChangeSetInfo() {
        return new ConsolidatedChangeSetInfoImpl();
    }

    @Override
    public ConsolidatedChangeSetsPathReport createConsolidatedChangeSetsPathReport() {
        return new ConsolidatedChangeSetsPathReportImpl();
    }

    @Override
    public ConsolidatedChangesComponentReport createConsolidatedChangesComponentReport() {
        return new ConsolidatedChangesComponentReportImpl();
    }

    @Override
    public ConsolidatedChangesReport createConsolidatedChangesReport() {
        return new ConsolidatedChangesReportImpl();
    }

    @Override
    public ConsolidatedItemChanges createConsolidatedItemChanges() {
        return new ConsolidatedItemChangesImpl();
    }

    @Override
    public ConsolidatedParentPathInfo createConsolidatedParentPathInfo() {
        return new ConsolidatedParentPathInfoImpl();
    }

    @Override
    public ConsolidatedStateInfo createConsolidatedStateInfo() {
        return new ConsolidatedStateInfoImpl();
    }

    @Override
    public CurrentPatch createCurrentPatch() {
        return new CurrentPatchImpl();
    }

    @Override
    public CustomAttributeList createCustomAttributeList() {
        return new CustomAttributeListImpl();
    }

    @Override
    public EquivalentsSet createEquivalentsSet() {
        return new EquivalentsSetImpl();
    }

    @Override
    public GapFillingChangeSetsReport createGapFillingChangeSetsReport() {
        return new GapFillingChangeSetsReportImpl();
    }

    @Override
    public GapFillingChangeSetsReportList createGapFillingChangeSetsReportList() {
        return new GapFillingChangeSetsReportListImpl();
    }

    @Override
    public HistoryGraphNodeDTO createHistoryGraphNodeDTO() {
        return new HistoryGraphNodeDTOImpl();
    }

    @Override
    public HistoryGraphNodesDTO createHistoryGraphNodesDTO() {
        return new HistoryGraphNodesDTOImpl();
    }

    @Override
    public LineDelimiterHandling createLineDelimiterHandling() {
        return new LineDelimiterHandlingImpl();
    }

    @Override
    public MoveChangeDetail createMoveChangeDetail() {
        return new MoveChangeDetailImpl();
    }

    @Override
    public NewWorkspaceConfigurationData createNewWorkspaceConfigurationData() {
        return new NewWorkspaceConfigurationDataImpl();
    }

    @Override
    public PagedFetchDescriptor createPagedFetchDescriptor() {
        return new PagedFetchDescriptorImpl();
    }

    @Override
    public PermissionContextProvider createPermissionContextProvider() {
        return new PermissionContextProviderImpl();
    }

    @Override
    public PropertyChangeDetail createPropertyChangeDetail() {
        return new PropertyChangeDetailImpl();
    }

    @Override
    public VersionableChange createVersionableChange() {
        return new VersionableChangeImpl();
    }

    @Override
    public VersionablePermissionDeniedExceptionData createVersionablePermissionDeniedExceptionData() {
        return new VersionablePermissionDeniedExceptionDataImpl();
    }

    @Override
    public VersionedContentClaimedInMultipleItemsData createVersionedContentClaimedInMultipleItemsData() {
        return new VersionedContentClaimedInMultipleItemsDataImpl();
    }

    @Override
    public VersionedContentClaimerData createVersionedContentClaimerData() {
        return new VersionedContentClaimerDataImpl();
    }
}
