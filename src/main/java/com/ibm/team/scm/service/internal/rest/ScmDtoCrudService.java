/*
 * Serves REST read requests for SCM items and virtual DTOs by turning a Location, meaning its
 * virtual path plus query parameters, into parameter objects for two SCM REST services.
 * readVirtual picks a reader by the simple name of the requested virtual type. Each reader parses
 * path segments and query parameters through getSingleParm and toHandle, then calls
 * IScmRestService or IScmRestService2. It then stamps the returned DTO with a location, and for a
 * single workspace also an etag. Item collections are supported only for baseline sets, and
 * virtual collections are rejected outright; no state is kept between calls.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.IVirtualType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.repository.service.AbstractCrudService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsGetBaselineSets;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsGetChangeSet;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsGetComponents;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsGetHistory;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsGetVersionable;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsGetWorkspace;
import com.ibm.team.scm.common.internal.rest.IScmRestService.ParmsGetWorkspaces;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ChangeSetPlusDTOAndChangeSet;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ParmsGetChangeSetPlus;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ParmsGetHistoryPlus;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ParmsGetSnapshot;
import com.ibm.team.scm.common.internal.rest.IScmRestService2.ParmsGetVersionablePlus;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.ComponentListDTO;
import com.ibm.team.scm.common.internal.rest.dto.HistoryDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceListDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.HistoryPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotDTO;
import com.ibm.team.scm.common.internal.rest2.dto.VersionablePlusDTO;
import com.ibm.team.scm.service.internal.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class ScmDtoCrudService extends AbstractCrudService
{
    /**
     * Each service getter resolves its service through getService on every call; none is cached in
     * a field.
     */
    protected IRepositoryItemService getItemService() {
        return getService(IRepositoryItemService.class);
    }

    private IScmRestService getScmRestService() {
        return getService(IScmRestService.class);
    }

    private IScmRestService2 getScmRestService2() {
        return getService(IScmRestService2.class);
    }
    
    /**
     * Only baseline set collections are served. Any other item type raises
     * UnsupportedOperationException whose message names the type as namespace/name.
     */
    public List<IItem> readItemCol(IItemType itemType, Map<String,String[]> parms)
            throws UnsupportedOperationException, TeamRepositoryException {
        if (IBaselineSet.ITEM_TYPE.equals(itemType)) {
            return readBaselineSetCol(parms);
        } else {
            throw new UnsupportedOperationException(NLS.bind(Messages.getString("ScmDtoCrudService.0"), getTypeName(itemType)));   //$NON-NLS-1$
        } 
    }

    /**
     * Joins the namespace URI and the name with "/". String.valueOf turns a null namespace into
     * the text "null" instead of failing.
     */
    private static String getTypeName(IType type) {
        return new StringBuilder(String.valueOf(type.getNamespaceURI())).append("/")  //$NON-NLS-1$
                .append(type.getName()).toString();
    }

    /**
     * Every virtual type is rejected here, whatever the parameters. List-style virtuals such as
     * WorkspaceListDTO and ComponentListDTO are read through readVirtual instead.
     */
    public List<IVirtual> readVirtualCol(IVirtualType type, Map<String,String[]> parms)
        	throws UnsupportedOperationException, TeamRepositoryException
        {
    		throw new UnsupportedOperationException(NLS.bind(Messages.getString("ScmDtoCrudService.1"), getTypeName(type))); //$NON-NLS-1$
        }

    /**
     * The optional owner query parameter is an item URI. It is resolved to a handle, and the cast
     * requires it to name an auditable item. Without it, ownerItemId stays unset and the service
     * receives no owner filter.
     */
    private IVirtual readComponentCol(Location loc) throws TeamRepositoryException {
        ParmsGetComponents restParms = new ParmsGetComponents();
        Map<String, String[]> parms = loc.getQueryParms();
        IAuditableHandle ownerHandle = (IAuditableHandle) toHandle(getSingleParm(parms, "owner")); //$NON-NLS-1$
        if (ownerHandle != null) {
            restParms.ownerItemId = ownerHandle.getItemId().getUuidValue();
        }
        ComponentListDTO dto = getScmRestService().getComponents(restParms);
        ((VirtualImpl) dto).setLocation(loc.toString());
        // The returned DTO carries the request location, query string included, as set just above.
        return dto;
    }

    /**
     * A null URI gives a null handle, so a missing optional parameter simply yields no filter. A
     * malformed URI becomes an IllegalArgumentException rather than a checked exception.
     */
    private IItemHandle toHandle(String uri) throws TeamRepositoryException {
        if (uri == null)
            return null;
        try {
            return Location.location(new URI(uri)).getItemHandle();
        } catch (URISyntaxException e1) {
            throw new IllegalArgumentException("Invalid uri for owner: " + uri); //$NON-NLS-1$
        }
    }

    /**
     * Unlike the other readers, the workspace parameter goes to the service as the raw string, not
     * through toHandle. When it is absent, workspaceItemId is null.
     */
    private List<IItem> readBaselineSetCol(Map<String,String[]> parms)
        throws TeamRepositoryException {
    	ParmsGetBaselineSets restParms = new ParmsGetBaselineSets();
    	restParms.workspaceItemId = getSingleParm(parms, "workspace"); //$NON-NLS-1$
		return toItemList(getScmRestService().getBaselineSets(restParms));
    }

    /**
     * owner and projectArea are independent optional filters, each given as an item URI and
     * reduced to its UUID string. Either, both or neither may be present.
     */
    private WorkspaceListDTO readWorkspaceList(Location loc) throws TeamRepositoryException {
    	Map<String, String[]> parms = loc.getQueryParms();
		ParmsGetWorkspaces restParms = new ParmsGetWorkspaces();
		IItemHandle ownerHandle = toHandle(getSingleParm(parms, "owner")); //$NON-NLS-1$
		if (ownerHandle != null) {
			restParms.ownerItemId = ownerHandle.getItemId().getUuidValue();
		}
		IItemHandle projectAreaHandle = toHandle(getSingleParm(parms, "projectArea")); //$NON-NLS-1$
		if (projectAreaHandle != null) {
			restParms.projectAreaItemId = projectAreaHandle.getItemId().getUuidValue();
		}
		WorkspaceListDTO dto = getScmRestService().getWorkspaces(restParms);
		((VirtualImpl) dto).setLocation(loc.toString());
		return dto;
    }
    
    /**
     * Only the first path segment is used, as the workspace item id. For a path a/b, the id is "a"
     * and "b" is ignored; an empty path is rejected.
     */
    private WorkspaceDTO readWorkspace(Location loc) throws TeamRepositoryException {
        // get the path segments
        IPath path = new Path(loc.getVirtualPath());
        if (path.segmentCount() < 1)
            throw new IllegalArgumentException("Path does not meet the form: /{workspaceItemId}"); //$NON-NLS-1$
        ParmsGetWorkspace restParms = new ParmsGetWorkspace();
        restParms.workspaceItemId = path.segment(0);
        WorkspaceDTO dto = getScmRestService().getWorkspace(restParms);
        // setMeta must run after the service call because it reads the workspace carried in the
        // returned DTO.
        setMeta(dto);
        return dto;
    }

    /**
     * The etag is the workspace state id, so it differs whenever the service reports a different
     * state. The location is rebuilt from the virtual type and the workspace item id, not copied
     * from the request, so query parameters are not part of it.
     */
    private void setMeta(WorkspaceDTO dto) {
        ((VirtualImpl) dto).setEtag(dto.getWorkspace().getStateId().getUuidValue());
        ((VirtualImpl) dto).setLocation(Location.pathLocation(dto.getVirtualType(), null, new String[] { dto.getWorkspace()
                .getItemId().getUuidValue() }).toString());
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the service's array, so callers cannot add
     * or remove elements.
     */
    private List<IItem> toItemList(IItem[] items) {
        return Arrays.asList(items);
    }

    /**
     * A parameter that is absent or has an empty value array yields null. Exactly one value is
     * returned as is, and more than one is an error. For example, n=[5] gives "5", while n=[5,6]
     * throws IllegalArgumentException.
     */
    private String getSingleParm(Map<String, String[]> parms, String parmName) {
        String[] vals = parms.get(parmName);
        if (vals != null && vals.length > 0) {
            if (vals.length > 1)
                throw new IllegalArgumentException(NLS.bind(Messages.getString("ScmDtoCrudService.2"), parmName)); //$NON-NLS-1$
            return vals[0];
        }
        return null;
    }

    /**
     * Dispatch compares the virtual type's simple name with each DTO class's simple name in turn,
     * and the first match wins. A name with no reader ends in UnsupportedOperationException.
     */
    public IVirtual readVirtual(Location loc) throws TeamRepositoryException {
        String name = loc.getVirtualType().getName();
        if (name.equals(SnapshotDTO.class.getSimpleName())) {
            return readSnapshot(loc);
        }
        if (name.equals(VersionableDTO.class.getSimpleName())) {
            return readVersionable(loc);
        }
        if (name.equals(WorkspaceDTO.class.getSimpleName())) {
            return readWorkspace(loc);
        }
        if (name.equals(WorkspaceListDTO.class.getSimpleName())) {
            return readWorkspaceList(loc);
        }
        if (name.equals(ComponentListDTO.class.getSimpleName())) {
            return readComponentCol(loc);
        }
        if (name.equals(HistoryDTO.class.getSimpleName())) {
            return readHistory(loc);
        }
        if (name.equals(ChangeSetDTO.class.getSimpleName())) {
            return readChangeSet(loc);
        }
        if (name.equals(ChangeSetPlusDTO.class.getSimpleName())) {
            return readChangeSetPlus(loc);
        }
        String versionablePlusDtoSimpleName = VersionablePlusDTO.class.getSimpleName();
        if (name.equals(versionablePlusDtoSimpleName)) {
            return readVersionablePlus(loc);
        }
        String historyPlusDtoSimpleName = HistoryPlusDTO.class.getSimpleName();
        if (name.equals(historyPlusDtoSimpleName)) {
            return readHistoryPlus(loc);
        }
        throw new UnsupportedOperationException(NLS.bind(Messages.getString("ScmDtoCrudService.3"), name)); //$NON-NLS-1$
    }

    /**
     * The DTO is stamped with the request location rather than a canonical one.
     */
    private HistoryDTO readHistory(Location loc) throws TeamRepositoryException {
        ParmsGetHistory restParms = computeHistoryParms(loc);
        HistoryDTO dto = getScmRestService().getHistory(restParms);
        ((VirtualImpl) dto).setLocation(loc.toString());
        return dto;
    }

    /**
     * workspace and component are optional item URIs reduced to UUID strings. last, first and n
     * are copied as strings, unparsed and unvalidated here.
     */
    private ParmsGetHistory computeHistoryParms(Location loc) throws TeamRepositoryException {
        IPath path = new Path(loc.getVirtualPath());
        Map<String, String[]> parms = loc.getQueryParms();
        IItemHandle workspaceHandle = toHandle(getSingleParm(parms, "workspace")); //$NON-NLS-1$
        IItemHandle componentHandle = toHandle(getSingleParm(parms, "component")); //$NON-NLS-1$

        ParmsGetHistory restParms = new ParmsGetHistory();
        if(workspaceHandle != null) {
            restParms.workspaceItemId = workspaceHandle.getItemId().getUuidValue();
        }
        if (componentHandle != null) {
            restParms.componentItemId = componentHandle.getItemId().getUuidValue();
        }
        restParms.last = getSingleParm(parms, "last");  //$NON-NLS-1$
        restParms.first = getSingleParm(parms, "first");  //$NON-NLS-1$
        restParms.n = getSingleParm(parms, "n");  //$NON-NLS-1$
        int segmentCount = path.segmentCount();
        switch (segmentCount) {
        // no path segments, only query parms
        case 0:
            break;
        // a single segment is taken as a versionable uuid
        case 1: {
            // A single segment that parses as a UUID becomes the oid
            // "com.ibm.team.scm.Versionable/" followed by the UUID. Both the try and the catch
            // break, so control never falls into the default case.
            try {
                UUID uuid = UUID.valueOf(path.segment(0));
                restParms.oid = new StringBuilder("com.ibm.team.scm.Versionable/").append(uuid.getUuidValue()).toString(); //$NON-NLS-1$
                break;
            } catch (IllegalArgumentException e) {
                // not a uuid; the segment is ignored
                break;
            }
        }
        // Two or more path segments are rejected. For example, a/b throws even when both parts are
        // UUIDs.
        default:
            throw new IllegalArgumentException("Invalid path: " + path); //$NON-NLS-1$
        }
        return restParms;
    }

    /**
     * The history-plus variant leaves path parsing to IScmRestService2 and only stamps the request
     * location on the result.
     */
    private HistoryPlusDTO readHistoryPlus(Location loc) throws TeamRepositoryException {
        ParmsGetHistoryPlus restParms = computeHistoryPlusRestParms(loc);
        HistoryPlusDTO dto = getScmRestService2().getHistoryPlus(restParms);
        String locString = loc.toString();
        ((VirtualImpl) dto).setLocation(locString);
        return dto;
    }

    private ParmsGetHistoryPlus computeHistoryPlusRestParms(Location loc) throws TeamRepositoryException {
        ParmsGetHistoryPlus restParms = new ParmsGetHistoryPlus();
        // The whole virtual path is passed through unparsed; only the paging parameters come from
        // the query string.
        restParms.path = loc.getVirtualPath();
        Map<String, String[]> parms = loc.getQueryParms();
        restParms.last = getSingleParm(parms, "last");  //$NON-NLS-1$
        restParms.first = getSingleParm(parms, "first");  //$NON-NLS-1$
        restParms.n = getSingleParm(parms, "n");  //$NON-NLS-1$
        return restParms;
    }

    /**
     * The path must hold exactly one segment, the change set item id. Zero or several segments
     * throw before any service call, while the workspace filter stays optional.
     */
    private ChangeSetDTO readChangeSet(Location loc) throws TeamRepositoryException {
        IPath path = new Path(loc.getVirtualPath());
        Map<String, String[]> parms = loc.getQueryParms();
        IItemHandle workspaceHandle = toHandle(getSingleParm(parms, "workspace")); //$NON-NLS-1$
 
        ParmsGetChangeSet restParms = new ParmsGetChangeSet();
        if(workspaceHandle != null) {
            restParms.workspaceItemId = workspaceHandle.getItemId().getUuidValue();
        }
        int segmentCount = path.segmentCount();
        switch (segmentCount) {
        case 1: {
            restParms.changeSetItemId = path.segment(0);
            ChangeSetDTO dto = getScmRestService().getChangeSet(restParms);
            ((VirtualImpl) dto).setLocation(loc.toString());
            return dto;
        }
        default:
            throw new IllegalArgumentException("Invalid path: " + path); //$NON-NLS-1$
        }
    }

    /**
     * The whole virtual path is handed to IScmRestService2. Its result pairs the DTO with a change
     * set, and only the DTO is stamped and returned.
     */
    private ChangeSetPlusDTO readChangeSetPlus(Location loc) throws TeamRepositoryException {
        ParmsGetChangeSetPlus parms = new ParmsGetChangeSetPlus();
        parms.changeSetPath = loc.getVirtualPath();
        ChangeSetPlusDTOAndChangeSet result = getScmRestService2().getChangeSetPlus(parms);
        ((VirtualImpl) result.changeSetPlusDTO).setLocation(loc.toString());
        return result.changeSetPlusDTO;
    }
    
    private VersionableDTO readVersionable(Location loc) throws TeamRepositoryException {
        ParmsGetVersionable restParms = computeVersionableRestParms(loc);
        VersionableDTO dto = getScmRestService().getVersionable(restParms);
        ((VirtualImpl) dto).setLocation(loc.toString());
        return dto;
    }

    /**
     * Three path forms are accepted. An empty path addresses the root "/". A first segment
     * starting with "~" gives a path by name, and anything else is read as one or two UUID
     * segments. A component is always required, while a workspace is optional.
     */
    private ParmsGetVersionable computeVersionableRestParms(Location loc) throws TeamRepositoryException {
        IPath path = new Path(loc.getVirtualPath());
        Map<String, String[]> parms = loc.getQueryParms();
        String workspaceId = getSingleParm(parms, "workspace");  //$NON-NLS-1$
        // a workspace uri without an item id means no workspace

        if (workspaceId != null && (workspaceId.endsWith("orkspace/") || workspaceId.endsWith("orkspace")))  //$NON-NLS-1$ //$NON-NLS-2$
            workspaceId = null;
        IItemHandle workspaceHandle = workspaceId != null ? toHandle(workspaceId)  : null;
        IItemHandle componentHandle = toHandle(getSingleParm(parms, "component"));  //$NON-NLS-1$
        // Without a component the request cannot be resolved, so it fails before the service is
        // called.
        if (componentHandle == null)
            throw new IllegalArgumentException("Missing component query arg");  //$NON-NLS-1$
        ParmsGetVersionable restParms = new ParmsGetVersionable();
        restParms.workspaceItemId = workspaceHandle != null ? workspaceHandle.getItemId().getUuidValue() : null;
        restParms.componentItemId = componentHandle.getItemId().getUuidValue();
        // In the "~" form, substring(1) drops the first character of the path string, and a
        // leading "/" is then ensured. For the string ~/src/a.java this gives /src/a.java, and for
        // ~src it gives /src.
        if (path.isEmpty()) {
            restParms.path = "/";  //$NON-NLS-1$
        } else if (path.segment(0).startsWith("~")) {  //$NON-NLS-1$
            restParms.path = path.toString().substring(1);
            if (!restParms.path.startsWith("/"))  //$NON-NLS-1$
                restParms.path = new StringBuilder("/").append(restParms.path).toString();  //$NON-NLS-1$
        } else {
            restParms.oid = toVersionableOid(path);
        }
        return restParms;
    }

    /**
     * The same request location is set on the nested VersionableDTO and on the outer DTO, so both
     * report where they were read from.
     */
    private VersionablePlusDTO readVersionablePlus(Location loc) throws TeamRepositoryException {
        ParmsGetVersionablePlus restParms = computeVersionablePlusRestParms(loc);
        VersionablePlusDTO dto = getScmRestService2().getVersionablePlus(restParms);
        String locString = loc.toString();
        ((VirtualImpl) dto.getVersionableDTO()).setLocation(locString);
        ((VirtualImpl)(dto)).setLocation(locString);
        return dto;
    }

    /**
     * The virtual path is only checked to be non-empty and is passed on whole. A null or empty
     * path throws before any service call.
     */
    private ParmsGetVersionablePlus computeVersionablePlusRestParms(Location loc) {
        ParmsGetVersionablePlus restParms = new ParmsGetVersionablePlus();
        String path = loc.getVirtualPath();
        if (path == null || path.length() == 0)
            throw new IllegalArgumentException("path for versionable must not be null or empty");
        restParms.versionablePath = path;
        return restParms;
    }

    /**
     * One segment gives "com.ibm.team.scm.Versionable/" plus the UUID, and two segments append "/"
     * and a second UUID. Each segment goes through UUID.valueOf first, and three or more segments
     * are rejected.
     */
    private String toVersionableOid(IPath path) {
        String typePrefix = "com.ibm.team.scm.Versionable/";  //$NON-NLS-1$
        if (path.segmentCount() == 1) {
            return new StringBuilder(String.valueOf(typePrefix)).append(UUID.valueOf(path.segment(0))
                    .getUuidValue()).toString();
        }
        if (path.segmentCount() == 2) {
            return new StringBuilder(String.valueOf(typePrefix)).append(UUID.valueOf(path.segment(0)).getUuidValue())
                    .append("/").append(UUID.valueOf(path.segment(1)).getUuidValue()).toString(); //$NON-NLS-1$
        }
        throw new IllegalArgumentException("Invalid path for versionable: " + path); //$NON-NLS-1$
    }

    /**
     * snapshotItemId is taken from the query string as is. It is null when absent, and the service
     * decides what that means.
     */
    public SnapshotDTO readSnapshot(Location loc) throws TeamRepositoryException {
        ParmsGetSnapshot restParms = new ParmsGetSnapshot();
        restParms.snapshotItemId = getSingleParm(loc.getQueryParms(), "snapshotItemId"); //$NON-NLS-1$
        SnapshotDTO dto = getScmRestService2().getSnapshot(restParms);
        String locString = loc.toString();
        ((VirtualImpl) dto).setLocation(locString);
        return dto;
    }
}
