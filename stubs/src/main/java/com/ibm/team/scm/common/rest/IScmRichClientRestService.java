// Stand-in for the source-control API library: the REST service that the rich client uses. Each
// method answers a request; its parameter class holds the request parameters in public fields,
// filled by the host from the request.
package com.ibm.team.scm.common.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroupList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2List;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributorList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmItemHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmLocateChangeSetResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmNewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPathList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmServerInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshotList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifierList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePathList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspaceList;

public interface IScmRichClientRestService {

    ScmProcessAreaResult getProcessAreas2(ParmsGetProcessAreas parms) throws TeamRepositoryException;

    ScmProcessAreaList getProcessAreas(ParmsGetProcessAreas parms) throws TeamRepositoryException;

    ScmLocateChangeSetResult getLocateChangeSet(ParmsGetLocateChangeSet parms) throws TeamRepositoryException;

    ScmChangeSetLocationsResult getChangeSetLocations(ParmsGetChangeSetLocations parms) throws TeamRepositoryException;

    ScmComponentList getComponents(ParmsGetComponents parms) throws TeamRepositoryException;

    ScmComponent2List getComponents2(ParmsGetComponents parms) throws TeamRepositoryException;

    ScmContributorList getContributors(ParmsGetContributors parms) throws TeamRepositoryException;

    ScmItemHistory getAllInRepositoryItemHistory(ParmsGetAllInRepositoryItemHistory parms) throws TeamRepositoryException;

    ScmItemHistory getItemHistory(ParmsGetItemHistory parms) throws TeamRepositoryException;

    ScmChangeSetList getChangeSets(ParmsGetChangeSets parms) throws TeamRepositoryException;

    ScmPathList getPaths(ParmsGetPaths parms) throws TeamRepositoryException;

    ScmVersionablePathList getVersionablePaths(ParmsGetPaths parms) throws TeamRepositoryException;

    ScmComponentList getSearchComponents(ParmsGetComponentsByOwner parms) throws TeamRepositoryException;

    ScmComponent2List getSearchComponents2(ParmsGetComponentsByOwner parms) throws TeamRepositoryException;

    ScmIntermediateHistory getChangeSetHistory(ParmsGetIntermediateHistory parms) throws TeamRepositoryException;

    ScmVersionablePermissionsResult getVersionablePermissions(ParmsGetVersionablePermissions parms) throws TeamRepositoryException;

    ScmFolderEntryReportList getVersionableChildren(ParmsGetVersionableChildren parms) throws TeamRepositoryException;

    ScmVersionablePathList getVersionables(ParmsGetVersionables parms) throws TeamRepositoryException;

    ScmConsolidatedChangesReport postGetConsolidatedChanges(ParmsGetConsolidatedChanges parms) throws TeamRepositoryException;

    ScmConsolidatedChangeSetsPathReport postGetConsolidatedParentPaths(ParmsConsolidatedParentPaths parms) throws TeamRepositoryException;

    ScmComponentHistory getComponentHistory(ParmsGetComponentHistory parms) throws TeamRepositoryException;

    ScmGapFillingChangeSetsReportList getChangeSetsFillingGap(ParmsFillGapChangeSets parms) throws TeamRepositoryException;

    ScmVersionableIdentifierList postGetVersionableIdentifiers(ParmsGetVersionableIdentifiers parms) throws TeamRepositoryException;

    ScmVersionableIdentifier getVersionableIdentifierState(ParmsVersionableIdentifierState parms) throws TeamRepositoryException;

    ScmVersionable getVersionable(ParmsGetVersionable parms) throws TeamRepositoryException;

    ScmWorkspaceList getSearchWorkspaces(ParmsSearchWorkspaces parms) throws TeamRepositoryException;

    ScmNewWorkspaceConfigurationData getNewWorkspaceConfigurationData(ParmsNewWorkspaceConfigurationData parms) throws TeamRepositoryException;

    ScmSnapshotList getSnapshots(ParmsGetSnapshot parms) throws TeamRepositoryException;

    ScmServerInfo getServerInfo() throws TeamRepositoryException;

    ScmAccessGroupList getAccessGroups(ParmsGetAccessGroups parms) throws TeamRepositoryException;

    /** Process areas by id, item type name and namespace; the three arrays are parallel. */
    class ParmsGetProcessAreas {
        public String[] processAreaItemIds;
        public String[] processAreaItemName;
        public String[] processAreaItemNamespace;
    }

    /** Whether a workspace, snapshot or baseline (or the workspaces in a workspace's flows) holds a change set. */
    class ParmsGetLocateChangeSet {
        public String changeSetItemId;
        public String contextItemType;
        public String contextItemNamespace;
        public String contextItemId;
        public boolean findInWorkspaceFlows;
    }

    class ParmsGetChangeSetLocations {
        public String[] changeSetItemIds;
        public String[] workspaceItemIds;
        public String[] snapshotItemIds;
        public String[] baselineItemIds;
        public boolean includePorts;
    }

    class ParmsGetComponents {
        public String[] componentItemIds;
    }

