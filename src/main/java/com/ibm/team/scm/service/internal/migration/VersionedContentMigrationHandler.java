/*
 * Copies SCM content rows out of and back into a repository by way of a versioned binary stream.
 * Export reads every row of the CONTENT table sorted by hash and sequence, checks that the chunk
 * rows of each content agree, and writes one header per content followed by its stored bytes,
 * ending with a length of -1. Import checks the version, then reads records until that -1 and
 * hands each one to the content service together with a stream bounded to the record's stored
 * length. Deleted records in older formats carry no bytes, so import builds a small payload from
 * the contributor ID and the import time and stores it raw or deflated, whichever is shorter.
 * Records are read one after another from one shared stream, so each record's bytes must be used
 * up before the next length is read.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.internal.repository.rcp.streams.LengthLimitedInputStream;
import com.ibm.team.internal.repository.rcp.streams.TeeOutputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AbstractDataMigrationHandler;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.content.CompressionMethod;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Data migration handler for versioned content. The VERSION constants name the stream formats
 * import accepts; export always writes the newest.
 */
public class VersionedContentMigrationHandler extends AbstractDataMigrationHandler {

    /**
     * The version number for output produced before 4.0. This version does
     * not support content deletion.
     */
    static final int VERSION_PRE_40 = 0;

    /**
     * The version number for output produced by the 4.0M5 version of this
     * service. This version does support content deletion.
     */
    static final int VERSION_40M5 = 1;

    /**
     * The version number for output produced by the 4.0M8 version of this
     * service. This version represents content deletion differently.
     */
    static final int VERSION_40M8 = 2;

