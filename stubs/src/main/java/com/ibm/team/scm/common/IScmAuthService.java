// Stand-in for the source-control API library: the service that hands out and checks the source-control
// authentication tokens (for requests between repositories).
package com.ibm.team.scm.common;

public interface IScmAuthService {
}