    class ParmsGetContributors {
        public String[] contributorItemIds;
    }

    class ParmsGetAllInRepositoryItemHistory {
        public String componentItemId;
        public String versionableItemType;
        public String versionableItemNamespace;
        public String versionableItemId;
        public int desiredPageSize;
        public boolean requireMergeGraph;
        public boolean includeVersionableStateIds;
        public boolean showUndoneChanges;
        public boolean includeVersionableIdentifiers;
    }

    class ParmsGetItemHistory {
        public String contextItemType;
        public String contextItemNamespace;
        public String contextItemId;
        public String componentItemId;
        public String versionableItemType;
        public String versionableItemNamespace;
        public String versionableItemId;
        public int desiredPageSize;
        public boolean requireMergeGraph;
        public boolean includeVersionableStateIds;
        public boolean includeVersionableIdentifiers;
    }

    class ParmsGetChangeSets {
        public String[] changeSetItemIds;
        public boolean excludeChanges;
        public boolean includeReasons;
        public boolean includeOslcLinks;
    }

    /** Items of a component in a context; the three versionable arrays are parallel. */
    class ParmsGetPaths {
        public String contextItemType;
        public String contextItemNamespace;
        public String contextItemId;
        public String componentItemId;
        public String[] versionableItemTypes;
        public String[] versionableItemNamespaces;
        public String[] versionableItemIds;
    }

    /** lastComponentModifiedDate is in milliseconds since 1970; 0 means no bound. */
    class ParmsGetComponentsByOwner {
        public String ownerItemType;
        public String ownerItemNamespace;
        public String ownerItemId;
        public long lastComponentModifiedDate;
        public int pageSize;
        public String namePattern;
        public boolean exact;
        public boolean ignoreCase;
        public String readScopeType;
        public String readScopeContextId;
    }

    class ParmsGetIntermediateHistory {
        public String changeSetItemId;
        public String versionableItemType;
        public String versionableItemNamespace;
        public String versionableItemId;
        public boolean includeVersionableIdentifiers;
    }

    /** The three versionable arrays are parallel. */
    class ParmsGetVersionablePermissions {
        public String componentId;
        public String[] versionableItemId;
        public String[] versionableItemType;
        public String[] versionableItemTypeNamespace;
    }

    class ParmsGetVersionableChildren {
        public String contextItemType;
        public String contextItemNamespace;
        public String contextItemId;
        public String componentItemId;
        public String[] versionableItemTypes;
        public String[] versionableItemNamespaces;
        public String[] versionableItemIds;
    }

    /** Paths start with "/". */
    class ParmsGetVersionables {
        public String contextItemType;
        public String contextItemNamespace;
        public String contextItemId;
        public String componentItemId;
        public String[] paths;
    }

    class ParmsGetConsolidatedChanges {
        public String[] changeSetIds;
        public int pageSize;
        public int nextPageDescriptor;
    }

    class ParmsConsolidatedParentPaths {
        public String contextItemType;
        public String contextItemNamespace;
        public String contextItemId;
        public String[] changeSetIds;
        public String[] parentIds;
        public String[] changedParentIds;
    }

    class ParmsGetComponentHistory {
        public String contextItemType;
        public String contextItemNamespace;
        public String contextItemId;
        public String componentItemId;
        public int desiredPageSize;
    }

    class ParmsFillGapChangeSets {
        public String workspaceItemId;
        public String[] changeSetItemIds;
    }

    class ParmsGetVersionableIdentifiers {
        public String[] versionableStateIds;
    }

    class ParmsVersionableIdentifierState {
        public String versionableItemId;
        public String versionNumber;
        public String repositoryId;
    }

    /** A file or folder by path (leading "/") or by item id and type. */
    class ParmsGetVersionable {
        public String contextItemType;
        public String contextItemNamespace;
        public String contextItemId;
        public String componentItemId;
        public String path;
        public String itemType;
        public String itemNamespace;
        public String itemId;
        public String stateId;
        public boolean includeVersionIdentifier;
    }

    /** ownerType is "contributor", "projectarea" or "teamarea"; flowType is "accept" or "deliver". */
    class ParmsSearchWorkspaces {
        public String workspaceName;
        public String workspaceNameKind;
        public String ownerName;
        public String ownerNameKind;
        public boolean unionOwnerAndWorkspaceName;
        public String workspaceKind;
        public String[] ownerItemId;
        public String[] ownerType;
        public String[] readScopeType;
        public String[] readScopeContextId;
        public String flowFilterItemId;
        public String flowType;
        public long modifiedAfter;
        public long modifiedBefore;
        public int maxResultSize;
    }

    class ParmsNewWorkspaceConfigurationData {
        public String streamItemId;

        /** The stream named by streamItemId, or null when none is named. */
        public IWorkspaceHandle getStreamHandle() {
            return streamItemId == null ? null
                    : (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamItemId), null);
        }
    }

    class ParmsGetSnapshot {
        public String[] snapshotItemIds;
    }

    class ParmsGetAccessGroups {
        public String[] groupContextIds;
        public String nameFilter;
    }
}
