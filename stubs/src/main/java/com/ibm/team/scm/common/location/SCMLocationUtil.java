// Stand-in for the source-control API library: the strings that name items in locations and web
// links: the item id, the item type ("namespace.TypeName") and the encoded relative location of a
// versionable (one URL path segment).
package com.ibm.team.scm.common.location;

import java.io.UnsupportedEncodingException;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.scm.common.IVersionableHandle;

public final class SCMLocationUtil {

    private SCMLocationUtil() {
    }

    public static String getItemIdString(IItemHandle item) {
        return item.getItemId().getUuidValue();
    }

    public static String getItemTypeString(IItemHandle item) {
        IItemType type = item.getItemType();
        return type.getNamespaceURI() + '.' + type.getName();
    }

    /**
     * The relative location of the versionable (of its state when the handle has a state id),
     * encoded once more so that it fits in one path segment.
     */
    public static String getEncodedRelativeVersionableLocationSegment(IVersionableHandle versionable) throws TeamRepositoryException {
        Location location = versionable.hasStateId() ? Location.stateLocation(versionable, null) : Location.itemLocation(versionable, null);
        try {
            return LocationUtil.encode(location.toRelativeUri().toString());
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }
}
