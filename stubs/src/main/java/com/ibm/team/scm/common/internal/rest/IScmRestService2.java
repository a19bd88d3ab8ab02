// Stand-in for the source-control API library: the second REST service of source control. Each
// method answers a request; its parameter class holds the request parameters in public fields,
// filled by the host from the request. It also resolves REST paths to resources (lookup) and
// renders their properties.
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.dto.ComponentListDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BasicProcessAreaDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.CheckInStateDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.HistoryPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.LocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ProcessAreaDTO;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotDTO;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotSearchResultDTO;
import com.ibm.team.scm.common.internal.rest2.dto.VersionablePlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspacePlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceSearchResultDTO;

public interface IScmRestService2 {

    ComponentPlusDTO getComponentPlus(ParmsGetComponentPlus parms) throws TeamRepositoryException;

    WorkspacePlusDTO getWorkspacePlus(ParmsGetWorkspace parms) throws TeamRepositoryException;

    void postAddChangeRequests(ParmsAddChangeRequests parms) throws TeamRepositoryException;

    void postUpdateLocks(ParmsPostLocks parms) throws TeamRepositoryException;

    VersionablePlusDTO getVersionablePlus(ParmsGetVersionablePlus parms) throws TeamRepositoryException;

    HistoryPlusDTO getHistoryPlus(ParmsGetHistoryPlus parms) throws TeamRepositoryException;

    ChangeSetSearchResultDTO getSearchChangeSets(ParmsSearchChangeSets parms) throws TeamRepositoryException;

    BaselineSearchResultDTO getSearchBaselines(ParmsSearchBaselines parms) throws TeamRepositoryException;

    SnapshotSearchResultDTO getSearchSnapshots(ParmsSearchBaselineSets parms) throws TeamRepositoryException;

    ComponentSearchResultDTO getSearchComponents(ParmsSearchComponents parms) throws TeamRepositoryException;

    WorkspaceSearchResultDTO getSearchWorkspaces(ParmsSearchWorkspaces parms) throws TeamRepositoryException;

    LocksDTO getLocks(ParmsGetLocks parms) throws TeamRepositoryException;

    BaselineDTO getBaseline(ParmsGetBaseline parms) throws TeamRepositoryException;

    SnapshotDTO getSnapshot(ParmsGetSnapshot parms) throws TeamRepositoryException;

    ChangeSetPlusDTOAndChangeSet getChangeSetPlus(ParmsGetChangeSetPlus parms) throws TeamRepositoryException;

    /** The resource that the REST path names, or null when it names none. */
    IJazzProxy lookup(String uri) throws TeamRepositoryException;

    PropertyResult getProperties(IJazzProxy proxy, PropertyRequest propertyRequest, ProxyPropertyHelper proxyPropertyHelper)
            throws TeamRepositoryException;

    PropertyResult compare(IJazzProxy proxy, IJazzProxy other, PropertyRequest propertyRequest, ProxyPropertyHelper proxyPropertyHelper)
            throws TeamRepositoryException;

    IVersionable getVersionableByPath(String workspaceItemId, String componentItemId, String pathWithEncodedSegments)
            throws TeamRepositoryException;

    IVersionable getVersionableById(String workspaceItemId, String componentItemId, IItemType itemType, String itemId, String stateId)
            throws TeamRepositoryException;

    CheckInStateDTO[] getChangeSetCheckinHistory(ParmsGetChangeSetCheckinHistory parms) throws TeamRepositoryException;

    ComponentListDTO getComponentsById(ParmsGetComponentsById parm) throws TeamRepositoryException;

    BasicProcessAreaDTO[] getAllProjectAreas(ParmsGetAllProjectAreas parms) throws TeamRepositoryException;

    ProcessAreaDTO getProcessAreaRolesAndHierarchy(ParmsGetProcessAreaRolesAndHierarchy parms) throws TeamRepositoryException;

    /**
     * Supplied by the caller of getProperties and compare: computes the properties that depend on
     * the request rather than on the resource (its URL, kind, name...).
     */
    interface ProxyPropertyHelper {

        Object getThisProperty(IJazzProxy proxy, PropertyName name, PropertyRequest request) throws TeamRepositoryException;

        PropertyResult getDefaultProperties(IJazzProxy proxy, PropertyRequest request) throws TeamRepositoryException;
    }

    /** The result of getChangeSetPlus: the DTO together with the change set and its context. */
    class ChangeSetPlusDTOAndChangeSet {
        public IChangeSet changeSet;
        public ChangeSetPlusDTO changeSetPlusDTO;
        public IContextHandle contextHandle;
    }

