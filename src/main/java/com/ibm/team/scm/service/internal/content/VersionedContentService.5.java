package com.ibm.team.scm.service.internal.content;

import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthCheckingInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthLimitedInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.internal.repository.rcp.util.StringCoder;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class VersionedContentService extends TeamRawService implements IVersionedContentService, IScmInternalServerSideContentService {

	private double MINIMUM_DELTA_COMPRESSION_RATIO;
	private long MINIMUM_DELTA_COMPRESSION_SIZE;
	private long MAXIMUM_IN_MEMORY_SIZE;

	/*
	 * Size of each content chunk row written by persistStream.
	 */
	private int MAX_CHUNK_SIZE;
	private long MAX_CONTENT_SIZE;
	
	private boolean USE_GZIP_COMPRESSION = true;

	private String INSERT_CONTENT_STMT;

	private String INSERT_CLAIM_STMT;
	
	/**
	 * One row's metadata. When compressionMethod is DELTA, deltaPredecessor is the hash the stored
	 * bytes depend on.
	 */
	private static class ContentInfo {
		ContentHash hash;
		long size;
		ContentHash deltaPredecessor;
		long compressedSize;
		CompressionMethod compressionMethod;
		boolean deleted;
	}

	/**
	 * Uses raw deflate with no zlib header or trailer. The Deflater holds native memory, so it is
	 * ended when the stream closes, or right away if the stream cannot be built.
	 */
	private DeflaterOutputStream getDeflaterStream(OutputStream out) {
		boolean success = false;
		Deflater def = new Deflater(Deflater.BEST_COMPRESSION, true);
		DeflaterOutputStream result;
		try {
			result=	new DeflaterOutputStream(out, def, 8192) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						def.end();
					}
				}
			};
			success = true;
		} finally {
			if (! success) {
				def.end();
			}
		}
		return result;
	}
	
	/**
	 * Checks permissions before reading the row. A missing row and a deleted row raise different
	 * exceptions.
	 */
	public long getContentLength(final IVersionableHandle v, final ContentHash contentHash) throws TeamRepositoryException {
		if (contentHash == null) {
			throw new IllegalArgumentException("Content cannot be null.");
		}
		return (Long) runInPossiblyExistingTransaction(true,
			new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
					checkPermissions(v, contentHash, rdbMediator);
					Map<ContentHash,ContentInfo> infos = fetchContentInfos(Collections.singleton(contentHash), rdbMediator);
					ContentInfo info = infos.get(contentHash);
					if (info == null) {
						throw new VersionedContentNotFound(Messages.getString("VersionedContentService.ContentNotFound"), contentHash); //$NON-NLS-1$
					}
					if (info.deleted) {
						throw new VersionedContentDeleted(Messages.getString("VersionedContentService.4"), contentHash); //$NON-NLS-1$
					}
					return info.size;
				}
			});
	}

	/**
	 * Same as getContentLength but runs no permission check.
	 */
	public long getContentLengthTrusted(final ContentHash contentHash) throws TeamRepositoryException {
		if (contentHash == null) {
			throw new IllegalArgumentException("Content cannot be null.");
		}
		return (Long) runInPossiblyExistingTransaction(true,
			new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					Map<ContentHash,ContentInfo> infos = fetchContentInfos(Collections.singleton(contentHash), (IRdbRepositoryDataMediator) txMediator);
					ContentInfo info = infos.get(contentHash);
					if (info == null) {
						throw new VersionedContentNotFound(Messages.getString("VersionedContentService.ContentNotFound"), contentHash); //$NON-NLS-1$
					}
					if (info.deleted) {
						throw new VersionedContentDeleted(Messages.getString("VersionedContentService.4"), contentHash); //$NON-NLS-1$
					}
					return info.size;
				}
			});
	}
	
	private static final IRepositoryRunnable<IRepositoryDataMediator> mediatorFetcher = new IRepositoryRunnable<IRepositoryDataMediator>() {			
		public IRepositoryDataMediator run(IRepositoryDataMediator txMediator) throws TeamRepositoryException { return txMediator; }
	};

	/**
	 * txnType true asks for a read-only transaction. When the current type is neither 1 nor 2, or
	 * is 2 and a read-only run is wanted, the runnable runs against the mediator of a fresh
	 * read-only transaction. When the type is 1, or is 2 and a write is wanted, the whole runnable
	 * runs inside runInTransaction with txnType.
	 */
	private <T> T runInPossiblyExistingTransaction(boolean txnType, IRepositoryRunnable<T> r) throws TeamRepositoryException {
		IInternalTransactionService txnSvc = getInternalTransactionService();
		int currentType = txnSvc.currentTransactionType();
		// Types 1 and 2 (the latter only when txnType is false) get their own transaction;
		// otherwise the current mediator is reused
		if (currentType != 1 && (currentType != 2 || txnType))
		{
			// The mediator fetched here outlives the transaction that produced it, and r runs
			// after that call has returned.
			IRepositoryDataMediator mediator = (IRepositoryDataMediator) txnSvc.runInTransaction(true, mediatorFetcher);
			return r.run(mediator);
		} else {
			return txnSvc.runInTransaction(txnType, r);
		}
	}

	/**
	 * Logs the access and returns the content without any permission check.
	 */
	public void fetchContentTrusted(final IVersionableHandle v, final ContentHash contentHash, final OutputStream out) throws TeamRepositoryException {
		if (out == null) {
			throw new IllegalArgumentException("Output Stream cannot be null."); //$NON-NLS-1$
		}
		if (contentHash == null) {
			throw new IllegalArgumentException("Content cannot be null."); //$NON-NLS-1$
		}
		runInPossiblyExistingTransaction(true,
			new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					logAccess(v, contentHash, (IRdbRepositoryDataMediator) txMediator);
					doRetrieveContent(contentHash, out, (IRdbRepositoryDataMediator) txMediator);
					return null;
				}
			});
	}
	
	public void fetchContent(final IVersionableHandle v, final ContentHash contentHash, final OutputStream out) throws TeamRepositoryException {
		// A null handle is allowed, but a handle without a state id is not.
		if (v != null && ! v.hasStateId()) {
			throw new IllegalArgumentException("Versionable handle must have state id");
		}
		if (out == null) {
			throw new IllegalArgumentException("Output Stream cannot be null."); //$NON-NLS-1$
		}
		if (contentHash == null) {
			throw new IllegalArgumentException("Content cannot be null."); //$NON-NLS-1$
		}
		runInPossiblyExistingTransaction(true,
			new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
					checkPermissions(v, contentHash, rdbMediator);
					logAccess(v, contentHash, rdbMediator);
					doRetrieveContent(contentHash, out, rdbMediator);
					return null;
				}
			});
	}

	/**
	 * Provider variant of fetchContentTrusted, also with no permission check.
	 */
	public void fetchContentWithProviderTrusted(final IVersionableHandle v, final ContentHash contentHash, final IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider) throws TeamRepositoryException {
		if (provider == null) {
			throw new IllegalArgumentException();
		}
		if (contentHash == null) {
			throw new IllegalArgumentException("Content cannot be null."); //$NON-NLS-1$
		}
		runInPossiblyExistingTransaction(true,
			new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
					logAccess(v, contentHash, rdbMediator);
					doRetrieveContent(contentHash, provider, rdbMediator);
					return null;
				}
			});
	}
	
	public void fetchContentWithProvider(final IVersionableHandle v, final ContentHash contentHash, final IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider) throws TeamRepositoryException {
		if (v != null && ! v.hasStateId()) {
			throw new IllegalArgumentException("Versionable handle must have state id");
		}
		if (provider == null) {
			throw new IllegalArgumentException();
		}
		if (contentHash == null) {
			throw new IllegalArgumentException("Content cannot be null."); //$NON-NLS-1$
		}
		runInPossiblyExistingTransaction(true,
			new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
					checkPermissions(v, contentHash, rdbMediator);
					logAccess(v, contentHash, rdbMediator);
					doRetrieveContent(contentHash, provider, rdbMediator);
					return null;
				}
			});
	}
	
	/**
	 * Stores under the fixed properties key "default" instead of a SHA-256 of a properties array.
	 */
	public void storeContentNoProperties(
		final ContentHash hash,
		final long length,
		final ContentHash predecessorHintHash,
		final InputStream in) throws TeamRepositoryException {
		
		// Don't store content if the service is read only		
		IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(getService(IReadOnlyModeService.class)).assertWritesAllowed();
		
		storeContent(hash, length, predecessorHintHash, in, "default");
	}
	
	public void storeContent(final ContentHash hash, final long length,
			final ContentHash predecessorHintHash, final InputStream in,
			final byte[] contentProperties) throws TeamRepositoryException {
		
		// Don't store content if the service is read only		
		IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(getService(IReadOnlyModeService.class)).assertWritesAllowed();
		
		String propertiesHash;
		try {
			// The claim records the encoded SHA-256 of contentProperties, not the bytes
			// themselves.
			propertiesHash = StringCoder.encode(MessageDigest.getInstance("SHA-256").digest(contentProperties));
		} catch (NoSuchAlgorithmException e) {
			throw new InternalRepositoryException(e);
		}
		storeContent(hash, length, predecessorHintHash, in, propertiesHash);
	}
	
	void storeContent(final ContentHash hash, final long length,
			final ContentHash predecessorHintHash, final InputStream in,
			final String propertiesHash) throws TeamRepositoryException {
		
		if (in == null) {
			throw new IllegalArgumentException("Input Stream cannot be null."); //$NON-NLS-1$
		}
		if (length < 0) {
			throw new IllegalArgumentException("Length cannot be negative."); //$NON-NLS-1$
		}
		if (hash == null) {
			throw new IllegalArgumentException();
		}
		// Checked before any transaction starts, so oversized content is rejected without touching
		// the database.
		if (length > MAX_CONTENT_SIZE) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("VersionedContentService.ContentTooLarge"), Long.valueOf(length), new Object[] {Long.valueOf(MAX_CONTENT_SIZE)})); 
		}
		// Runs as a write, so an existing type-1 or type-2 transaction is joined.
		runInPossiblyExistingTransaction(false,
			new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					try {
						internalStoreContent(hash, length, predecessorHintHash, propertiesHash, in, (IRdbRepositoryDataMediator) txMediator, false, false);
					} catch (IOException e) {
						throw new TeamRepositoryException(e);
					}
					return null;
				}
			});
	}

	private static void ensureDirectoryExists(File dirname) {
		if (dirname.exists()) {
			if (! dirname.isDirectory()) {
				throw new RuntimeException(NLS.bind(Messages.getString("VersionedContentService.TempdirIsNotADirectory"), dirname)); //$NON-NLS-1$
			}
		} else {
			if (! dirname.mkdirs()) {
				throw new RuntimeException(NLS.bind(Messages.getString("VersionedContentService.CouldNotCreateTempDirectory"), dirname)); //$NON-NLS-1$
			}
		}
	}

	private static void canWriteInDirectory(File dirName) {
		if (! dirName.canWrite()) {
			String message = NLS.bind(Messages.getString("VersionedContentService.ReadOnlyTempDirectory"), dirName); //$NON-NLS-1$
			throw new RuntimeException(message);
		}
	}

	/**
	 * Content of 8192 bytes or less is always buffered. Above MAXIMUM_IN_MEMORY_SIZE it never is.
	 * In between, it is buffered only if it fits in 1% of current free heap, e.g. 400000 bytes
	 * needs more than 40000000 free.
	 */
	private boolean okToBufferInMemory(long length) {
		if (length <= 8192) {
			// Small content is always buffered in memory
			return true;
		} else if (length > MAXIMUM_IN_MEMORY_SIZE) {
			return false;
		}
		long freeMemory = Runtime.getRuntime().freeMemory();
		// okay with a 1% limit 
		long onePct = freeMemory / 100;
		boolean ok = length <= onePct;
		return ok;
	}

	private int getLengthForInitialCompress(long length) {
		return (int) Math.min(length, 8192);
	}

	/**
	 * Deflates at most the first 8192 bytes as a sample, then resets the stream so the full upload
	 * can still be read from the start. A stream shorter than the sample throws EOFException.
	 */
	private boolean shouldGZipCompressContent(UnsynchronizedBufferedInputStream in, long length)
		throws IOException {
		if (in == null) {
			throw new IllegalArgumentException("Input Stream cannot be null."); //$NON-NLS-1$
		}
		if (! USE_GZIP_COMPRESSION) {
			return false; // no compression needed
		}
		
		int toRead = getLengthForInitialCompress(length);
		UnsynchronizedByteArrayOutputStream byteOut = new UnsynchronizedByteArrayOutputStream(toRead); 
		byte[] rawBuffer = new byte[toRead];
		// The mark limit leaves room beyond toRead so that reset stays valid after exactly toRead
		// bytes have been read.
		in.mark(toRead+2);
		for (int off = 0; off != toRead; ) {
			int read = in.read(rawBuffer, off, toRead - off);
			if (read == -1) {
				throw new EOFException();
			}
			off += read;
		}
		in.reset();
		DeflaterOutputStream gzipOuput = getDeflaterStream(byteOut);			
		try {
			gzipOuput.write(rawBuffer, 0, toRead);
		} finally {
			gzipOuput.close();
		}
		int gzippedLength = byteOut.size();
		// Compressed size over sample size, e.g. 8192 bytes that deflate to 2048 give 0.25. This
		// is compared against the delta-compression ratio threshold.
		double compressionRatio = ((double) gzippedLength) / toRead;
		if (compressionRatio <= MINIMUM_DELTA_COMPRESSION_RATIO) {
			return true;
		} else {
			return false;
		}
	}
	
	private void internalStoreContent(ContentHash hash, long length, ContentHash predecessorHintHash, 
			String propertiesHash, InputStream in, IRdbRepositoryDataMediator txMediator, boolean forImport, boolean writtenClaimThisTransaction) 
			throws IOException, TeamRepositoryException {
		
		in = new LengthCheckingInputStream(in, length);
		DigestComputingInputStream inHashComputed = ContentHash.getDigestComputingStream(in);

		// Imports write no contributor claim here, so writtenClaimThisTransaction keeps whatever
		// the caller passed.
		if (! forImport) {
			claimContentBeforeUpload(hash, propertiesHash, txMediator);
			writtenClaimThisTransaction = true;
		} 

		ArrayList<ContentHash> infosToFetch = new ArrayList<ContentHash>(2);
		infosToFetch.add(hash);
		if (predecessorHintHash != null) {
			infosToFetch.add(predecessorHintHash);
		}
		Map<ContentHash, ContentInfo> infos = fetchContentInfos(infosToFetch, txMediator);
		ContentInfo predecessorInfo = null;
		if (predecessorHintHash != null) {
			predecessorInfo = infos.get(predecessorHintHash);
			// Normal uploads refuse a missing or deleted predecessor hint, while imports drop a
			// deleted one and store without a delta base.
			if (! forImport) {
				if (predecessorInfo == null) {
					throw new TeamRepositoryException("Predecessor hint content does not exist " + predecessorHintHash); //$NON-NLS-1$
				} else if (predecessorInfo.deleted) {
					throw new VersionedContentDeleted(Messages.getString("VersionedContentService.3"), predecessorHintHash); //$NON-NLS-1$
				}
			} else if (predecessorInfo != null) {
				if (predecessorInfo.deleted) {
					predecessorInfo = null;
				}
			}
		}
		ContentInfo cInfo = infos.get(hash);
		// Existent but deleted row must be purged to make way for a fresh upload
		if (cInfo != null && cInfo.deleted) {
			deleteContentRows(hash, null, txMediator);
			cInfo = null;
		}
		// Content that already exists is not rewritten, but the stream is still read in full so
		// the hash the caller supplied is checked against the bytes sent.
		if (cInfo != null) {
			byte[] buf = new byte[8192];
			// consume the contents and then check hash is as expected
			while (inHashComputed.read(buf) != -1);
			checkHashesMatch(hash, inHashComputed);
		} else if (length != 0L && (USE_GZIP_COMPRESSION 
				|| (useDeltaCompression(length) && (predecessorInfo != null && length >= MINIMUM_DELTA_COMPRESSION_SIZE)))) {
			if (okToBufferInMemory(length)) {
				internalStoreContentMemoryBuffer(hash, length, predecessorInfo, inHashComputed, txMediator, writtenClaimThisTransaction);
			} else {
				internalStoreContentFileBuffer(hash, length, predecessorInfo, inHashComputed, txMediator, writtenClaimThisTransaction);
			}
		} else {
			// The raw path writes rows before the hash is known, so a mismatch is only found after
			// persistStream; the drain loop reads whatever persistStream left, normally nothing.
			persistStream(inHashComputed, hash, length, length, null,  CompressionMethod.RAW, false, true, writtenClaimThisTransaction, txMediator);
			// consume the contents and then check hash is as expected
			byte[] buf = new byte[8192];
			while (inHashComputed.read(buf) != -1);
			checkHashesMatch(hash, inHashComputed);
		}			
	}

	private void persistStream(InputStream in, ContentHash hash,
			long storedLength, long realLength, ContentHash deltaPredecessor, CompressionMethod method, boolean deleted,
			boolean checkDeltaClaim, boolean writtenClaimThisTransaction, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException, IOException {
		in = new LengthCheckingInputStream(in, storedLength);
		int blockSize = MAX_CHUNK_SIZE;
		IDbProvider provider = txMediator.getProvider();
		PreparedStatement ps = null;
		try {
			ps = txMediator.getTxConnection().prepareStatement(INSERT_CONTENT_STMT);
			int seq = 0;
			// Runs at least once even when storedLength is 0, so empty content still gets one
			// chunk row with sequence 0; otherwise chunks are MAX_CHUNK_SIZE bytes, e.g. 2500
			// bytes with a chunk size of 1000 gives rows 0, 1 and 2 of 1000, 1000 and 500 bytes.
			for (long pos = 0; (storedLength == 0 && pos == 0) || pos < storedLength; pos += blockSize) {
				int currentChunkSize = (int) Math.min(blockSize, storedLength - pos);
				try {
					ps.setString(1, hash.toString());
					ps.setInt(2, seq);
					ps.setLong(3, storedLength);
					ps.setLong(4, realLength);
					ps.setInt(5, method.columnValue());
					if (deltaPredecessor == null) {
						ps.setNull(6, Types.CHAR);
					} else {
						ps.setString(6, deltaPredecessor.toString());
					}
					ps.setInt(7, deleted ? 1 : 0);
					ps.setBinaryStream(8, new LengthLimitedInputStream(in, currentChunkSize), currentChunkSize);
					if (provider.executeUpdate(ps) != 1) {
						throw new TeamRepositoryException("Expected 1 row to be inserted");
					}
				} catch (SQLException e) {
					// Only a duplicate key on the first chunk ends the write quietly; a duplicate
					// on a later chunk is rethrown because a partial set of rows cannot be taken
					// as already stored.
					if (seq == 0 && DBProviderUtil.isDuplicateKeyError(provider, e)) {
						// A duplicate first chunk means the content row is already present
						ps.close();
						ps = null;
						return;
					}
					throw e;
				}
				++seq;
			}
			ps.close();
			ps = null;
		} catch (SQLException e) {
			logAndThrow(e, INSERT_CONTENT_STMT);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					// ignored
				}
			}
		}
		// Each chunk is read through a LengthLimitedInputStream, so a driver that stops early
		// leaves bytes behind; after storedLength bytes the LengthCheckingInputStream must be at
		// end, and any extra byte means the rows do not match the stream.
		if (in.read() != -1) {
			String message = "Internal Error: The JDBC driver did not read all the supplied data. This is an unexpected state for this transaction. Please contact Examplesoft Support."; //$NON-NLS-1$
			getLog().error(message);
			throw new IllegalStateException(message);
		}
		// The delta claim is added only after all chunk rows are in, and it is skipped on the
		// duplicate-key early return.
		if (method == CompressionMethod.DELTA) {
			addDeltaClaim(deltaPredecessor, hash, checkDeltaClaim, writtenClaimThisTransaction,
					txMediator);
		}
	}

	private void addDeltaClaim(ContentHash deltaPredecessor,
			ContentHash claimer, boolean checkDeltaClaim, boolean writtenClaimThisTransaction,
			IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
		claimContent(deltaPredecessor, claimer.toString(), ClaimerType.DELTA_PARENT, null, txMediator);
		// The predecessor is read back unless this transaction has already written a claim and the
		// database versions rows; in that case the row is taken as still present.
		if (checkDeltaClaim && (! writtenClaimThisTransaction || ! getInternalTransactionService().isDBRowVersioned())) {
			Map<ContentHash,ContentInfo> result = fetchContentInfos(Collections.singleton(deltaPredecessor), txMediator);
			ContentInfo info = result.get(deltaPredecessor);
			if (info == null) {
				throw new TeamRepositoryException("Predecessor hint content does not exist " + deltaPredecessor); //$NON-NLS-1$
			}
			if (info.deleted) {
				throw new VersionedContentDeleted(Messages.getString("VersionedContentService.3"), deltaPredecessor); //$NON-NLS-1$
			}
		}		
	}


	/**
	 * The claim is made in the name of the authenticated contributor's item id.
	 */
	private void claimContentBeforeUpload(ContentHash hash, String propHash,
			IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
		claimContent(hash, getAuthenticatedContributor().getItemId().getUuidValue(), ClaimerType.CONTRIBUTOR, propHash, txMediator);
	}

	
	private void claimContent(ContentHash hash, String claimer, ClaimerType type, String propHash,
			IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
		Connection c = txMediator.getTxConnection();
		IDbProvider provider = txMediator.getProvider();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(INSERT_CLAIM_STMT);
			ps.setString(1, claimer);
			ps.setInt(2, type.columnValue());
			ps.setString(3, hash.toString());
			// The claim timestamp is the transaction time, not the wall clock, so every claim in
			// one transaction carries the same time.
			Timestamp t = IRowReceiver.Locator.getRowReceiver(c, txMediator.getDependencies()).transactionTime();
			provider.setTimestampArg(ps, 4, t);
			ps.setString(5, propHash);
			if (provider.executeUpdate(ps) != 1) {
				throw new TeamRepositoryException("Expected 1 row to be inserted");
			}
			ps.close();
			ps = null;
			return;
		} catch (SQLException e) {
			logAndThrow(e, INSERT_CLAIM_STMT);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					// ignored
				}
			}
		}
	}

}
