/*
 * Content service interface that extends IContentService with three operations. One puts content
 * under a caller-supplied content ID and parent, with length, digest and an update flag. One
 * checks whether a content ID exists. One retrieves content by string ID and streams it to a
 * receiver.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.IOException;
import java.io.InputStream;

public interface IScmImportContentService extends IContentService {

	public Content doPut(String mimeType, String encoding, LineDelimiter lineDelimiter,
			UUID contentId, UUID parentContent, InputStream inputStream, long length, HashCode digest, boolean isUpdate)
			throws IOException, TeamRepositoryException;

	public boolean contentExists(UUID contentId) throws TeamRepositoryException;
	
	public void getWithReceiverApplicationManaged(String contentId, IDirectWritingContentService.ITeamContentReceiver receiver) throws IOException, TeamRepositoryException; 
}
