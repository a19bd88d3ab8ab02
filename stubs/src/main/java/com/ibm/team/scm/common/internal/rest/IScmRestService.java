// Stand-in for the source-control API library: the first REST service of source control (workspaces,
// components, files, history, change sets and locks). Each method answers a request; its parameter
// class holds the request parameters in public fields, filled by the host from the request.
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.ComponentListDTO;
import com.ibm.team.scm.common.internal.rest.dto.HistoryDTO;
import com.ibm.team.scm.common.internal.rest.dto.ItemQueryPageDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceListDTO;

public interface IScmRestService {

    WorkspaceListDTO getWorkspaces(ParmsGetWorkspaces parms) throws TeamRepositoryException;

    ComponentListDTO getComponents(ParmsGetComponents parms) throws TeamRepositoryException;

    VersionableDTO getVersionable(ParmsGetVersionable parms) throws TeamRepositoryException;

    IBaselineSet[] getBaselineSets(ParmsGetBaselineSets parms) throws TeamRepositoryException;

    WorkspaceDTO getWorkspace(ParmsGetWorkspace parms) throws TeamRepositoryException;

    WorkspaceListDTO getWorkspacesByName(ParmsGetWorkspacesByName parms) throws TeamRepositoryException;

    WorkspaceDTO postWorkspace(ParmsPostWorkspace parms) throws TeamRepositoryException;

    WorkspaceDTO postPutWorkspace(ParmsPutWorkspace parms) throws TeamRepositoryException;

    HistoryDTO getHistory(ParmsGetHistory parms) throws TeamRepositoryException;

    ChangeSetDTO getChangeSet(ParmsGetChangeSet parms) throws TeamRepositoryException;

    ChangeSetDTO[] getTeamChanges(ParmsGetTeamChanges parms) throws TeamRepositoryException;

    ComponentizedFolderEntryReport[] getBatchChildEntriesForRoot(ParmsGetBatchChildEntriesForRoot parms) throws TeamRepositoryException;

    ItemQueryPageDTO getFindChangeSets(ParmsChangeSetSearchCriteria searchCriteria) throws TeamRepositoryException;

    WorkspaceLocks[] getFindLocks(ParmsLockSearchCriteria searchCriteria) throws TeamRepositoryException;

    /** Workspaces of a project area (and its team areas), of an owner, or all. */
    class ParmsGetWorkspaces {
        public String projectAreaItemId;
        public String ownerItemId;
    }

    class ParmsGetComponents {
        public String ownerItemId;
    }

    /** A file or folder of a component, by path (leading "/") or by oid "{itemType}/{itemId}[/{stateId}]". */
    class ParmsGetVersionable {
        public String workspaceItemId;
        public String componentItemId;
        public String path;
        public String oid;
    }

    class ParmsGetBaselineSets {
        public String workspaceItemId;
    }

    class ParmsGetWorkspace {
        public String workspaceItemId;
    }

    class ParmsGetWorkspacesByName {
        public String nameFilter;
        public Boolean matchWorkspaces;
        public Boolean matchStreams;
        public Boolean matchOwners;
        public Integer startIndex;
        public Integer count;
    }

    class ParmsPostWorkspace {
        public String name;
        public String description;
        public Boolean isStream;
        public String processAreaId;
        public String processAreaType;
        public String seedUuid;
    }

    /** Changes to a workspace; components holds JSON component commands. */
    class ParmsPutWorkspace {
        public String itemId;
        public String stateId;
        public String name;
        public String description;
        public String newOwnerId;
        public String[] components;
    }

    /** History of a workspace component, or of one versionable in it (oid); n is the page size. */
    class ParmsGetHistory {
        public String workspaceItemId;
        public String componentItemId;
        public String oid;
        public String first;
        public String last;
        public String n;
    }

    class ParmsGetChangeSet {
        public String changeSetItemId;
        public String workspaceItemId;
    }

    class ParmsGetTeamChanges {
        public String projectAreaItemId;
        public String ownerItemId;
    }

    class ParmsGetBatchChildEntriesForRoot {
        public String workspaceItemId;
    }

    /**
     * A change set search: the criteria (ids as strings, times in milliseconds), and the page: start
     * is the number of results to skip, length the page size.
     */
    class ParmsChangeSetSearchCriteria {
        public String authorContributorId;
        public String componentItemId;
        public String workspaceItemId;
        public String versionableItemId;
        public String versionableItemType;
        public String versionableItemTypeNamespace;
        public Boolean searchIntermediatesForItem;
        public Long modifiedAfter;
        public Long modifiedBefore;
        public String suspendedByContributorId;
        public Integer changeType;
        public String name;
        public String sourceId;
        public Integer start;
        public Integer length;
    }

    /** A lock search; length caps the number of locks found. */
    class ParmsLockSearchCriteria {
        public String lockedByContributorId;
        public String[] streamItemIds;
        public String[] componentItemIds;
        public String versionableItemId;
        public String versionableItemType;
        public String versionableItemTypeNamespace;
        public Integer length;
    }
}
