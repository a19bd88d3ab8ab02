// Stand-in for the host platform: says whether the repository only allows reading.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IReadOnlyModeService {

    boolean isReadOnlyMode();

    /** Throws when the repository only allows reading. */
    void assertNotReadOnlyMode() throws TeamRepositoryException;
}
