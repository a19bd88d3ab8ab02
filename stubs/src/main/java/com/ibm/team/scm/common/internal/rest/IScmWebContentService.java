// Stand-in for the source-control API library: the web service that reads and stores file content
// by its content URI.
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;

import java.io.IOException;

public interface IScmWebContentService {

    TeamContent get(String uri) throws IOException, TeamRepositoryException;

    void put(TeamContent teamContent) throws IOException, TeamRepositoryException;
}
