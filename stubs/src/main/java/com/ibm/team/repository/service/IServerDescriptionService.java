// Stand-in for the host platform: describes the server: the root of its public URIs.
package com.ibm.team.repository.service;

public interface IServerDescriptionService {

    /** The root of the server's public URIs, or null when none is configured. */
    String getPublicUriRoot();
}
