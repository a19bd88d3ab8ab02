// Stand-in for the host platform: resolves a location (URI) to the item it names.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILocationService {

    /** The item {@code location} names; throws ItemNotFoundException when there is none. */
    IItemHandle resolveItem(Location location, String[] properties) throws TeamRepositoryException;
}
