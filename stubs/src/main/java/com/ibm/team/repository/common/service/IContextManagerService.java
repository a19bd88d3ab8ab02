// Stand-in for the host platform: read access by context: whether the repository limits reading
// to the members of an item's context (project area, team area or custom context), and whether the
// current user is one.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IContextManagerService {

    boolean isReadPermissionEnabled() throws TeamRepositoryException;

    /** Whether the current user may read in the context with the item id {@code contextId}. */
    boolean isUserInContext(UUID contextId) throws TeamRepositoryException;
}
