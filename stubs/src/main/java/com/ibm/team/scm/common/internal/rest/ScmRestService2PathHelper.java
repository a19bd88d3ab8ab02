// Stand-in for the source-control API library: builds the REST paths that name workspaces,
// components, baselines, snapshots, change sets and files, in the form the REST path parser reads
// ("workspaceId/<id>/componentId/<id>/path/<segments>" or ".../id/<encoded item location>").
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.io.UnsupportedEncodingException;

public class ScmRestService2PathHelper {

    public ScmRestService2PathHelper() {
    }

    /**
     * The paths built here are relative to the REST service, so the service root given here is not
     * part of them.
     */
    public ScmRestService2PathHelper(String serviceRoot) {
    }

    /** The path of the items in the given order, for example "workspaceId/W/componentId/C". */
    public String computeUriPath(IItemHandle... handles) throws TeamRepositoryException {
        StringBuilder sb = new StringBuilder();
        for (IItemHandle handle : handles) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segments(handle));
        }
        return sb.toString();
    }

    /** The path of a file or folder by its id; without a workspace, it is read in the component alone. */
    public String computeVersionableUriPath(IWorkspaceHandle workspace, IComponentHandle component, IVersionableHandle versionable)
            throws TeamRepositoryException {
        return workspace == null ? computeUriPath(component, versionable) : computeUriPath(workspace, component, versionable);
    }

    /** The path of a file or folder by its path segments, which must already be URL-encoded. */
    public String computeVersionableUriPathUsingEncodedSegments(IWorkspaceHandle workspace, IComponentHandle component,
            String[] encodedSegments) throws TeamRepositoryException {
        StringBuilder sb = new StringBuilder(workspace == null ? computeUriPath(component) : computeUriPath(workspace, component));
        sb.append("/path"); //$NON-NLS-1$
        for (String segment : encodedSegments) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }

    private String segments(IItemHandle handle) throws TeamRepositoryException {
        if (handle instanceof IVersionableHandle) {
            return "id/" + encodedLocation(handle); //$NON-NLS-1$
        }
        String id = handle.getItemId().getUuidValue();
        if (handle instanceof IWorkspaceHandle) {
            boolean stream = handle instanceof IWorkspace && ((IWorkspace) handle).isStream();
            return (stream ? "streamId/" : "workspaceId/") + id; //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (handle instanceof IComponentHandle) {
            return "componentId/" + id; //$NON-NLS-1$
        }
        if (handle instanceof IBaselineHandle || handle instanceof IBaselineSetHandle) {
            return "baselineId/" + id; //$NON-NLS-1$
        }
        if (handle instanceof IChangeSetHandle) {
            return "changeSetId/" + id; //$NON-NLS-1$
        }
        throw new IllegalArgumentException("no REST path for item type " + handle.getItemType().getName()); //$NON-NLS-1$
    }

    private String encodedLocation(IItemHandle handle) throws TeamRepositoryException {
        Location location = handle.hasStateId() ? Location.stateLocation(handle, null) : Location.itemLocation(handle, null);
        try {
            return LocationUtil.encode(location.toRelativeUri().toString());
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }
}
