// Stand-in for the source-control API library: the factory that creates the REST data objects.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmAccessGroupImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmAccessGroupListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmChangeImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmChangeSetImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmChangeSetListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmChangeSetLocationsEntryImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmChangeSetLocationsEntry2Impl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmChangeSetLocationsEntry3Impl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmChangeSetLocationsResultImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmComponentImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmComponent2Impl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmComponent2ListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmComponentHistoryImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmComponentListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedChangeInfoImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedChangeSetInfoImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedChangeSetsPathReportImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedChangesComponentReportImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedChangesReportImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedItemChangesImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedParentInfoImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedParentPathInfoImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmConsolidatedStateInfoImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmContributorImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmContributorListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmFolderEntryReportImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmFolderEntryReportListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmGapFillingChangeSetsReportImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmGapFillingChangeSetsReportListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmHandleImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmHistoryEntryImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmHistoryEntry2Impl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmIntermediateChangeNodeImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmIntermediateChangeNode2Impl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmIntermediateHistoryImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmItemHistoryImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmLocateChangeSetResultImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmNewWorkspaceConfigurationDataImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmOslcLinkImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmPathImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmPathListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmPortInfoImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmProcessAreaImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmProcessAreaListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmProcessAreaResultImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmReasonImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmServerInfoImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmSnapshotImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmSnapshotListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmVersionableImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmVersionableIdentifierImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmVersionableIdentifierListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmVersionablePathImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmVersionablePathListImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmVersionablePermissionsReportImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmVersionablePermissionsResultImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmWorkspaceImpl;
import com.ibm.team.scm.common.internal.rich.rest.dto.impl.ScmWorkspaceListImpl;

public class RichRestDTOFactory {

    public static final RichRestDTOFactory eINSTANCE = new RichRestDTOFactory();

    public ScmAccessGroup createScmAccessGroup() {
        return new ScmAccessGroupImpl();
    }

    public ScmAccessGroupList createScmAccessGroupList() {
        return new ScmAccessGroupListImpl();
    }

    public ScmChange createScmChange() {
        return new ScmChangeImpl();
    }

    public ScmChangeSet createScmChangeSet() {
        return new ScmChangeSetImpl();
    }

    public ScmChangeSetList createScmChangeSetList() {
        return new ScmChangeSetListImpl();
    }

    public ScmChangeSetLocationsEntry createScmChangeSetLocationsEntry() {
        return new ScmChangeSetLocationsEntryImpl();
    }

    public ScmChangeSetLocationsEntry2 createScmChangeSetLocationsEntry2() {
        return new ScmChangeSetLocationsEntry2Impl();
    }

    public ScmChangeSetLocationsEntry3 createScmChangeSetLocationsEntry3() {
        return new ScmChangeSetLocationsEntry3Impl();
    }

    public ScmChangeSetLocationsResult createScmChangeSetLocationsResult() {
        return new ScmChangeSetLocationsResultImpl();
    }

    public ScmComponent createScmComponent() {
        return new ScmComponentImpl();
    }

    public ScmComponent2 createScmComponent2() {
        return new ScmComponent2Impl();
    }

    public ScmComponent2List createScmComponent2List() {
        return new ScmComponent2ListImpl();
    }

    public ScmComponentHistory createScmComponentHistory() {
        return new ScmComponentHistoryImpl();
    }

    public ScmComponentList createScmComponentList() {
        return new ScmComponentListImpl();
    }

    public ScmConsolidatedChangeInfo createScmConsolidatedChangeInfo() {
        return new ScmConsolidatedChangeInfoImpl();
    }

    public ScmConsolidatedChangeSetInfo createScmConsolidatedChangeSetInfo() {
        return new ScmConsolidatedChangeSetInfoImpl();
    }

    public ScmConsolidatedChangeSetsPathReport createScmConsolidatedChangeSetsPathReport() {
        return new ScmConsolidatedChangeSetsPathReportImpl();
    }

    public ScmConsolidatedChangesComponentReport createScmConsolidatedChangesComponentReport() {
        return new ScmConsolidatedChangesComponentReportImpl();
    }

    public ScmConsolidatedChangesReport createScmConsolidatedChangesReport() {
        return new ScmConsolidatedChangesReportImpl();
    }

    public ScmConsolidatedItemChanges createScmConsolidatedItemChanges() {
        return new ScmConsolidatedItemChangesImpl();
    }

