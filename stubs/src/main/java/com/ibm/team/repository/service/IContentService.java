// Stand-in for the host platform: the content service that stores and hands out contents (the
// bytes of files) by content id.
package com.ibm.team.repository.service;

import java.io.IOException;
import java.io.OutputStream;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamContent;

public interface IContentService {

    /** The content that {@code uri} (its content id) names. */
    TeamContent get(String uri) throws IOException, TeamRepositoryException;

    /** Stores the bytes of {@code content} under its content id. */
    void put(TeamContent content) throws IOException, TeamRepositoryException;

    /** Hands the content with the given id to {@code receiver}. */
    void getWithReceiver(String contentId, IDirectWritingContentService.ITeamContentReceiver receiver)
            throws IOException, TeamRepositoryException;

    /** Writes the bytes of {@code content} to {@code out}. */
    void retrieveContent(IContent content, OutputStream out) throws IOException, TeamRepositoryException;
}
