package com.ibm.team.scm.service.internal.content;
import com.ibm.team.internal.repository.rcp.streams.EmptyInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.commons.logging.LogFactory;

public class VersionedContentService extends TeamRawService implements IVersionedContentService, IScmInternalServerSideContentService {

    private File compressionTempDir;

    private static class InsertRowsInfo {
        public int count;
        public Map<ContentHash,Long> hashes;
        public IRowReceiver receiver;
        public ITransactionStatus txStatus;
    }

    private static class InsertContentClaimRow extends AbstractRow {

        private static ThreadLocal<InsertRowsInfo> info = new ThreadLocal<InsertRowsInfo>();

        private final ContentHash contentHash;
        private final long expandedSize;
        private final String insertStmt;
        private final String queryStmt;
        private final Timestamp time;
        private final IDbProvider provider;
        private final Connection conn;
        private final boolean validateClaim;
        private final IRowReceiver myReceiver;

        /**
         * Builds an INSERT for claiming content saved with VersionedContentService for a 
         * VersionableState.  If validateClaim is true, a SELECT will be run after multiple
         * INSERTs have been issued to ensure they all succeeded.  This validation requires
         * an active transaction.
         *
         */
        public InsertContentClaimRow(VersionableHandle handle, ContentHash contentHash, long expandedSize, 
                String insertStmt, String queryStmt, boolean validateClaim, Timestamp time, IDbProvider provider, Connection conn, IRowReceiver receiver) {
            super(handle);
            if (!handle.hasStateId())
                throw new IllegalArgumentException();
            this.contentHash = contentHash;
            this.expandedSize = expandedSize;
            this.insertStmt = insertStmt;
            this.queryStmt = queryStmt;
            this.time = time;
            this.provider = provider;
            this.conn = conn;
            this.validateClaim = validateClaim;
            this.myReceiver = receiver;
        }

        private TeamRepositoryException createTRE(String message) {
            TeamRepositoryException tre = new TeamRepositoryException(message);
            tre.setData(getHandle());
            return tre;
        }

        // only used if validateClaim is true
        private TeamRepositoryException createIRE(Throwable cause) {
            InternalRepositoryException ire = new InternalRepositoryException(cause.getMessage(), cause);
            ire.setData(getHandle());
            return ire;
        }

        // only used if validateClaim is true
        private InternalRepositoryException createIRE(String message) {
            InternalRepositoryException ire = new InternalRepositoryException(message);
            ire.setData(getHandle());
            return ire;
        }

        private InternalRepositoryException createIRE(String message, Throwable cause) {
            InternalRepositoryException ire = new InternalRepositoryException(message, cause);
            ire.setData(getHandle());
            return ire;
        }

        public String getSQL() {
            return insertStmt;
        }

        public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
            if (validateClaim)
                updateInfo();
            try {
                ps.setString(1, handle.getStateId().getUuidValue());
                ps.setInt(2, ClaimerType.VERSIONABLE_STATE.columnValue());
                ps.setString(3, contentHash.toString());
                provider.setTimestampArg(ps, 4, time);
            } catch (SQLException e) {
                LogFactory.getLog(VersionedContentService.class.getName()).error(LogMessageUtil.getSQLEMessage(), e);
                String msg = DbUtil.sqlExceptionString(e);
                throw createIRE("SQLException(s) while claiming content: " + msg, e);
            }
        }

