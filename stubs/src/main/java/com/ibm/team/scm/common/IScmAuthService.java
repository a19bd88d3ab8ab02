// Stand-in for the source-control API library: the service that hands out and checks the source-control
// authentication tokens (for requests between repositories).
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IScmAuthService {

    String createAuthToken(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
}
