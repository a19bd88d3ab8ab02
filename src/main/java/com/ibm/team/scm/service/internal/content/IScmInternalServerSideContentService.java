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
	 * @param writtenClaimThisTransaction
	 *            whether a claim on this content was already written in this transaction.
	 * @throws TeamRepositoryException
	 *             if the transfer or storing of the metadata failed.
	 */
	void storeContentForItemInTransaction(VersionedContent vc, IVersionable item, InputStream stream, boolean writtenClaimThisTransaction) throws TeamRepositoryException;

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
	 * @param writtenClaimThisTransaction
	 *            whether a claim on this content was already written in this transaction.
	 * @throws TeamRepositoryException
	 *             if the transfer or storing of the metadata failed.
	 */
	void storeContentInTransaction(ContentHash contentHash, long size, ContentHash previousContentHash, InputStream inputStream, boolean writtenClaimThisTransaction)
			throws TeamRepositoryException;

	/**
	 * Stores migrated content along with its uncompressed length.
	 *
	 * @param uncompressedHash
	 *            the hash of the uncompressed content.
	 * @param storedLength
	 *            the possibly compressed length
	 * @param realLength
	 *            the uncompressed length.
	 * @param uncompressedPredecessorHash
	 *            the uncompressed hash of the predecessor in the delta chain.
	 * @param compressionMethod
	 *            the compression method.
	 * @param deleted
	 *            whether the data is the record of deleted content
	 * @param source
	 *            the data to store
	 * @throws TeamRepositoryException
	 *             if the transfer or storing of the metadata failed.
	 */
	public void storeContentForMigration(ContentHash uncompressedHash, long storedLength, long realLength, ContentHash uncompressedPredecessorHash,
			CompressionMethod compressionMethod, boolean deleted, InputStream source) throws TeamRepositoryException;

	/**
	 * Records the deletion, by the given contributor at the given time, of the content with the
	 * given hash and size, using the supplied data mediator.
	 */
	void storeDeletionRecord(IContributorHandle contributorHandle, long deletedOn, long contentSize, ContentHash contentHash, IRdbRepositoryDataMediator dataOps)
			throws InternalRepositoryException, TeamRepositoryException;
}