    class ParmsGetComponentPlus {
        public String componentItemId;
    }

    class ParmsGetWorkspace {
        public String workspaceItemId;
    }

    /** Links a change set to change requests; the four target arrays are parallel. */
    class ParmsAddChangeRequests {
        public String changeSetItemId;
        public String workspaceId;
        public String[] targetOslcResourceUris;
        public String[] targetLabels;
        public String[] targetRepoIds;
        public String[] targetRepositoryURIs;
    }

    /**
     * Lock requests; the arrays are parallel, entry i of each describes request i. An operation is
     * acquire, acquire_subtree, release, release_subtree or destroy.
     */
    class ParmsPostLocks {
        public String[] operation;
        public String[] streamId;
        public String[] componentId;
        public String[] versionableNamespace;
        public String[] versionableItemType;
        public String[] versionableItemId;
    }

    class ParmsGetVersionablePlus {
        public String versionablePath;
    }

    class ParmsGetHistoryPlus {
        public String path;
        public String first;
        public String last;
        public String n;
    }

    /** Times are milliseconds since 1970; 0 or less means no bound. */
    class ParmsSearchChangeSets {
        public String workspaceOrStreamItemId;
        public String componentItemId;
        public String authorId;
        public String suspendedByContributorId;
        public String itemItemId;
        public String itemType;
        public String itemTypeNamespace;
        public int changeKind;
        public String filenamePrefix;
        public long modifiedAfter;
        public long modifiedBefore;
        public String portId;
        public int maxResultSize;
    }

    /** A name kind is "exact", "partial" or "partial ignorecase". */
    class ParmsSearchBaselines {
        public String componentId;
        public String baselineName;
        public String baselineNameKind;
        public String[] creatorItemItemId;
        public long modifiedAfter;
        public long modifiedBefore;
        public int maxResultSize;
    }

    class ParmsSearchBaselineSets {
        public String workspaceItemId;
        public String baselineSetName;
        public String baselineSetNameKind;
        public String processAreaItemItemId;
        public String processAreaItemType;
        public String processAreaItemTypeNamespace;
        public long modifiedAfter;
        public long modifiedBefore;
        public int maxResultSize;
    }

    /** The owner arrays are parallel, and so are the read scope arrays. */
    class ParmsSearchComponents {
        public String componentName;
        public String componentNameKind;
        public String[] ownerItemItemId;
        public String[] ownerItemType;
        public String[] ownerItemTypeNamespace;
        public String[] readScopeType;
        public String[] readScopeContextId;
        public long modifiedAfter;
        public long modifiedBefore;
        public int maxResultSize;
    }

    /** workspaceKind is "both", "streams" or "workspaces"; flowType is "ACCEPT" or "DELIVER". */
    class ParmsSearchWorkspaces {
        public String workspaceName;
        public String workspaceNameKind;
        public String ownerName;
        public String ownerNameKind;
        public boolean unionOwnerAndWorkspaceName;
        public String workspaceKind;
        public String[] ownerItemItemId;
        public String[] ownerItemType;
        public String[] ownerItemTypeNamespace;
        public String[] readScopeType;
        public String[] readScopeContextId;
        public String flowFilterItemId;
        public String flowType;
        public long modifiedAfter;
        public long modifiedBefore;
        public int maxResultSize;
    }

    /** lockTime is the caller's last known lock time of the contributor. */
    class ParmsGetLocks {
        public String lockedByContributorId;
        public Long lockTime;
        public String[] streamItemIds;
        public String[] componentItemIds;
        public String versionableItemId;
        public String versionableItemType;
        public String versionableItemTypeNamespace;
        public Integer length;
    }

    class ParmsGetBaseline {
        public String baselineItemId;
        public boolean includeComponentRoots;
    }

    class ParmsGetSnapshot {
        public String snapshotItemId;
    }

    class ParmsGetChangeSetPlus {
        public String changeSetPath;
    }

    class ParmsGetChangeSetCheckinHistory {
        public String changeSetId;
        public String versionableId;
    }

    class ParmsGetComponentsById {
        public String[] componentItemIds;
    }

    class ParmsGetAllProjectAreas {
        public String nameFilter;
        public boolean includeArchived;
        public Integer startIndex;
        public Integer size;
    }

    class ParmsGetProcessAreaRolesAndHierarchy {
        public String itemID;
        public boolean includeDetailsForChildren;
    }
}
