package com.ibm.team.scm.service.internal.content;

import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthCountingOutputStream;
import com.ibm.team.internal.repository.rcp.streams.NullOutputStream;
import com.ibm.team.internal.repository.rcp.streams.OutputStreamFilterInputStream;
import com.ibm.team.internal.repository.rcp.streams.TeeInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public class VersionedContentService extends TeamRawService implements IVersionedContentService, IScmInternalServerSideContentService  {
    
    private class ContentToReceiver extends AbstractContentReceiver {
        final IServerSideVersionedContentService.IVersionedContentReceiver receiver;
        public ContentToReceiver(ContentHash hash, IServerSideVersionedContentService.IVersionedContentReceiver receiver, IRdbRepositoryDataMediator contentMediator) {
            super(hash, contentMediator);
            this.receiver = receiver;
        }
        
        @Override
        public void receiveContent(ContentInfo info, InputStream in)
                throws TeamRepositoryException {
            super.receiveContent(info, in);
            // Delta-stored content must be rebuilt against its base before the receiver sees it;
            // other methods go straight to the receiver with the original size.
            if (info.compressionMethod == CompressionMethod.DELTA) {
                uncompressToCallback(receiver, contentMediator, info, in);
            }
            else {
                receiver.receiveContent(info.size, in);
            }
        }
        
        @Override
        public void dispose() {
        }
    }

    private class ContentDirectToStream extends AbstractContentReceiver {
        private final OutputStream output;

        public ContentDirectToStream(ContentHash hash, OutputStream output,
                IRdbRepositoryDataMediator contentMediator) {
            super(hash, contentMediator);
            this.output = output;
        }

        public void receiveContent(ContentInfo info, InputStream in)
                throws TeamRepositoryException {
            super.receiveContent(info, in);
            try {
                // Delta content is rebuilt into the output; otherwise the stored bytes are copied
                // through in 8 KB chunks.
                if (info.compressionMethod == CompressionMethod.DELTA) {
                    uncompressToStream(output, contentMediator, info, in);
                }
                else {
                    byte buf[] = new byte[8192];
                    int read;
                    while ((read = in.read(buf)) != -1) {
                        output.write(buf, 0, read);
                    }
                }
            }
            catch (IOException e) {
                throw new InternalRepositoryException(e);
            }
        }

        public void dispose() {
        }
    }

    private static class ContentInfo {
        ContentHash hash;

        long size;
        
        ContentHash deltaPredecessor;

        long compressedSize;

        CompressionMethod compressionMethod;
        
        boolean deleted;
    }

    private boolean USE_GZIP_COMPRESSION = true;

    private double MINIMUM_DELTA_COMPRESSION_RATIO;

    private long MINIMUM_DELTA_COMPRESSION_SIZE;

    private String SELECT_CONTENT_PROP_STMT;

    private File compressionTempDir;

    private InternalRepositoryException logAndThrow(SQLException e,
            String statement) throws InternalRepositoryException {
        getLog().error(LogMessageUtil.getSQLEMessage(), e);
        String msg = DbUtil.sqlExceptionString(e);
        throw new InternalRepositoryException("SQLException(s) while processing statement: " + statement + "; " + msg, e);//$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Fetch content infos no matter of the delete flag
     */
    private Map<ContentHash, ContentInfo> fetchContentInfos(
            Collection<ContentHash> hashes, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Sized at four thirds of the count so the default load factor does not force a rehash.
        HashMap<ContentHash, ContentInfo> result = new HashMap<ContentHash, ContentInfo>(
                (hashes.size() * 4) / 3);
        Object[] params = new Object[hashes.size()];
        String currentStatement = SELECT_CONTENT_PROP_STMT;
        int i = 0;
        for (Iterator iterator = hashes.iterator(); iterator.hasNext();) {
            ContentHash h = (ContentHash) iterator.next();
            params[i] = h.toString();
            i++;
        }
        ResultSet rs = QueryByBlocksFactory.exec(txMediator.getTxConnection(), currentStatement, null,
                params, null);
        try {
            // Clearing params lets the array be reclaimed while the rows are read.
            params = null;
            while (rs.next()) {
                ContentHash hash = ContentHash.valueOf(rs.getString(1));
                ContentInfo info = new ContentInfo();
                result.put(hash, info);
                info.hash = hash;
                info.compressedSize = rs.getLong(2);
                info.size = rs.getLong(3);
                info.compressionMethod = CompressionMethod
                        .getCompressionMethod(rs.getInt(4));
                // Column 5 holds the delta base; what valueOf returns for a null column decides
                // what deltaPredecessor is for non-delta rows.
                info.deltaPredecessor = ContentHash.valueOf(rs.getString(5));
                info.deleted = rs.getInt(6) != 0;
            }
            rs.close();
            // Nulling rs after an explicit close stops the finally block from closing it twice;
            // the finally only closes after a failure.
            rs = null;
        } catch (SQLException e) {
            logAndThrow(e, currentStatement);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // NOP
                }
            }
        }
        return result;
    }

    private void checkHashesMatch(
            ContentHash contentHashCode,
            DigestComputingInputStream inHashComputed)
            throws TeamRepositoryException {
        if (!contentHashCode.equals(ContentHash.valueOf(inHashComputed
                .getFinalDigest()))) {
            throw new TeamRepositoryException("Hash mismatch");
        }
    }

    private void internalStoreContentMemoryBuffer(final ContentHash hash,
            final long length, final ContentInfo predecessorInfo,
            final DigestComputingInputStream in,
            IRdbRepositoryDataMediator txMediator,
            final boolean writtenClaimThisTransaction) throws IOException,
            TeamRepositoryException {
        // Reads exactly length bytes into memory, so this path only suits content whose size fits
        // in an int; larger values would be truncated by the cast.
        byte[] content = new byte[(int) length];
        int read = 0;
        // Each read may return fewer bytes than asked, so the loop keeps filling from the current
        // offset until the whole buffer is full.
        while (read != content.length) {
            int r = in.read(content, read, content.length - read);
            read += r;
        }
        // One extra read drives the digest stream to end of input so its final digest covers the
        // whole content before the hash is checked.
        in.read();
        // The hash is verified before anything is persisted, so content whose bytes do not match
        // the claimed hash is never stored.
        checkHashesMatch(hash, in);
        byte[] gzippedBytes = null;
        if (USE_GZIP_COMPRESSION) {
            UnsynchronizedByteArrayOutputStream byteOut = new UnsynchronizedByteArrayOutputStream();
            DeflaterOutputStream gzipOut = getDeflaterStream(byteOut);
            try {
                gzipOut.write(content);
            } finally {
                gzipOut.close();
            }
            gzippedBytes = byteOut.toByteArray();
            // Example: 1000 bytes that deflate to 300 give a ratio of 0.3.
            double ratio = ((double) gzippedBytes.length) / length;
            // Deflate is stored at once only if it shrinks the content and a delta cannot be
            // tried, or the deflate ratio already meets the delta threshold.
            if ((gzippedBytes.length < length)
                    && (!useDeltaCompression(length)
                            || predecessorInfo == null
                            || length < MINIMUM_DELTA_COMPRESSION_SIZE || ratio <= MINIMUM_DELTA_COMPRESSION_RATIO)) {
                UnsynchronizedByteArrayInputStream gzippedStream = new UnsynchronizedByteArrayInputStream(
                        gzippedBytes);
                persistStream(gzippedStream, hash, gzippedBytes.length, length,
                        null, CompressionMethod.DEFLATE, false, true,
                        writtenClaimThisTransaction, txMediator);
                return;
            }
        }
        // The delta is computed against the predecessor's own base when the predecessor is itself
        // a delta, so a new delta never depends on another delta.
        if (useDeltaCompression(length)
                && length >= MINIMUM_DELTA_COMPRESSION_SIZE && predecessorInfo != null) {
            ContentHash baseContentHash = predecessorInfo.deltaPredecessor;
            if (baseContentHash == null) {
                baseContentHash = predecessorInfo.hash;
            }
            // A one-element array lets the anonymous receiver hand the computed delta back to this
            // method.
            final ContentStorageDelta[] delta = new ContentStorageDelta[1];
            ContentToRandomAccessContentSource receiver = new ContentToRandomAccessContentSource(
                    baseContentHash, txMediator) {
                @Override
                protected void handleContent(RandomAccessContentSource baseContentSource)
                        throws TeamRepositoryException {
                    RandomAccessContentSource newContentSource = new ByteArrayContentSource(
                            content);
                    try {
                        delta[0] = ContentStorageDelta.computeDelta(
                                baseContentSource, newContentSource,
                                compressionTempDir);
                    } catch (IOException e) {
                        throw new InternalRepositoryException(e);
                    }
                }
            };
            try {
                // The base content is streamed to the receiver, which builds the delta inside
                // handleContent.
                fetchContent(baseContentHash, receiver, txMediator, true, false);
                receiver.postProcess();
                // The receiver is nulled after disposal so the finally block does not dispose it a
                // second time.
                receiver.dispose();
                receiver = null;
                long deltaLength = delta[0].getLength();
                double compressionRatio = (double) deltaLength
                        / content.length;
                // The delta is kept only if it meets the ratio threshold and is smaller than both
                // the deflated bytes and the raw content. Otherwise control falls through to
                // deflate or raw storage.
                if (compressionRatio <= MINIMUM_DELTA_COMPRESSION_RATIO
                        && (gzippedBytes == null || deltaLength < gzippedBytes.length)
                        && deltaLength < length) {
                    InputStream din = delta[0].getDeltaInputStream();
                    try {
                        persistStream(din, hash, deltaLength, length,
                                baseContentHash, CompressionMethod.DELTA, false,
                                true, writtenClaimThisTransaction, txMediator);
                    } finally {
                        din.close();
                    }
                    return;
                }
            } finally {
                try {
                    if (receiver != null) {
                        receiver.dispose();
                    }
                } finally {
                    if (delta[0] != null) {
                        delta[0].dispose();
                    }
                }
            }
        }
        // Deflate is the fallback when the delta was not tried or did not win, provided it still
        // beats the raw size.
        if (gzippedBytes != null && gzippedBytes.length < length) {
            UnsynchronizedByteArrayInputStream gzippedStream = new UnsynchronizedByteArrayInputStream(
                    gzippedBytes);
            persistStream(gzippedStream, hash, gzippedBytes.length, length,
                    null, CompressionMethod.DEFLATE, false, true,
                    writtenClaimThisTransaction, txMediator);
            return;
        }
        // Raw storage is the last resort, so stored content is never larger than the original.
        persistStream(new UnsynchronizedByteArrayInputStream(content), hash,
                length, length, null, CompressionMethod.RAW, false, true,
                writtenClaimThisTransaction, txMediator);
    }

    private File createTempContentFile() throws IOException,
            TeamRepositoryException {
        try {
            return File.createTempFile(
                    "content", "tmp", compressionTempDir); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException io) {
            // A missing temp directory is reported as a configuration message naming vcs.tmpdir;
            // any other failure rethrows the original IOException.
            if (!compressionTempDir.exists()) {
                throw new TeamRepositoryException(NLS.bind(Messages
                        .getString("VersionedContentService.0"), //$NON-NLS-1$
                        "vcs.tmpdir", new Object[0])); //$NON-NLS-1$
            } else {
                throw io;
            }
        }
    }

    /**
     * Streaming variant of the memory-buffer path. Content is spooled to a temp file, which is
     * always deleted in the outer finally.
     */
    private void internalStoreContentFileBuffer(final ContentHash hash,
            final long length, final ContentInfo predecessorInfo,
            final DigestComputingInputStream in,
            final IRdbRepositoryDataMediator txMediator,
            final boolean writtenClaimThisTransaction) throws IOException,
            TeamRepositoryException {
        File outputFile = null;
        long gzippedLen = -1;
        boolean fileGZipped = false;
        InputStream contentToPersist = in;
        try {

            FileOutputStream out = null;

            try {
                if (USE_GZIP_COMPRESSION) {
                    // The buffered stream lets shouldGZipCompressContent sample the start of the
                    // content without consuming it for later readers.
                    UnsynchronizedBufferedInputStream bufStream = new UnsynchronizedBufferedInputStream(
                            in, getLengthForInitialCompress(length));
                    contentToPersist = bufStream;
                    if (shouldGZipCompressContent(bufStream, length)) {
                        outputFile = createTempContentFile();
                        out = new FileOutputStream(outputFile);
                        OutputStream gzOut = getDeflaterStream(out);
                        try {
                            byte buf[] = new byte[8192];
                            int read;
                            while ((read = bufStream.read(buf)) != -1) {
                                gzOut.write(buf, 0, read);
                            }
                        } finally {
                            // Closing the deflater also closes the file stream, so out is nulled
                            // to stop the inner finally from closing it again.
                            gzOut.close();
                            gzOut = null;
                            out = null;
                        }
                        // The hash is checked only after the whole input has been drained through
                        // the deflater.
                        checkHashesMatch(hash, in);
                        gzippedLen = outputFile.length();
                        fileGZipped = true;
                        double ratio = ((double) gzippedLen) / length;
                        // Same choice as the memory path: the deflated file is stored at once when
                        // a delta cannot be tried or deflate already meets the delta ratio.
                        if ((gzippedLen < length)
                                && (!useDeltaCompression(length)
                                        || predecessorInfo == null
                                        || length < MINIMUM_DELTA_COMPRESSION_SIZE || ratio <= MINIMUM_DELTA_COMPRESSION_RATIO)) {
                            FileInputStream fin = new FileInputStream(outputFile);
                            try {
                                persistStream(fin, hash, outputFile.length(),
                                        length, null,
                                        CompressionMethod.DEFLATE, false,
                                        true, writtenClaimThisTransaction,
                                        txMediator);
                            } finally {
                                fin.close();
                            }
                            return;
                        }
                    }
                }
                ContentHash baseContentHash;
                if (useDeltaCompression(length) && predecessorInfo != null
                        && length >= MINIMUM_DELTA_COMPRESSION_SIZE) {
                    if (predecessorInfo.deltaPredecessor == null) {
                        baseContentHash = predecessorInfo.hash;
                    } else {
                        baseContentHash = predecessorInfo.deltaPredecessor;
                    }
                    final ContentStorageDelta[] delta = new ContentStorageDelta[1];
                    final File[] contentFile = new File[1];
                    InputStream toPersistStream;
                    LengthCountingOutputStream cOut;
                    DeflaterOutputStream gzOut;
                    boolean mustClose = false;
                    // Without a deflated file, a tee deflates into a byte-counting null sink as
                    // the delta reads the input, so the deflate size is known without a second
                    // pass.
                    if (outputFile == null) {
                        if (USE_GZIP_COMPRESSION) {
                            
                            cOut = new LengthCountingOutputStream(
                                    NullOutputStream.INSTANCE);
                            boolean success = false;
                            gzOut = getDeflaterStream(cOut);
                            try {
                            toPersistStream = new TeeInputStream(
                                    contentToPersist, new OutputStream[] { gzOut });
                            success = true;
                            } finally {
                                // The deflater is closed here only if building the tee failed; on
                                // success the outer finally owns it.
                                if (!success) {
                                    gzOut.close();
                                }
                            }
                        } else {
                            cOut = null;
                            gzOut = null;
                            toPersistStream = contentToPersist;
                        }
                    } else {
                        cOut = null;
                        gzOut = null;
                        // With a deflated file, the input has already been consumed, so the
                        // content is re-read by inflating that file.
                        FileInputStream fin = new FileInputStream(outputFile); 
                        try {
                        toPersistStream = getInflaterStream(fin);
                        mustClose = true;
                        fin = null;
                        } finally {
                            if (fin != null)
                                try {
                                    fin.close();
                                } catch (Throwable e) {
                                }
                        }
                        // A non-null contentFile marks that the input stream was already hashed
                        // and has a file copy.
                        contentFile[0] = outputFile;
                    }

                    ContentToRandomAccessContentSource receiver = null;
                    try {
                        receiver = new ContentToRandomAccessContentSource(
                                baseContentHash, txMediator) {
                            @Override
                            protected void handleContent(
                                    RandomAccessContentSource baseContentSource)
                                    throws TeamRepositoryException {
                                InputStreamContentSource newContentSource = null;
                                try {
                                    newContentSource = new InputStreamContentSource(
                                            compressionTempDir,
                                            toPersistStream, length);
                                    delta[0] = ContentStorageDelta
                                            .computeDelta(baseContentSource,
                                                    newContentSource,
                                                    compressionTempDir);
                                    if (contentFile[0] == null) {
                                        // After the delta has read all length bytes, the input
                                        // must be at its end; the hash is then checked on the
                                        // fully read stream.
                                        if (in.read() != -1) {
                                            throw new IllegalStateException();
                                        }
                                        checkHashesMatch(hash, in);
                                    }

                                    // With no tee, the deflate size stays at Long.MAX_VALUE so the
                                    // size comparison cannot favour deflate.
                                    long gzLen = Long.MAX_VALUE;
                                    if (gzOut != null) {
                                        gzOut.finish();
                                        gzLen = cOut.getContentSize();
                                    }
                                    long deltaLength = delta[0].getLength();
                                    double compressionRatio = (double) deltaLength
                                            / length;

                                    // A null contentFile signals that the delta won and no file
                                    // copy is needed.
                                    if (compressionRatio <= MINIMUM_DELTA_COMPRESSION_RATIO
                                            && deltaLength < length
                                            && deltaLength < gzLen) {
                                        contentFile[0] = null;
                                        newContentSource.close();
                                        newContentSource = null;
                                    } else {
                                        if (contentFile[0] == null) {
                                            // When the delta loses and there was no file yet, the
                                            // content source writes the new content to a file so
                                            // it can be stored afterwards as raw or deflate.
                                            contentFile[0] = newContentSource
                                                    .writeStreamToFile();
                                            newContentSource = null;
                                        } else {
                                            newContentSource.close();
                                            newContentSource = null;
                                        }
                                    }
                                } catch (IOException e) {
                                    throw new InternalRepositoryException(e);
                                } finally {
                                    if (newContentSource != null) {
                                        newContentSource.close();
                                    }
                                }
                            }
                        };
                        fetchContent(baseContentHash, receiver, txMediator,
                                true, false);

                        // A file produced by the receiver replaces outputFile, so the outer
                        // finally deletes it too.
                        File notDCCompressedFile = contentFile[0];
                        if (notDCCompressedFile != null) {
                            outputFile = notDCCompressedFile;
                        }
                        receiver.postProcess();
                        receiver.dispose();
                        receiver = null;
                        if (notDCCompressedFile == null) {
                            long deltaLength = delta[0].getLength();

                            InputStream din = delta[0]
                                    .getDeltaInputStream();
                            try {
                                persistStream(din, hash, deltaLength, length,
                                        baseContentHash, CompressionMethod.DELTA, false,
                                        true, writtenClaimThisTransaction,
                                        txMediator);
                            } finally {
                                din.close();
                            }
                            return;
                        }
                        if (cOut != null) {
                            // Recording the tee's deflate size lets the code below choose deflate
                            // even though fileGZipped is false.
                            gzippedLen = cOut.getContentSize();
                        }
                    } finally {
                        try {
                            if (receiver != null) {
                                receiver.dispose();
                            }
                        } finally {
                            try {
                                if (delta[0] != null) {
                                    delta[0].dispose();
                                }
                            } finally {
                                try {
                                    if (mustClose) {
                                        toPersistStream.close();
                                    }
                                } finally {
                                    if (gzOut != null) {
                                        gzOut.close();
                                    }
                                }
                            }
                        }
                    }
                }
                // A file that is not yet deflated is compressed on the fly by a filter stream,
                // whose output length matches the earlier counted size.
                if (gzippedLen != -1 && gzippedLen < length) {
                    // Use gzipped output
                    InputStream sourceStream = new FileInputStream(outputFile); 
                    try {
                        if (!fileGZipped) {
                            UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
                            boolean success = false;
                            OutputStream def = getDeflaterStream(bOut);
                            try {
                            sourceStream = new OutputStreamFilterInputStream(
                                    sourceStream, def, bOut);
                            success = true;
                            } finally {
                                if (!success)
                                    def.close();
                            }
                        }
                        persistStream(sourceStream, hash, gzippedLen, length,
                                null, CompressionMethod.DEFLATE, false, true,
                                writtenClaimThisTransaction, txMediator);
                        // persistStream must have read the whole stream; leftover bytes would mean
                        // the stored length was wrong.
                        if (sourceStream.read() != -1) {
                            throw new IllegalStateException();
                        }

                    } finally {
                        sourceStream.close();
                    }
                    return;
                } else {
                    InputStream toStore;
                    boolean mustClose = false;
                    if (outputFile != null) {
                        toStore = new FileInputStream(outputFile);
                        boolean success = false;
                        try {
                        // A deflated file is inflated back so the raw bytes are stored.
                        if (fileGZipped) {
                            toStore = getInflaterStream(toStore);
                        }
                        mustClose = true;
                        success = true;
                        } finally {
                            if (!success) {
                                try {
                                toStore.close();
                                } catch (Throwable e) {}
                            }
                        }
                    } else {
                        // With no file at all, the buffered input is stored directly, and its hash
                        // can only be checked after persistStream has drained it.
                        toStore = contentToPersist;
                    }
                    try {
                        persistStream(toStore, hash, length, length, null,
                                CompressionMethod.RAW, false, true,
                                writtenClaimThisTransaction, txMediator);
                        // Trailing bytes beyond length indicate input longer than declared.
                        if (toStore.read() != -1) {
                            throw new IllegalStateException();
                        }
                    } finally {
                        if (mustClose) {
                            toStore.close();
                        }
                    }
                    if (outputFile == null) {
                        checkHashesMatch(hash, in);
                    }
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            if (outputFile != null) {
                outputFile.delete();
            }
        }
    }

    private void doRetrieveContent(ContentHash hash, OutputStream outStream,
            IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        ContentDirectToStream callback = new ContentDirectToStream(hash,
                outStream, txMediator);
        try {
            // postProcess runs only after a successful fetch, while dispose runs in every case.
            fetchContent(hash, callback, txMediator, true, false);
            callback.postProcess();
        } finally {
            callback.dispose();
        }
    }

    private void doRetrieveContent(
            ContentHash hash,
            final IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider,
            IRdbRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
        ContentDirectToProvider callback = new ContentDirectToProvider(hash,
                provider, txMediator);
        try {
            fetchContent(hash, callback, txMediator, true, false);
            callback.postProcess();
        } finally {
            callback.dispose();
        }
    }

    private void doRetrieveContent(ContentHash hash,
            IServerSideVersionedContentService.IVersionedContentReceiver receiver,
            IRdbRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
        ContentToReceiver cReceiver = new ContentToReceiver(hash, receiver, txMediator);
        try {
            fetchContent(hash, cReceiver, txMediator, true, false);
            cReceiver.postProcess();
        } finally {
            cReceiver.dispose();
        }
    }

    @Override
    public void fetchContentWithReceiverTrusted(final IVersionableHandle v,
            final ContentHash hash,
            final IServerSideVersionedContentService.IVersionedContentReceiver receiver)
            throws TeamRepositoryException {
        // Both arguments are checked before a transaction is opened.
        if (receiver == null) {
            throw new IllegalArgumentException();
        }
        if (hash == null) {
            throw new IllegalArgumentException("Content cannot be null."); //$NON-NLS-1$
        }
        // Runs inside any current transaction, and the access is logged before the content is
        // read.
        runInPossiblyExistingTransaction(true,
                new IRepositoryRunnable<Object>() {
                    public Object run(IRepositoryDataMediator txMediator)
                            throws TeamRepositoryException {
                        IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
                        logAccess(v, hash, rdbMediator);
                        doRetrieveContent(hash, receiver, rdbMediator);
                        return null;
                    }
                });
    }
}