    public ScmConsolidatedParentInfo createScmConsolidatedParentInfo() {
        return new ScmConsolidatedParentInfoImpl();
    }

    public ScmConsolidatedParentPathInfo createScmConsolidatedParentPathInfo() {
        return new ScmConsolidatedParentPathInfoImpl();
    }

    public ScmConsolidatedStateInfo createScmConsolidatedStateInfo() {
        return new ScmConsolidatedStateInfoImpl();
    }

    public ScmContributor createScmContributor() {
        return new ScmContributorImpl();
    }

    public ScmContributorList createScmContributorList() {
        return new ScmContributorListImpl();
    }

    public ScmFolderEntryReport createScmFolderEntryReport() {
        return new ScmFolderEntryReportImpl();
    }

    public ScmFolderEntryReportList createScmFolderEntryReportList() {
        return new ScmFolderEntryReportListImpl();
    }

    public ScmGapFillingChangeSetsReport createScmGapFillingChangeSetsReport() {
        return new ScmGapFillingChangeSetsReportImpl();
    }

    public ScmGapFillingChangeSetsReportList createScmGapFillingChangeSetsReportList() {
        return new ScmGapFillingChangeSetsReportListImpl();
    }

    public ScmHandle createScmHandle() {
        return new ScmHandleImpl();
    }

    public ScmHistoryEntry createScmHistoryEntry() {
        return new ScmHistoryEntryImpl();
    }

    public ScmHistoryEntry2 createScmHistoryEntry2() {
        return new ScmHistoryEntry2Impl();
    }

    public ScmIntermediateChangeNode createScmIntermediateChangeNode() {
        return new ScmIntermediateChangeNodeImpl();
    }

    public ScmIntermediateChangeNode2 createScmIntermediateChangeNode2() {
        return new ScmIntermediateChangeNode2Impl();
    }

    public ScmIntermediateHistory createScmIntermediateHistory() {
        return new ScmIntermediateHistoryImpl();
    }

    public ScmItemHistory createScmItemHistory() {
        return new ScmItemHistoryImpl();
    }

    public ScmLocateChangeSetResult createScmLocateChangeSetResult() {
        return new ScmLocateChangeSetResultImpl();
    }

    public ScmNewWorkspaceConfigurationData createScmNewWorkspaceConfigurationData() {
        return new ScmNewWorkspaceConfigurationDataImpl();
    }

    public ScmOslcLink createScmOslcLink() {
        return new ScmOslcLinkImpl();
    }

    public ScmPath createScmPath() {
        return new ScmPathImpl();
    }

    public ScmPathList createScmPathList() {
        return new ScmPathListImpl();
    }

    public ScmPortInfo createScmPortInfo() {
        return new ScmPortInfoImpl();
    }

    public ScmProcessArea createScmProcessArea() {
        return new ScmProcessAreaImpl();
    }

    public ScmProcessAreaList createScmProcessAreaList() {
        return new ScmProcessAreaListImpl();
    }

    public ScmProcessAreaResult createScmProcessAreaResult() {
        return new ScmProcessAreaResultImpl();
    }

    public ScmReason createScmReason() {
        return new ScmReasonImpl();
    }

    public ScmServerInfo createScmServerInfo() {
        return new ScmServerInfoImpl();
    }

    public ScmSnapshot createScmSnapshot() {
        return new ScmSnapshotImpl();
    }

    public ScmSnapshotList createScmSnapshotList() {
        return new ScmSnapshotListImpl();
    }

    public ScmVersionable createScmVersionable() {
        return new ScmVersionableImpl();
    }

    public ScmVersionableIdentifier createScmVersionableIdentifier() {
        return new ScmVersionableIdentifierImpl();
    }

    public ScmVersionableIdentifierList createScmVersionableIdentifierList() {
        return new ScmVersionableIdentifierListImpl();
    }

    public ScmVersionablePath createScmVersionablePath() {
        return new ScmVersionablePathImpl();
    }

    public ScmVersionablePathList createScmVersionablePathList() {
        return new ScmVersionablePathListImpl();
    }

    public ScmVersionablePermissionsReport createScmVersionablePermissionsReport() {
        return new ScmVersionablePermissionsReportImpl();
    }

    public ScmVersionablePermissionsResult createScmVersionablePermissionsResult() {
        return new ScmVersionablePermissionsResultImpl();
    }

    public ScmWorkspace createScmWorkspace() {
        return new ScmWorkspaceImpl();
    }

    public ScmWorkspaceList createScmWorkspaceList() {
        return new ScmWorkspaceListImpl();
    }
}
