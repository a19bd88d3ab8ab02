// Stand-in for the host platform: finds access groups.
package com.ibm.team.process.internal.common.service;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IAccessGroupService {

    /** The access group with this group context id, or null. */
    IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId) throws TeamRepositoryException;

    /**
     * The access groups whose names contain {@code searchString} (ignoring case), at most
     * {@code maxResults} of them.
     */
    IAccessGroup[] getAvailableAccessGroups(IProgressMonitor monitor, String searchString, int maxResults)
            throws TeamRepositoryException;
}