    /**
     * Runs the export inside a transaction so the query uses that transaction's connection. I/O
     * and SQL failures are rethrown as TeamRepositoryException, and for SQL errors the message
     * comes from DbUtil.
     */
    public void exportData(final OutputStream outputStream) throws TeamRepositoryException {
        IInternalTransactionService ts = getService(IInternalTransactionService.class);
        ts.runInTransaction(true, new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                try {
                    // The mediator is cast to the RDB form because the export needs a JDBC
                    // connection from it.
                    exportDataToStream(outputStream, (IRdbRepositoryDataMediator) txMediator);
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                } catch (SQLException e) {
                    String msg = DbUtil.sqlExceptionString(e);
                    throw new TeamRepositoryException(msg, e);
                }
                return null;
            }
        });
    }

    private void exportDataToStream(OutputStream out, IRdbRepositoryDataMediator txMediator) throws IOException,
        TeamRepositoryException, SQLException {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        // Physical column and table names are resolved through the schema model, not written out
        // as literals in the SQL.
        Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$

        Table contentTable = s.getTable("CONTENT"); //$NON-NLS-1$
        String hashCol = contentTable.getColumnName("HASH_CODE"); //$NON-NLS-1$
        String seqCol = contentTable.getColumnName("SEQUENCE"); //$NON-NLS-1$
        String storedSizeCol = contentTable.getColumnName("STORED_SIZE"); //$NON-NLS-1$
        String realSizeCol = contentTable.getColumnName("EXPANDED_SIZE"); //$NON-NLS-1$
        String methodCol = contentTable.getColumnName("STORAGE_METHOD"); //$NON-NLS-1$
        String deltaPredCol = contentTable.getColumnName("DELTA_PREDECESSOR"); //$NON-NLS-1$
        String deletedCol = contentTable.getColumnName("DELETED"); //$NON-NLS-1$
        String contentCol = contentTable.getColumnName("CONTENT_BYTES"); //$NON-NLS-1$

        // Sorting by hash and then sequence keeps all chunk rows of one content together in
        // ascending order, and the loop below depends on this to detect content boundaries.
        StringBuilder q = new StringBuilder();
        q.append("SELECT "); //$NON-NLS-1$
        q.append(hashCol);
        q.append(", "); //$NON-NLS-1$
        q.append(seqCol);
        q.append(", "); //$NON-NLS-1$
        q.append(storedSizeCol);
        q.append(", "); //$NON-NLS-1$
        q.append(realSizeCol);
        q.append(", "); //$NON-NLS-1$
        q.append(methodCol);
        q.append(", "); //$NON-NLS-1$
        q.append(deltaPredCol);
        q.append(", "); //$NON-NLS-1$
        q.append(deletedCol);
        q.append(", "); //$NON-NLS-1$
        q.append(contentCol);
        q.append(" FROM "); //$NON-NLS-1$
        q.append(contentTable.getQualifiedName());
        q.append(" ORDER BY "); //$NON-NLS-1$
        q.append(hashCol);
        q.append(", "); //$NON-NLS-1$
        q.append(seqCol);
        q.append(" ASC"); //$NON-NLS-1$

        DataOutputStream dOut = new DataOutputStream(out);
        // The header always names VERSION_40M8, so every record gets an explicit deleted byte, a
        // predecessor and a method.
        dOut.writeInt(VERSION_40M8);
        Connection conn = txMediator.getTxConnection();
        PreparedStatement ps = conn.prepareStatement(q.toString());
        try {
            ResultSet rs = ps.executeQuery();
            try {
                // State of the content being written. Hash starts as null, so the first row always
                // opens a new content, and the bytesWritten == storedSize check passes then
                // because both are 0.
                String hash = null;
                int seq = 0;
                long storedSize = 0;
                long realSize = 0;
                boolean deleted = false;
                CompressionMethod method = null;
                String deltaPred = null;
                long bytesWritten = 0;

                byte[] buf = new byte[8192];
                while (rs.next()) {
                    String nextHash = rs.getString(1);
                    int nextSeq = rs.getInt(2);
                    long nextStoredSize = rs.getLong(3);
                    long nextRealSize = rs.getLong(4);
                    CompressionMethod nextMethod = CompressionMethod.getCompressionMethod(rs.getInt(5));
                    String nextDeltaPred = rs.getString(6);
                    boolean nextDeleted = rs.getInt(7) != 0;

                    // A change of hash means the previous content is complete.
                    if (!nextHash.equals(hash)) {
                        // switching to a new piece of content
                        if (bytesWritten != storedSize) {
                            throw new IllegalStateException();
                        }
                        bytesWritten = 0;
                        hash = nextHash;
                        seq = nextSeq;
                        storedSize = nextStoredSize;
                        realSize = nextRealSize;
                        method = nextMethod;
                        deltaPred = nextDeltaPred;
                        deleted = nextDeleted;

                        // The first chunk of every content must have sequence 0.
                        if (seq != 0) {
                            throw new IllegalStateException();
                        }

                        if (!(storedSize >= 0 && realSize >= 0)) {
                            throw new IllegalStateException();
                        }

                        // Delta content must name a predecessor other than itself and must be
                        // stored smaller than its expanded size.
                        if (method == CompressionMethod.DELTA) {
                            if (deltaPred == null) {
                                throw new IllegalStateException();
                            }

                            if (!(storedSize < realSize)) {
                                throw new IllegalStateException();
                            }

                            if (deltaPred.equals(hash)) {
                                throw new IllegalStateException();
                            }
                        } else if (method == CompressionMethod.RAW && !deleted) {
                            if (storedSize != realSize) {
                                throw new IllegalStateException();
                            }
                            if (deltaPred != null) {
                                throw new IllegalStateException();
                            }
                        } else {
                            if (deltaPred != null) {
                                throw new IllegalStateException();
                            }
                        }

                        // The field order here must match the read order in importDataFromStream:
                        // stored size, deleted byte, hash, expanded size, predecessor, method.
                        dOut.writeLong(storedSize);
                        dOut.writeByte(deleted ? 1 : 0);
                        dOut.writeUTF(hash);
                        dOut.writeLong(realSize);
                        // A missing predecessor is written as an empty string, and import turns an
                        // empty string back into null.
                        dOut.writeUTF(deltaPred == null ? "" : deltaPred); //$NON-NLS-1$
                        dOut.writeInt(method.columnValue());
                    } else {
                        // A continuation row must have the next sequence number (rows 0, 1, 2 for
                        // a three-chunk content) and repeat every attribute of the first row
                        // exactly.
                        ++seq;
                        if (deleted != nextDeleted) {
                            throw new IllegalStateException();
                        }
                        if (seq != nextSeq) {
                            throw new IllegalStateException();
                        }
                        if (storedSize != nextStoredSize) {
                            throw new IllegalStateException();
                        }
                        if (realSize != nextRealSize) {
                            throw new IllegalStateException();
                        }
                        if (method != nextMethod) {
                            throw new IllegalStateException();
                        }
                        if (deltaPred == null) {
                            if (nextDeltaPred != null) {
                                throw new IllegalStateException();
                            }
                        } else {
                            if (!deltaPred.equals(nextDeltaPred)) {
                                throw new IllegalStateException();
                            }
                        }
                    }

                    // The chunk bytes are written straight after the header or after the previous
                    // chunk, so all chunks of one content form one run of storedSize bytes.
                    try {
                        InputStream in = rs.getBinaryStream(8);
                        // rows with null content contribute no bytes
                        if (in != null) {
                            int bytesRead = in.read(buf);
                            while (bytesRead != -1) {
                                dOut.write(buf, 0, bytesRead);
                                bytesWritten += bytesRead;
                                bytesRead = in.read(buf);
                            }

                            in.close();
                        }
                    } catch (IndexOutOfBoundsException e) {
                        String message = Messages.getString("VersionedContentMigrationHandler.0") + hash; //$NON-NLS-1$
                        getLog().error(message, e);
                        throw new TeamRepositoryException(message);
                    }
                }
                // Checks the last content's size after the loop. An empty table passes because
                // both values are still 0.
                if (bytesWritten != storedSize) {
                    throw new IllegalStateException();
                }
                // rs is set to null after a normal close so the finally block does not close it
                // again. Close errors there are swallowed so they cannot hide the first exception.
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                    }
                }
            }
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
        // The -1 length ends the record list, and import stops its loop on it. It is written only
        // if the query completed.
        dOut.writeLong(-1);
    }

    /**
     * Wraps I/O errors as TeamRepositoryException. Unlike export, no transaction is opened here.
     */
    public void importData(InputStream inputStream) throws TeamRepositoryException {
        try {
            importDataFromStream(inputStream);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private void importDataFromStream(InputStream in) throws IOException, TeamRepositoryException {
        // Captured once, so every payload made for a deleted record in one import carries the same
        // timestamp.
        long currentTime = System.currentTimeMillis();
        // A one-element array used as an out parameter for the compression method chosen by
        // getDeletedContentStream.
        CompressionMethod[] methodReturn = new CompressionMethod[1];
        IScmInternalServerSideContentService cs = getService(IScmInternalServerSideContentService.class);
        DataInputStream dIn = new DataInputStream(in);
        int version = dIn.readInt();
        // Only the three known format versions are accepted.
        if (version != VERSION_PRE_40 && version != VERSION_40M5 && version != VERSION_40M8) {
            throw new TeamRepositoryException("Unexpected version " + version); //$NON-NLS-1$
        }
        long length = dIn.readLong();
        while (length != -1) {
            boolean deleted;
            // From 40M8 on, deletion is an explicit byte. Older formats mark a deleted record with
            // a length of -2 instead.
            if (version >= VERSION_40M8) {
                deleted = (dIn.readByte() != 0);
            } else {
                deleted = (length == -2);
            }
            ContentHash hash = ContentHash.valueOf(dIn.readUTF());
            long realLength = dIn.readLong();
            InputStream contentStream;
            String deltaPredecessor;
            CompressionMethod method;

            // Deleted records in formats older than 40M8 carry no predecessor, method or bytes, so
            // those are made up here. Version 0 had no deletion at all and is rejected.
            if (deleted && version < VERSION_40M8) {
                if (version < VERSION_40M5) {
                    throw new TeamRepositoryException("Version " + version + " did not support content deletion"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                contentStream = getDeletedContentStream(currentTime, methodReturn);
                // The -2 marker is replaced with the size of the generated payload, so the stored
                // length matches the bytes actually supplied.
                length = contentStream.available();
                deltaPredecessor = null;
                method = methodReturn[0];
            } else {
                deltaPredecessor = dIn.readUTF();
                if (deltaPredecessor.length() == 0) {
                    deltaPredecessor = null;
                }
                method = CompressionMethod.getCompressionMethod(dIn.readInt());
                // The length limit keeps the service from reading past this record into the next
                // header in the shared stream.
                contentStream = new LengthLimitedInputStream(dIn, length);
            }

            cs.storeContentForMigration(hash, length, realLength, ContentHash.valueOf(deltaPredecessor), method,
                deleted, contentStream);
            length = dIn.readLong();
        }
        // Anything after the -1 terminator is treated as a corrupt stream.
        if (dIn.read() != -1) {
            throw new TeamRepositoryException("Expected EOF"); //$NON-NLS-1$
        }
    }

    /**
     * Creates a raw deflate stream (nowrap, no zlib header) at the best compression level with an
     * 8192-byte buffer. The Deflater is created here rather than by the stream, so close is
     * overridden to end it and free its native memory. The success flag ends it if construction
     * fails.
     */
    private DeflaterOutputStream getDeflaterStream(OutputStream out) {
        boolean success = false;
        final Deflater def = new Deflater(Deflater.BEST_COMPRESSION, true);
        DeflaterOutputStream result;
        try {
            result = new DeflaterOutputStream(out, def, 8192) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        this.def.end();
                    }
                }
            };
            success = true;
        } finally {
            if (!success) {
                def.end();
            }
        }
        return result;
    }

    /**
     * Writes the contributor ID length, its UTF-16 chars and the time through a tee into one plain
     * buffer and one deflated buffer. It returns the smaller buffer and puts the matching method
     * in method[0]. An ID of n characters gives 4 + 2n + 8 raw bytes, for example 60 bytes when n
     * is 24.
     */
    private UnsynchronizedByteArrayInputStream getDeletedContentStream(long currentTime, CompressionMethod[] method)
        throws IOException, TeamRepositoryException {
        /*
         * Write the contributor ID and current time to two output streams.
         * One stream is a DeflaterStream, the other is uncompressed. We will return whichever stream
         * generated the smallest content.
         */
        UnsynchronizedByteArrayOutputStream bOut1 = new UnsynchronizedByteArrayOutputStream();
        UnsynchronizedByteArrayOutputStream bOut2 = new UnsynchronizedByteArrayOutputStream();
        DeflaterOutputStream defOut = getDeflaterStream(bOut2);
        try {
            TeeOutputStream teeOut = new TeeOutputStream(new OutputStream[] {
                bOut1,
                defOut});
            DataOutputStream dOut = new DataOutputStream(teeOut);
            String contributorId = getAuthenticatedContributor().getItemId().getUuidValue();
            dOut.writeInt(contributorId.length());
            dOut.writeChars(contributorId);
            dOut.writeLong(currentTime);
            // defOut is set to null only after dOut.close() succeeds. If an earlier step throws,
            // the finally block closes the deflater stream, which also ends its Deflater, and
            // ignores any secondary error.
            dOut.close();
            defOut = null;
        } finally {
            if (defOut != null) {
                try {
                    defOut.close();
                } catch (Throwable t) {
                    // Ignore, handled with previous exception (if any)
                }
            }
        }

        int size1 = bOut1.size();
        int size2 = bOut2.size();
        int size;
        UnsynchronizedByteArrayOutputStream out;
        // DEFLATE is chosen only when it is strictly smaller. A tie keeps RAW.
        if (size2 < size1) {
            size = size2;
            out = bOut2;
            method[0] = CompressionMethod.DEFLATE;
        } else {
            size = size1;
            out = bOut1;
            method[0] = CompressionMethod.RAW;
        }
        // The buffer may be larger than its contents, so the stream is limited to the first size
        // bytes.
        return new UnsynchronizedByteArrayInputStream(out.getBuffer(), 0, size);
    }

}