        private void updateInfo() throws TeamRepositoryException {
            InsertRowsInfo i = info.get();
            // A fresh tracking record is started when none exists for this thread, when it belongs
            // to another batch (a different receiver), or when its transaction has ended. Without
            // this, counts from an earlier batch or transaction would leak into the current one.
            if (i == null || i.receiver != myReceiver || i.txStatus.isDone()) {
                i = new InsertRowsInfo();
                i.hashes = new HashMap<ContentHash,Long>();
                i.receiver = myReceiver;
                i.txStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
                // Claim validation runs a SELECT after the last INSERT and relies on uncommitted
                // rows being visible, so it must run inside an open transaction.
                if (i.txStatus == null || i.txStatus.isDone())
                    throw createIRE("Cannot run outside a transaction");
                info.set(i);
            }
            // The count tracks INSERTs whose results have not been validated yet. validateResult
            // decrements it, and the check runs once it returns to zero.
            ++i.count;
            // The same hash may be claimed by several rows, but every claim must give the same
            // expanded size. The map keeps one entry per hash, so the verifying query asks about
            // each hash only once.
            Long prev = i.hashes.put(contentHash, expandedSize);
            // prev is a boxed Long, so this comparison unboxes it and compares values, not
            // references.
            if (prev != null && prev != expandedSize)
                throw createTRE("Wrong size specified");
        }

