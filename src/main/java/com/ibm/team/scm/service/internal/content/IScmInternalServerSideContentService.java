package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.InputStream;

/**
 * Internal operations of the server side content service.
 **/
public interface IScmInternalServerSideContentService extends IServerSideVersionedContentService {
	/**
	 * Persists the <code>stream</code> of content for the given versioned content metadata and item.
	 *
	 * @param vc
	 *            the {@link VersionedContent} metadata to be persisted.
	 * @param item
	 *            the item associated with this versioned content.
	 * @param stream
	 *            the stream from which the data can be copied.
	 * @param encrypted
	 *            whether this content has already been encrypted.
	 * @throws TeamRepositoryException
	 *             if the transfer or storing of the metadata failed.
	 */
	void storeContentForItemInTransaction(VersionedContent vc, IVersionable item, InputStream stream, boolean encrypted) throws TeamRepositoryException;

	/**
	 * Stores the content read from the given stream.
	 *
	 * @param contentHash
	 *            the content hash
	 * @param size
	 *            the length of the input stream
	 * @param previousContentHash
	 *            the previous revision content hash, or <code>null</code> if this is a new file.
	 * @param inputStream
	 *            the stream from which the data can be copied.
	 * @param compressData
	 *            if <code>true</code>, compress the data when storing it.
	 * @throws TeamRepositoryException
	 *             if the transfer or storing of the metadata failed.
	 */
	void storeContentInTransaction(ContentHash contentHash, long size, ContentHash previousContentHash, InputStream inputStream, boolean compressData)
			throws TeamRepositoryException;

	/**
	 * Stores migrated content along with its uncompressed length.
	 *
	 * @param uncompressedHash
	 *            the hash of the uncompressed content.
	 * @param destlength
	 *            the uncompressed length.
	 * @param sourcelength
	 *            the possibly compressed length
	 * @param uncompressedPredecessorHash
	 *            the uncompressed hash of the predecessor in the delta chain.
	 * @param compressionMethod
	 *            the compression method.
	 * @param proceedOnDuplicatedFiles
	 *            whether to continue on duplicated content
	 * @param source
	 *            the data to store
	 * @throws TeamRepositoryException
	 *             if the transfer or storing of the metadata failed.
	 */
	public void storeContentForMigration(ContentHash uncompressedHash, long destlength, long sourcelength, ContentHash uncompressedPredecessorHash,
			CompressionMethod compressionMethod, boolean proceedOnDuplicatedFiles, InputStream source) throws TeamRepositoryException;

	/**
	 * Records the deletion of the content with the given hash for the given item and state, using
	 * the supplied data mediator.
	 */
	void storeDeletionRecord(IContributorHandle contributorHandle, long itemId, long stateId, ContentHash contentHash, IRdbRepositoryDataMediator dataOps)
			throws InternalRepositoryException, TeamRepositoryException;
}
