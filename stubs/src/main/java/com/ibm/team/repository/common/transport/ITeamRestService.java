// Stand-in for the host platform: marks a service that answers REST requests under its path.
package com.ibm.team.repository.common.transport;

public interface ITeamRestService {
}