        public void validateResult(int result) throws TeamRepositoryException {
            // ensure did insert expected number of rows
            if (result != 1)
                throw createTRE("Expected 1 row to be inserted");

            // if not verifying claims, return now - the rest of this method is validation code
            if (!validateClaim)
                return;
            
            // this is updating the same instance of the class for a single request
            InsertRowsInfo i = info.get();
            // The record must have been set up by updateInfo for this same receiver and
            // transaction. Otherwise setParameters and validateResult were not called in pairs.
            if (i == null || i.txStatus.isDone() || i.receiver != myReceiver)
                throw createIRE("Insert without info where it came from");
            --i.count;
            // Validation is deferred until the last row of the batch, so one query covers every
            // claimed hash instead of one query per row.
            if (i.count != 0)
                return;  // not the last one
            // The thread-local is cleared before querying, so a failure below cannot leave stale
            // state for the next batch on this thread.
            info.remove();

            // the last insert, verify that all the content was claimed
            Map<ContentHash,Long> hashes = i.hashes;
            Object[] params = new Object[hashes.size()];
            int j = 0;
            for (Iterator<ContentHash> iter = hashes.keySet().iterator(); iter.hasNext();) {
                ContentHash h = iter.next();
                params[j] = h.toString();
                ++j;
            }
            ResultSet rs;
            try {
                // The query must return hash and expanded size as columns 1 and 2. It may be split
                // into several statements, one per block of parameters.
                rs = QueryByBlocksFactory.exec(conn, queryStmt, null, params, null);
            } catch (InternalRepositoryException e) {
                throw createIRE(e);
            }
            try {
                params = null;  // avoid keeping these around longer than needed
                while (rs.next()) {
                    ContentHash h = ContentHash.valueOf(rs.getString(1));
                    // Each returned hash is removed from the map, so any hashes left afterwards
                    // were not found in storage.
                    Long prev = hashes.remove(h);
                    if (prev == null)
                        throw createIRE("Received result " + h + " that wasn't asked for");
                    // prev is unboxed here, so this compares the requested size with the stored
                    // size by value.
                    if (prev != rs.getLong(2)) 
                        throw createTRE("Wrong size specified");
                }
                // rs is set to null after a normal close so the finally block does not close it a
                // second time.
                rs.close();  rs = null;
            } catch (SQLException e) {
                LogFactory.getLog(VersionedContentService.class.getName()).error(LogMessageUtil.getSQLEMessage(), e);
                String msg = DbUtil.sqlExceptionString(e);
                throw createIRE("SQLException(s) while claiming content: " + msg, e);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        // ignore
                    }
                }
            }
            // Leftover entries mean content that does not exist. The whole batch is reported as a
            // failure, not only the row that triggered it.
            if (!hashes.isEmpty())
                throw createTRE("Failed to claim contents " + hashes.toString());
        }
    }

    /**
     * Presents the binary column contentPosition of every remaining row in rs as one continuous
     * stream. The caller has already positioned on the first row and passes that row's stream as
     * initialStream.
     */
    private class ConcatenatedResultSetInputStream extends InputStream {

        final ResultSet rs; final int contentPosition;
        InputStream wrappedStream;
        boolean finished;

        public ConcatenatedResultSetInputStream(ResultSet rs, int contentPosition, InputStream initialStream) {
            this.rs = rs;
            this.contentPosition = contentPosition;
            this.wrappedStream = initialStream;
        }

        public int read() throws IOException {
            if (finished)
                return -1;
            // An exhausted part makes the read move on to the next row, so empty or null blobs in
            // between are passed over transparently.
            do {
                int result = wrappedStream.read();
                if (result != -1)
                    return result;
            } while (advance());
            return -1;
        }

        boolean advance() throws IOException {
            try {
                wrappedStream.close();
                if (!rs.next()) {
                    finished = true;
                    return false;
                }
                // A SQL NULL blob is treated as zero bytes, so the concatenation simply continues.
                wrappedStream = rs.getBinaryStream(contentPosition);
                if (wrappedStream == null)
                    wrappedStream = EmptyInputStream.instance;
                return true;
            } catch (SQLException e) {
                VersionedContentService.this.getLog().error(LogMessageUtil.getSQLEMessage(), e);
                String msg = DbUtil.sqlExceptionString(e);
                IOException ioe = new IOException("SQLException(s) while fetching content: " + msg);
                ioe.initCause(e);
                throw ioe;
            }
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (finished)
                return -1;
            do {
                int result = wrappedStream.read(b, off, len);
                if (result != -1)
                    return result;
            } while (advance());
            return -1;
        }

        /**
         * InputStream.skip may return 0 before the end of the stream. A single read tells apart
         * "no progress yet" from "this part is exhausted", and only in the second case does it
         * move to the next row.
         */
        public long skip(long n) throws IOException {
            if (finished)
                return 0L;
            else if (n <= 0L)
                return 0L;
            long skipped = 0L;
            do {
                long justSkipped = wrappedStream.skip(n);
                if (justSkipped == 0L) {
                    // try to read one byte to see whether there is some left
                    int byteRead = wrappedStream.read();
                    if (byteRead == -1) {
                        // end of stream
                        if (advance())
                            continue;
                        else
                            break;
                    } else {
                        // got one byte
                        ++skipped;
                        // The byte read to probe for the end counts as skipped.
                        --n;
                        continue;
                    }
                } else {
                    // skipped a few bytes
                    skipped += justSkipped;
                    n -= justSkipped;
                    continue;
                }
            } while (n > 0L);
            return skipped;
        }

        public int available() throws IOException {
            if (finished)
                return 0;
            return wrappedStream.available();
        }

        /**
         * Closes only the current part. The ResultSet itself stays open and is owned by the
         * caller.
         */
        public void close() throws IOException {
            if (!finished) {
                wrappedStream.close();
                finished = true;
            }
        }
    }

    private class DeltaUncompressContent extends ContentToRandomAccessContentSource {
        private final InputStream deltaStream; private final OutputStream out;
        /**
         * The delta is applied against the content of deltaPredecessorHash, which the superclass
         * fetches as a random-access source.
         */
        public DeltaUncompressContent(ContentHash deltaPredecessorHash, InputStream deltaStream, OutputStream out) {
            super(deltaPredecessorHash, null);
            if (deltaStream == null)
                throw new IllegalArgumentException();
            if (out == null)
                throw new IllegalArgumentException();
            this.deltaStream = deltaStream;
            this.out = out;
        }

        @Override
        protected void handleContent(RandomAccessContentSource parentSource) throws TeamRepositoryException {
            try {
                ContentStorageDelta.apply(parentSource, deltaStream, out);
            } catch (IOException ioexc) {
                throw new InternalRepositoryException(ioexc);
            }
        }
    }

    private class DeltaUncompressContentToProvider extends ContentToRandomAccessContentSource {
        private final InputStream deltaStream; private final IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider; private final long length;
        public DeltaUncompressContentToProvider(ContentHash deltaPredecessorHash, InputStream deltaStream,
                IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider, long length) {
            super(deltaPredecessorHash, null);
            if (deltaStream == null)
                throw new IllegalArgumentException();
            if (provider == null)
                throw new IllegalArgumentException();
            this.deltaStream = deltaStream;
            this.provider = provider;
            this.length = length;
        }

        @Override
        protected void handleContent(RandomAccessContentSource parentSource) throws TeamRepositoryException {
            try {
                OutputStream out = provider.getOutputStreamForContent(length);
                // A null stream from the provider means the content is not wanted, so the delta is
                // not applied at all.
                if (out != null)
                    ContentStorageDelta.apply(parentSource, deltaStream, out);
            } catch (IOException ioexc) {
                throw new InternalRepositoryException(ioexc);
            }
        }
    }

    private class UndeltaStreamReceiver extends ContentToRandomAccessContentSource {
        private final IServerSideVersionedContentService.IVersionedContentReceiver receiver;
        private final InputStream deltaStream;
        private final long length;
        public UndeltaStreamReceiver(ContentHash contentHash, IServerSideVersionedContentService.IVersionedContentReceiver receiver, InputStream deltaStream, long length)
        throws InternalRepositoryException {
            super(contentHash, null);
            if (receiver == null)
                throw new InternalRepositoryException("Receiver cannot be null");
            this.receiver = receiver;
            this.deltaStream = deltaStream;
            this.length = length;
        }

        @Override
        protected void handleContent(RandomAccessContentSource parentSource) throws TeamRepositoryException {
            // Decompression is lazy. The receiver consumes the stream while parentSource is still
            // open, before dispose closes it.
            InputStream uncompressed = ContentStorageDelta.getUncompressedStream(parentSource, deltaStream);
            receiver.receiveContent(length, uncompressed);
        }
    }

    /**
     * Superclass for classes that receive fetched content and figure out what to do with it.
     */
    private static abstract class AbstractContentReceiver {
        protected final ContentHash contentToFetch;
        protected ContentInfo fetchedInfo;
        protected final IRdbRepositoryDataMediator contentMediator;
        public AbstractContentReceiver(ContentHash contentHash, IRdbRepositoryDataMediator contentMediator) {
            if (contentHash == null)
                throw new IllegalArgumentException();
            this.contentToFetch = contentHash;
            this.contentMediator = contentMediator;
        }
        /**
         * Called after the fetch. If no matching row was delivered, the content is reported as not
         * found.
         */
        public void postProcess() throws VersionedContentNotFound, InternalRepositoryException {
            if (fetchedInfo == null)
                throw new VersionedContentNotFound(Messages.getString("VersionedContentService.ContentNotFound"), contentToFetch); //$NON-NLS-1$
        }
        public void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            // Each receiver accepts exactly one row. A second row, or a row for another hash,
            // points to a wrong query.
            if (fetchedInfo != null)
                throw new InternalRepositoryException("Already fetched content");
            if (!contentToFetch.equals(info.hash))
                throw new InternalRepositoryException("Expecting " + contentToFetch + " but got " + info.hash);
            this.fetchedInfo = info;
        }
        public ContentInfo getContentInfo() {
            return this.fetchedInfo;
        }
        /**
         * Ensure resources freed quickly and reliably.
         */
        public abstract void dispose();
    }

    /**
     * Send received content directly to a IVersionedContentReceiver, decompressing where needed.
     */
    private class ContentToReceiver extends AbstractContentReceiver {
        final IServerSideVersionedContentService.IVersionedContentReceiver receiver;
        public ContentToReceiver(ContentHash hash, IServerSideVersionedContentService.IVersionedContentReceiver receiver, IRdbRepositoryDataMediator mediator) {
            super(hash, mediator);
            this.receiver = receiver;
        }
        public void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            super.receiveContent(info, in);
            // Delta content is rebuilt from its predecessor. Any other method is passed through as
            // stored, with its expanded size.
            if (info.compressionMethod == CompressionMethod.DELTA)
                uncompressToCallback(receiver, contentMediator, info, in);
            else
                receiver.receiveContent(info.size, in);
        }
        public void dispose() {
            // nothing to do
        }
    }

    /**
     * Send received content directly to an OutputStream, decompressing where needed.
     */
    private class ContentDirectToStream extends AbstractContentReceiver {
        private final OutputStream output;
        public ContentDirectToStream(ContentHash hash, OutputStream output, IRdbRepositoryDataMediator contentMediator) {
            super(hash, contentMediator);
            this.output = output;
        }
        public void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            super.receiveContent(info, in);
            try {
                if (info.compressionMethod != CompressionMethod.DELTA) {
                    // Non-delta content is copied through byte for byte. The stored bytes are the
                    // content itself.
                    byte[] buf = new byte[8192];
                    int read;
                    while ((read = in.read(buf)) != -1)
                        this.output.write(buf, 0, read);
                } else {
                    uncompressToStream(output, this.contentMediator, info, in);
                }
            } catch (IOException ioexc) {
                throw new InternalRepositoryException(ioexc);
            }
        }
        public void dispose() {
            // nothing to do
        }
    }

    /**
     * Send received content directly to an IVersionedContentOutputStreamProvider, decompressing where needed.
     */
    private class ContentDirectToProvider extends AbstractContentReceiver {
        private final IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider;
        public ContentDirectToProvider(ContentHash hash, IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider, IRdbRepositoryDataMediator contentMediator) {
            super(hash, contentMediator);
            this.provider = provider;
        }
        public void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            super.receiveContent(info, in);
            try {
                if (info.compressionMethod == CompressionMethod.DELTA) {
                    uncompressToProvider(provider, this.contentMediator, info, in);
                } else {
                    OutputStream out = this.provider.getOutputStreamForContent(info.size);
                    if (out != null) {
                        byte[] buf = new byte[8192];
                        int read;
                        while ((read = in.read(buf)) != -1)
                            out.write(buf, 0, read);
                    }
                }
            } catch (IOException ioexc) {
                throw new InternalRepositoryException(ioexc);
            }
        }
        public void dispose() {
            // nothing to do
        }
    }

    /**
     * Send the decompressed received content to a subclass.
     */
    private abstract class ContentToRandomAccessContentSource extends AbstractContentReceiver {
        protected RandomAccessContentSource racs;

        public ContentToRandomAccessContentSource(ContentHash contentHash, IRdbRepositoryDataMediator contentMediator) {
            super(contentHash, contentMediator);
        }

        protected abstract void handleContent(RandomAccessContentSource source) throws TeamRepositoryException;

        public final void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            super.receiveContent(info, in);
            final long origSize = info.size;
            // Small content is rebuilt fully in memory. Larger content is spooled through
            // compressionTempDir so that random access never holds it all in the heap.
            if (okToBufferInMemory(origSize)) {
                byte[] bytes;
                try {
                    if (info.compressionMethod != CompressionMethod.DELTA) {
                        // The (int) cast is only valid because okToBufferInMemory limits origSize
                        // to a size an array can hold.
                        bytes = new byte[(int)origSize];
                        int pos = 0, read;
                        while (pos != bytes.length) {
                            // The loop reads exactly origSize bytes. A short stream is an error,
                            // and so is any byte left over after the last read, so a size mismatch
                            // cannot go unnoticed.
                            read = in.read(bytes, pos, bytes.length - pos);
                            if (read == -1)
                                throw new InternalRepositoryException("Expecting " + origSize + " bytes but got " + pos);
                            pos += read;
                        }
                        if (in.read() != -1)
                            throw new InternalRepositoryException("Expecting " + origSize + " bytes but got more");
                    } else {
                        UnsynchronizedByteArrayOutputStream bytesOut = new UnsynchronizedByteArrayOutputStream();
                        uncompressToStream(bytesOut, this.contentMediator, info, in);
                        bytes = bytesOut.toByteArray();
                        // A delta rebuilt to a different length than the recorded size means the
                        // stored data is inconsistent.
                        if (bytes.length != origSize)
                            throw new InternalRepositoryException("Expecting " + origSize + " bytes but got " + bytes.length);
                    }
                } catch (IOException ioexc) {
                    throw new InternalRepositoryException(ioexc);
                }
                this.racs = new ByteArrayContentSource(bytes);
                handleContent(this.racs);
            } else {
                try {
                    if (info.compressionMethod == CompressionMethod.DELTA) {
                        uncompressToCallback(new IServerSideVersionedContentService.IVersionedContentReceiver() {
                            public void receiveContent(long length, InputStream in) throws TeamRepositoryException {
                                try {
                                    // The file-backed source is created inside the callback
                                    // because the decompressed stream is only valid while the
                                    // callback runs.
                                    racs = new InputStreamContentSource(compressionTempDir, in, origSize);
                                    handleContent(racs);
                                } catch (IOException ioexc) {
                                    throw new InternalRepositoryException(ioexc);
                                }
                            }
                        }, this.contentMediator, info, in);
                    } else {
                        this.racs = new InputStreamContentSource(compressionTempDir, in, origSize);
                        handleContent(this.racs);
                    }
                } catch (IOException ioexc) {
                    throw new InternalRepositoryException(ioexc);
                }
            }
        }

        /**
         * This releases the in-memory or temp-file source. Callers must call it even when
         * handleContent throws.
         */
        public void dispose() {
            if (this.racs != null)
                this.racs.close();
        }
    }

    /**
     * Creates a ContentStatusResponse object
     */
    private static class ContentStatusGeneratorReceiver extends AbstractContentReceiver {
    
        private ContentStatusResponse r;
    
        public ContentStatusGeneratorReceiver(ContentHash hash, IRdbRepositoryDataMediator contentMediator) {
            super(hash, contentMediator);
        }
    
        public void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            super.receiveContent(info, in);
            try {
                if (info.deleted) {
                    // The payload of a deleted entry is a char count (int), followed by that many
                    // chars of the deleting contributor's UUID, then the deletion time as epoch
                    // milliseconds (long). The order of the reads must match how it was written.
                    DataInputStream dataIn = new DataInputStream(new UnsynchronizedBufferedInputStream(in));
                    final char[] chars = new char[dataIn.readInt()];
                    for (int i = 0; i != chars.length; ++i)
                        chars[i] = dataIn.readChar();
                    final UUID contributorId = UUID.valueOf(String.valueOf(chars));
                    final IContributorHandle deletedBy = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorId, null);
                    final Timestamp deletedDate = new Timestamp(dataIn.readLong());
                    r = new ContentStatusResponse(IVersionedContentService.ContentStatus.DELETED, deletedDate, deletedBy);
                } else {
                    r = new ContentStatusResponse(IVersionedContentService.ContentStatus.PRESENT, null, null);
                }
            } catch (IOException ioexc) {
                throw new InternalRepositoryException(ioexc);
            }
        }
    
        public ContentStatusResponse getContentStatus() {
            return r;
        }
    
        @Override
        public void postProcess() throws VersionedContentNotFound,
                InternalRepositoryException {
            // Not finding the content is a valid status here, not an error. This override returns
            // NOT_FOUND instead of throwing.
            if (fetchedInfo == null)
                r = new ContentStatusResponse(IVersionedContentService.ContentStatus.NOT_FOUND, null, null);
        }
    
        public void dispose() {
            // nothing
        }
    
    }

    /**
     * One row of content metadata. deltaPredecessor and compressedSize matter only for
     * delta-compressed entries, and size is always the expanded size.
     */
    private static class ContentInfo {
        ContentHash hash;
        long size;
        ContentHash deltaPredecessor;
        long compressedSize;
        CompressionMethod compressionMethod;
        boolean deleted;
    }

}
