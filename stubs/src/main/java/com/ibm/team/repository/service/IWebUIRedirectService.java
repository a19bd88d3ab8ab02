// Stand-in for the host platform: maps a location to the URL of its page in the web UI.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IWebUIRedirectService {

    /** The web UI URL of {@code location}, or null when it has none. */
    String getWebUIURI(Location location) throws TeamRepositoryException;
}
