// Stand-in for the host platform: maps the stored (location independent) form of repository
// URLs to the URLs of this server and back.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IJPIMappingService {

    /** The URL of the stored form, or null when it maps to none. */
    String jpiToUrl(String jpi) throws TeamRepositoryException;

    /** The stored form of the URL, or null when it maps to none. */
    String urlToJpi(String url) throws TeamRepositoryException;
}
