/*
 * Copies the SCM repository's raw tables to a binary stream and reloads them from one, for
 * repository migration. Export runs inside a single runInTransaction call. It writes a format
 * version and then five sections in a fixed order: versioned content, version identifiers, history
 * graph nodes, historic entries and history migration rows. Import checks the version and reads
 * the sections back in that same order. The content section ends with a stored length of -1, and
 * every other section ends with EOF_TOKEN written where a row's first string would be. Import
 * buffers rows of the last four sections in fields and commits them in batches of 2048, each batch
 * in its own transaction, while content goes item by item to the content service.
 */
package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.internal.repository.rcp.streams.LengthLimitedInputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.AbstractDataMigrationHandler;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.content.CompressionMethod;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeMediator;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryMediator;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;
import com.ibm.team.scm.service.internal.db.metadata.identifiers.VersionIdentifierMediator;
import com.ibm.team.scm.service.internal.replication.VersionableIdentifierWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The table fields are filled only by exportDataToStream and the batch lists only during import,
 * so the export helpers must run after exportDataToStream has looked up the tables, and each
 * commit method works on whatever its list holds at that moment.
 */
public class ScmRawDataMigrationHandler extends AbstractDataMigrationHandler {
    /**
     * Stream format versions in increasing order; export always writes VERSION_50 and importData
     * rejects every other value, including the three older ones declared here.
     */
    static final int VERSION_PRE_40 = 0;
    static final int VERSION_40M5 = 1;
    static final int VERSION_40M8 = 2;
    static final int VERSION_50 = 3;

    /**
     * Marks the end of each row-based section after the content: written with writeUTF after the
     * last row, and each import loop compares a row's first string with it before reading the rest
     * of that row.
     */
    private static final String EOF_TOKEN = "EOF";
    
    /**
     * CONTENT table metadata, assigned by exportDataToStream before exportVersionedContent reads
     * its column names; it stays null on an instance that has only imported.
     */
    private Table contentTable;

    @Override
    public void exportData(final OutputStream outputStream) throws TeamRepositoryException {
        // The whole export runs inside one call to runInTransaction, so every section is read
        // through the same transaction connection; the boolean argument is true here, while the
        // import commits pass false.
        IInternalTransactionService ts = getService(IInternalTransactionService.class);
        ts.runInTransaction(true, new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                try {
                    exportDataToStream(outputStream, (IRdbRepositoryDataMediator)txMediator);
                    return null;
                } catch (IOException e) {
                    // IOException from the stream and SQLException from the queries are both
                    // rethrown as TeamRepositoryException, the SQL case with a message built from
                    // the exception by DbUtil.
                    throw new TeamRepositoryException(e);
                } catch (SQLException e) {
                    String msg = DbUtil.sqlExceptionString(e);
                    throw new TeamRepositoryException(msg, e);
                } 
            }
        });
    }

    /**
     * Writes the version header, resolves the table metadata the section writers depend on, then
     * calls them in stream order. The DataOutputStream only wraps out and is never closed here, so
     * the caller keeps ownership of the stream.
     */
    private void exportDataToStream(OutputStream out, IRdbRepositoryDataMediator txMediator) throws IOException, TeamRepositoryException, SQLException {
        DataOutputStream dOut = new DataOutputStream(out);

        // Write the stream format version
        dOut.writeInt(VERSION_50);

        // Get the SCM schema object
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        // Schema and tables are looked up by logical name; the getColumnName calls in the section
        // writers then map logical column names onto the physical ones used in the SQL.
        Schema s = cmpms.getSchema("com.ibm.team.scm");

        // Now get the tables that we want
        contentTable = s.getTable("CONTENT");
        // These assignments must come before the export calls below, because each section writer
        // reads its table from one of these fields.
        versionIdsTable = s.getTable("VERSION_IDENTIFIERS");
        historyGraphNodeTable = s.getTable("HISTORY_GRAPH_NODE");
        historicEntryTable = s.getTable("HISTORIC_ENTRY");
        historyMigrationTable = s.getTable("HGN_MIGRATION");
        
        // export from the tables
        exportVersionedContent(dOut, txMediator);
        // The sections after the content are written in this fixed order, each closed by
        // EOF_TOKEN; importData reads them back in the same order, so reordering one side alone
        // misaligns every later read.
        exportVersionIdentifiers(dOut, txMediator);
        exportHistoryGraphNodes(dOut, txMediator);
        exportHistoricEntries(dOut, txMediator);
        exportHistoryMigrationTable(dOut, txMediator);

    }

    /**
     * Exports every content item as a header followed by its stored bytes: long stored size,
     * deleted byte, UTF hash, long expanded size, UTF delta predecessor (empty for none), int
     * storage method, then exactly stored-size bytes gathered from all of the item's chunk rows.
     * After the last item a long -1 is written; validation rejects negative stored sizes, so -1
     * cannot be a real length. For example, an item with stored size 10000 split into chunks of
     * 8000 and 2000 bytes yields one header and then 10000 bytes.
     */
    private void exportVersionedContent(DataOutputStream dOut, IRdbRepositoryDataMediator txMediator) throws IOException, TeamRepositoryException, SQLException {
        // Get the column names in ordinal order
        String hashCol = contentTable.getColumnName("HASH_CODE");
        // Columns are selected in this order, so result-set indexes 1 to 8 below refer to hash,
        // sequence, stored size, expanded size, method, delta predecessor, deleted flag and
        // content bytes.
        String seqCol = contentTable.getColumnName("SEQUENCE");
        String storedSizeCol = contentTable.getColumnName("STORED_SIZE");
        String realSizeCol = contentTable.getColumnName("EXPANDED_SIZE");
        String methodCol = contentTable.getColumnName("STORAGE_METHOD");
        String deltaPredCol = contentTable.getColumnName("DELTA_PREDECESSOR");
        String deletedCol = contentTable.getColumnName("DELETED");
        String contentCol = contentTable.getColumnName("CONTENT_BYTES");

        // Make SQL to export all the content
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
        // Sorting by hash then sequence keeps all chunks of an item together and in sequence
        // order; the loop detects a new item only when the hash changes and checks sequences one
        // by one, so without this ordering valid data would fail validation.
        q.append(" ORDER BY "); //$NON-NLS-1$
        q.append(hashCol);
        q.append(", "); //$NON-NLS-1$
        q.append(seqCol);
        q.append(" ASC"); //$NON-NLS-1$

        // Make an SQL statement for it
        Connection conn = txMediator.getTxConnection();
        PreparedStatement ps = conn.prepareStatement(q.toString());

        try {
            ResultSet rs = ps.executeQuery();
            try {
                // Initialize all of our current values to null / zero
                String hash = null;
                // hash starts as null so the first row always opens a new item, and storedSize
                // starts at 0 so the byte-count check passes before any item has been written.
                int seq = 0;
                long storedSize = 0;
                long realSize = 0;
                boolean deleted = false;
                CompressionMethod method = null;
                String deltaPred = null;

                // Loop over all rows of the result set
                long bytesWritten = 0;
                // bytesWritten is summed over all chunk rows of the current item and reset when a
                // new hash starts; this buffer is reused for every read.
                byte[] buf = new byte[8192];
                while (rs.next()) {
                    // Get this row's data
                    String nextHash = rs.getString(1);
                    int nextSeq = rs.getInt(2);
                    long nextStoredSize = rs.getLong(3);
                    long nextRealSize = rs.getLong(4);
                    // The storage method is kept as an int column and mapped back through
                    // getCompressionMethod; columnValue puts the same int into the stream.
                    CompressionMethod nextMethod = CompressionMethod.getCompressionMethod(rs.getInt(5));
                    String nextDeltaPred = rs.getString(6);
                    // Any nonzero value in the deleted column counts as deleted; the stream
                    // carries it as a single byte 1 or 0.
                    boolean nextDeleted = rs.getInt(7) != 0;

                    // Validate
                    if (!nextHash.equals(hash)) {
                        // This is a new content ID
                        if (bytesWritten != storedSize) {
                            throw new IllegalStateException();
                        }
                        // A changed hash means the previous item is complete, and the check just
                        // above has confirmed its chunks added up to its stored size; the new
                        // row's attributes become the reference every later chunk of this item is
                        // compared with.
                        bytesWritten = 0;
                        hash = nextHash;
                        seq = nextSeq;
                        storedSize = nextStoredSize;
                        realSize = nextRealSize;
                        method = nextMethod;
                        deltaPred = nextDeltaPred;
                        deleted = nextDeleted;

                        // Validate the attributes

                        // The sequence had better be zero
                        if (seq != 0) {
                            // A new item must begin at sequence 0, so an item whose first chunk is
                            // absent fails here rather than producing a header followed by too few
                            // bytes.
                            throw new IllegalStateException();
                        }

                        // Stored and real sizes better both be non-negative
                        if (storedSize < 0 || realSize < 0) {
                            throw new IllegalStateException();
                        }

                        // Now check for a few consistency things, depending on what type of compression was used
                        if (method == CompressionMethod.DELTA) {
                            // A delta item must name a predecessor other than itself and be stored
                            // smaller than its expanded size; for example stored 300 against
                            // expanded 5000 passes, while 5000 against 5000 fails.
                            if (deltaPred == null) {
                                throw new IllegalStateException();
                            }
                            if (storedSize >= realSize) {
                                throw new IllegalStateException();
                            }
                            if (deltaPred.equals(hash)) {
                                throw new IllegalStateException();
                            }
                        } else {
                            // For RAW content that is not deleted, stored and expanded sizes must
                            // match; a deleted RAW item skips that check. Any method other than
                            // DELTA must have no predecessor.
                            if (method == CompressionMethod.RAW) {
                                if (!deleted) {
                                    if (storedSize != realSize) {
                                        throw new IllegalStateException();
                                    }
                                }
                            }
                            if (deltaPred != null) {
                                throw new IllegalStateException();
                            }
                        }

                        // This is a new content item
                        dOut.writeLong(storedSize);
                        // The stored size has just been written first because the importer reads
                        // it as its loop sentinel; the remaining header fields follow in the order
                        // importVersionedContent reads them, and the header appears only on an
                        // item's first row.
                        dOut.writeByte(deleted ? 1 : 0);
                        dOut.writeUTF(hash);
                        dOut.writeLong(realSize);
                        // writeUTF cannot take null, so an absent predecessor travels as an empty
                        // string and importVersionedContent turns it back into null.
                        dOut.writeUTF(deltaPred == null ? "" : deltaPred); //$NON-NLS-1$
                        dOut.writeInt(method.columnValue());
                    } else {
                        // Increment the sequence
                        ++seq;

                        // Expect that everything is the same as before
                        if (deleted != nextDeleted) {
                            // A continuation row must agree with the item's first row on every
                            // attribute; seq was just incremented, so sequences must run 0, 1, 2
                            // without gaps or repeats, e.g. after chunk 1 the next row must carry
                            // 2.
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
                        // Predecessors are compared null-safely: both null, or equal strings.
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

                    // Copy the next chunk of content, if there is any
                    try {
                        // The chunk's bytes are appended straight after the header or the previous
                        // chunk; a null stream, which JDBC returns for an SQL NULL, adds nothing
                        // for this row.
                        InputStream in = rs.getBinaryStream(8);
                        if (in != null) {
                            // read may return fewer bytes than the buffer holds, so only bytesRead
                            // bytes are written and counted, until -1 marks the end of this chunk.
                            int bytesRead = in.read(buf);
                            while (bytesRead != -1) {
                                dOut.write(buf, 0, bytesRead);
                                bytesWritten += bytesRead;
                                bytesRead = in.read(buf);
                            }
                            in.close();
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // An IndexOutOfBoundsException while copying is logged with the item's
                        // hash and rethrown as TeamRepositoryException, so the export ends with a
                        // repository error.
                        String message = Messages.getString("VersionedContentMigrationHandler.0") + hash; //$NON-NLS-1$
                        getLog().error(message, e);
                        throw new TeamRepositoryException(message);
                    }
                }

                // The bytes we wrote for the last content item must match its stored size
                if (bytesWritten != storedSize) {
                    // Checks the last item, which no later hash change would check; with no rows
                    // at all both values are still 0 and this passes.
                    throw new IllegalStateException();
                }
                // Setting rs to null after the normal close tells the finally block not to close
                // it again; the finally only closes, ignoring errors, when an exception skipped
                // this line.
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException ex) {
                        // ignore
                    }
                }
            }
            // Same close pattern for the statement: closed here on success, or quietly in the
            // finally after a failure.
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    // ignore
                }
            }
        }

        // -1 to signal the end
        dOut.writeLong(-1);
    }

    @Override
    public void importData(InputStream inputStream) throws TeamRepositoryException {
        // Reads the sections in the order exportDataToStream wrote them; there is no enclosing
        // transaction here, as content is stored item by item and each batch of the other sections
        // runs in its own runInTransaction call.
        try {
            DataInputStream dIn = new DataInputStream(inputStream);

            // Read the version number
            int version = dIn.readInt();
            // Only VERSION_50 streams are accepted; any other value, the older constants included,
            // ends the import with an exception before any data is read.
            switch (version) {
            case VERSION_50:
                // nothing to do
                break;
            default:
                throw new TeamRepositoryException("Unexpected version " + version); //$NON-NLS-1$
            }

            importVersionedContent(dIn);
            importVersionIdentifiers(dIn);
            importHistoryGraphNodes(dIn);
            importHistoricEntries(dIn);
            importHistoryMigrationTable(dIn);
            

        } catch (IOException e) {
            // IOException, including EOFException from a stream that ends early, is rethrown as
            // TeamRepositoryException.
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Reads content items until the stored-length sentinel -1 and hands each one, with its header
     * fields, to the content service.
     */
    private void importVersionedContent(DataInputStream dIn) throws IOException, TeamRepositoryException {
        // Get the ContentService so that we can do the import
        IScmInternalServerSideContentService cs = getService(IScmInternalServerSideContentService.class);

        // Loop over all content items
        long length = dIn.readLong();
        while (length != -1) {
            // Any nonzero byte means deleted, matching the 1 or 0 written on export.
            boolean deleted = dIn.readByte() == 0 ? false : true;
            ContentHash hash = ContentHash.valueOf(dIn.readUTF());
            long realLength = dIn.readLong();
            String deltaPredecessor = dIn.readUTF();
            // The empty string written for an absent predecessor becomes null again before it
            // reaches ContentHash.valueOf.
            if (deltaPredecessor.length() == 0) {
                deltaPredecessor = null;
            }
            CompressionMethod method = CompressionMethod.getCompressionMethod(dIn.readInt());
            // The item's bytes are exposed through a LengthLimitedInputStream over dIn with the
            // stored length; the readLong after the store call expects dIn positioned right after
            // those bytes, so the content service has to consume exactly length bytes.
            InputStream contentStream = new LengthLimitedInputStream(dIn, length);
            cs.storeContentForMigration(hash, length, realLength, ContentHash.valueOf(deltaPredecessor), method, deleted, contentStream);
            length = dIn.readLong();
        }
    }

    /**
     * VERSION_IDENTIFIERS table metadata, set by exportDataToStream.
     */
    private Table versionIdsTable;
    /**
     * Batch buffer for version identifier import: created by importVersionIdentifiers, filled up
     * to 2048 entries and emptied by importVersionId after each commit.
     */
    private List<VersionableIdentifierWrapper> versionIdentifiers = null;

    /**
     * Reads item id, state id, version id and repository id strings per row until EOF_TOKEN
     * appears as an item id, building identifiers and committing them in batches. For example 5000
     * rows commit as 2048, 2048 and then 904 in the final call.
     */
    private void importVersionIdentifiers(final DataInputStream dataInputStream) throws IOException, TeamRepositoryException {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        // The SCM metadata provider supplies the mediator that writes identifier rows; it is
        // looked up once and reused for every batch.
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider2 = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
        final VersionIdentifierMediator mediator = scmVerticalMetadataProvider2.getVersionIdentifierMediator();
        final IInternalTransactionService transactionService = getService(IInternalTransactionService.class);

        versionIdentifiers  = new LinkedList<VersionableIdentifierWrapper>();
        
        String itemId = dataInputStream.readUTF();
        while (!itemId.equals(EOF_TOKEN)) {
            String stateId = dataInputStream.readUTF();
            String versionId = dataInputStream.readUTF();
            String repositoryId = dataInputStream.readUTF();
            // Item and state ids are parsed as UUIDs, and the version id string is combined with
            // the repository UUID into a version identifier.
            VersionableIdentifierWrapper wrapper = new VersionableIdentifierWrapper(UUID.valueOf(itemId),
                    UUID.valueOf(stateId), VersionableIdentifierUtil.createVersionIdentifier(versionId, UUID.valueOf(repositoryId)));
            versionIdentifiers.add(wrapper);
            // importVersionId clears the list after committing, so the size returns to 0 and this
            // equality test fires again every 2048 rows.
            if (versionIdentifiers.size() == 2048) {
                importVersionId(transactionService, mediator);
            }
            itemId = dataInputStream.readUTF();
        }

        // Commits the rows left after the last full batch; if the count was an exact multiple of
        // 2048, or there were no rows, the list is empty and importVersionId returns at once.
        importVersionId(transactionService, mediator);
    }

    /**
     * Writes the current contents of versionIdentifiers in one transaction and then clears the
     * list; with a null or empty list nothing happens.
     */
    private void importVersionId(final IInternalTransactionService transactionService, final VersionIdentifierMediator mediator) throws TeamRepositoryException {
        if (versionIdentifiers == null || versionIdentifiers.isEmpty()) {
            return;
        }

        transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {

            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection connection = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
                for (VersionableIdentifierWrapper wrapper : versionIdentifiers) {
                    IVersionableIdentifier identifier = wrapper.getIdentifier();
                    // Each row is stored as raw UUID values for item, state and repository plus
                    // the short version id, through the transaction's connection.
                    mediator.importVersionIdForMigration(connection, wrapper.getItemId().getUuidValue(), wrapper
                            .getStateId().getUuidValue(), identifier.getShortVersionId(), VersionableIdentifierUtil
                            .getRepositoryId(identifier).getUuidValue());
                }
                return null;
            }

        });

        // The list is cleared only after runInTransaction returns, so if it throws, the batch
        // stays in the list and the exception propagates to importData.
        versionIdentifiers.clear();
    }


    /**
     * Table metadata for the three history sections, set by exportDataToStream before the matching
     * export methods run.
     */
    private Table historyGraphNodeTable;
    private Table historicEntryTable;
    private Table historyMigrationTable;

    /**
     * Writes every row of VERSION_IDENTIFIERS as four UTF strings in the order
     * importVersionIdentifiers reads them, then EOF_TOKEN. The query has no ORDER BY, so rows
     * appear in whatever order the database returns them.
     */
    private void exportVersionIdentifiers(final DataOutputStream outputStream, IRdbRepositoryDataMediator txMediator) throws IOException, TeamRepositoryException {
        final IDbProvider dbProvider = txMediator.getProvider();
        String viItemIdCol = versionIdsTable.getColumnName("ITEM_ID"); //$NON-NLS-1$
        String viStateIdCol = versionIdsTable.getColumnName("ITEM_STATE_ID"); //$NON-NLS-1$
        String viVersionIdCol = versionIdsTable.getColumnName("VERSION_ID"); //$NON-NLS-1$
        String viRepositoryIdCol = versionIdsTable.getColumnName("REPOSITORY_ID"); //$NON-NLS-1$

        String query = "SELECT %s, %s, %s, %s FROM %s"; //$NON-NLS-1$
        String formattedQuery = String.format(query, viItemIdCol, viStateIdCol, viVersionIdCol, viRepositoryIdCol, versionIdsTable.getQualifiedName());

        // StatementHandler runs the query on the given connection and passes the result set to
        // processResultSet; IOException from the stream is wrapped because processResultSet may
        // only throw SQLException or TeamRepositoryException.
        StatementHandler<Object> handler = new StatementHandler<Object>(formattedQuery) {
            public Object processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
                try {
                    while(resultSet.next()) {
                        outputStream.writeUTF(resultSet.getString(1));
                        outputStream.writeUTF(resultSet.getString(2));
                        // Only the version id passes through the provider's
                        // convertOutputStringData before being written.
                        outputStream.writeUTF(dbProvider.convertOutputStringData(resultSet.getString(3)));
                        outputStream.writeUTF(resultSet.getString(4));
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }
        };
        handler.runWithConnection(txMediator.getTxConnection());
        // Written after the handler finishes, closing this section for the importer.
        outputStream.writeUTF(EOF_TOKEN); 
    }

    /**
     * Writes each history graph node as hash, change set id, change set state, ancestor hash, rank
     * and node UUID, matching the read order of importHistoryGraphNodes, then EOF_TOKEN. Hash and
     * ancestor pass through the provider's convertOutputStringData.
     */
    private void exportHistoryGraphNodes(final DataOutputStream outputStream, IRdbRepositoryDataMediator txMediator) throws IOException, TeamRepositoryException {

        String hashCol = historyGraphNodeTable.getColumnName("HASH"); //$NON-NLS-1$
        String csCol = historyGraphNodeTable.getColumnName("CHANGE_SET"); //$NON-NLS-1$
        String csStateCol = historyGraphNodeTable.getColumnName("CHANGE_SET_STATE"); //$NON-NLS-1$
        String ancestorCol = historyGraphNodeTable.getColumnName("ANCESTOR_HASH"); //$NON-NLS-1$
        String rankCol = historyGraphNodeTable.getColumnName("RANK"); //$NON-NLS-1$
        String uuidCol = historyGraphNodeTable.getColumnName("UUID"); //$NON-NLS-1$

        String query = "SELECT %s, %s, %s, %s, %s, %s FROM %s"; //$NON-NLS-1$
        String formattedQuery = String.format(query, hashCol, csCol, csStateCol, ancestorCol, rankCol, uuidCol, historyGraphNodeTable.getQualifiedName());

        final IDbProvider dbProvider = txMediator.getProvider();

        StatementHandler<Object> handler = new StatementHandler<Object>(formattedQuery) {
            public Object processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
                try {
                    while(resultSet.next()) {
                        outputStream.writeUTF(dbProvider.convertOutputStringData(resultSet.getString(1)));
                        outputStream.writeUTF(resultSet.getString(2));
                        String csState = resultSet.getString(3);
                        // Nullable columns travel as empty strings, since writeUTF cannot take
                        // null; importHistoryGraphNodes turns an empty state or ancestor back into
                        // null.
                        outputStream.writeUTF(csState != null ? csState : ""); //$NON-NLS-1$
                        String ancestor = dbProvider.convertOutputStringData(resultSet.getString(4));
                        outputStream.writeUTF(ancestor != null ? ancestor : ""); //$NON-NLS-1$
                        // Rank is written as a long; JDBC getLong returns 0 for an SQL NULL.
                        outputStream.writeLong(resultSet.getLong(5));
                        outputStream.writeUTF(resultSet.getString(6));
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }
        };
        handler.runWithConnection(txMediator.getTxConnection());

        outputStream.writeUTF(EOF_TOKEN); 
    }

    /**
     * Writes each historic entry as twelve fields in the order importHistoricEntries reads them:
     * workspace, component, graph node hash, index, operation, contributor, date, basis id, basis
     * count, basis node hash, basis node rank, and the entry parts blob as an int length followed
     * by its bytes. Ends with EOF_TOKEN.
     */
    private void exportHistoricEntries(final DataOutputStream outputStream, IRdbRepositoryDataMediator txMediator) throws IOException, TeamRepositoryException {

        String workspace = historicEntryTable.getColumnName("WORKSPACE_ID"); //$NON-NLS-1$
        String component = historicEntryTable.getColumnName("COMPONENT_ID"); //$NON-NLS-1$
        String graphNode = historicEntryTable.getColumnName("GRAPH_NODE_ID"); //$NON-NLS-1$
        String index = historicEntryTable.getColumnName("HISTORY_ENTRY_INDEX"); //$NON-NLS-1$
        String operation = historicEntryTable.getColumnName("OPERATION"); //$NON-NLS-1$
        String contributor = historicEntryTable.getColumnName("CONTRIBUTOR_ID"); //$NON-NLS-1$
        String date = historicEntryTable.getColumnName("HISTORY_ENTRY_DATE"); //$NON-NLS-1$
        String basisId = historicEntryTable.getColumnName("BASIS_ID"); //$NON-NLS-1$
        String basisCount = historicEntryTable.getColumnName("BASIS_COUNT"); //$NON-NLS-1$
        String basisNodeHash = historicEntryTable.getColumnName("BASIS_NODE_HASH"); //$NON-NLS-1$
        String basisNodeRank = historicEntryTable.getColumnName("BASIS_NODE_RANK"); //$NON-NLS-1$
        String conflictBlob = historicEntryTable.getColumnName("HISTORY_ENTRY_PARTS"); //$NON-NLS-1$

        String query = "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s"; //$NON-NLS-1$
        String formattedQuery = String.format(query, workspace, component, graphNode, index, operation, contributor, date,
                basisId, basisCount, basisNodeHash, basisNodeRank, conflictBlob, historicEntryTable.getQualifiedName());

        final IDbProvider dbProvider = txMediator.getProvider();

        StatementHandler<Object> handler = new StatementHandler<Object>(formattedQuery) {
            public Object processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
                try {
                    while(resultSet.next()) {
                        outputStream.writeUTF(resultSet.getString(1));
                        outputStream.writeUTF(resultSet.getString(2));
                        // The graph node hash and the basis node hash are the two columns passed
                        // through convertOutputStringData.
                        outputStream.writeUTF(dbProvider.convertOutputStringData(resultSet.getString(3)));
                        outputStream.writeLong(resultSet.getLong(4));
                        outputStream.writeInt(resultSet.getInt(5));
                        outputStream.writeUTF(resultSet.getString(6));
                        // The date column is read and written as a long, and importHistoricEntries
                        // reads it back with readLong.
                        outputStream.writeLong(resultSet.getLong(7));
                        String basisId = resultSet.getString(8);
                        // An absent basis id or basis node hash becomes an empty string, which the
                        // importer maps back to null.
                        outputStream.writeUTF(basisId != null ? basisId : ""); //$NON-NLS-1$
                        outputStream.writeLong(resultSet.getLong(9));
                        String basisNodeHash = dbProvider.convertOutputStringData(resultSet.getString(10));
                        outputStream.writeUTF(basisNodeHash != null ? basisNodeHash : ""); //$NON-NLS-1$
                        outputStream.writeLong(resultSet.getLong(11));
                        byte[] conflictBlob = resultSet.getBytes(12);
                        // A null blob and an empty blob are both written as length 0 with no bytes
                        // following, and both come back on import as an empty array.
                        if (conflictBlob == null || conflictBlob.length <= 0) {
                            outputStream.writeInt(0);
                        } else {
                            outputStream.writeInt(conflictBlob.length);
                            outputStream.write(conflictBlob);
                        }
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }
        };
        handler.runWithConnection(txMediator.getTxConnection());

        outputStream.writeUTF(EOF_TOKEN); 
    }

    /**
     * Writes each history migration row as component id, change history id, consolidated history
     * id (empty when null) and graph node hash, then EOF_TOKEN, matching
     * importHistoryMigrationTable.
     */
    private void exportHistoryMigrationTable(final DataOutputStream outputStream, IRdbRepositoryDataMediator txMediator) throws IOException, TeamRepositoryException {

        String componentId = historyMigrationTable.getColumnName("COMPONENT_ID"); //$NON-NLS-1$
        String changeHistoryId = historyMigrationTable.getColumnName("CHANGE_HISTORY_ID"); //$NON-NLS-1$
        String consolidatedId = historyMigrationTable.getColumnName("CONSOLIDATED_HISTORY_ID"); //$NON-NLS-1$
        String nodeHash = historyMigrationTable.getColumnName("GRAPH_NODE_HASH"); //$NON-NLS-1$

        String query = "SELECT %s, %s, %s, %s FROM %s"; //$NON-NLS-1$
        String formattedQuery = String.format(query, componentId, changeHistoryId, consolidatedId, nodeHash,
                historyMigrationTable.getQualifiedName());

        final IDbProvider dbProvider = txMediator.getProvider();

        StatementHandler<Object> handler = new StatementHandler<Object>(formattedQuery) {
            public Object processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
                try {
                    while(resultSet.next()) {
                        outputStream.writeUTF(resultSet.getString(1));
                        outputStream.writeUTF(resultSet.getString(2));
                        String consolidated = resultSet.getString(3);
                        outputStream.writeUTF(consolidated != null ? consolidated : ""); //$NON-NLS-1$
                        outputStream.writeUTF(dbProvider.convertOutputStringData(resultSet.getString(4)));
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }
        };
        handler.runWithConnection(txMediator.getTxConnection());

        outputStream.writeUTF(EOF_TOKEN); 
    }

    /**
     * Batch buffers for the history sections, created lazily on the first row, committed every
     * 2048 entries and set back to null once a section is fully read.
     */
    private List<HistoryGraphNode> historyGraphNodes = null;
    private List<HistoricEntry> historicEntries = null;
    private List<HistoryMigrationMediator.HistoryMigrationEntry> historyMigrationEntries = null;

    /**
     * Reads graph nodes until EOF_TOKEN appears where a hash is expected, turning empty state and
     * ancestor strings back into null, and buffers each node for batch commit.
     */
    private void importHistoryGraphNodes(final DataInputStream dataInputStream) throws IOException, TeamRepositoryException {
        String hash = dataInputStream.readUTF();
        while(!hash.equals(EOF_TOKEN)) {
            UUID changeSetId = UUID.valueOf(dataInputStream.readUTF());
            String changeSetState = dataInputStream.readUTF();
            // An empty change set state means none, so the UUID is left null rather than parsed.
            UUID changeSetStateId = changeSetState.length() > 0 ? UUID.valueOf(changeSetState) : null;
            String ancestor = dataInputStream.readUTF();
            ancestor = ancestor.length() == 0 ? null : ancestor;
            long rank = dataInputStream.readLong();
            UUID id = UUID.valueOf(dataInputStream.readUTF());

            HistoryGraphNode node = new HistoryGraphNode(id, changeSetId, changeSetStateId, ancestor, rank);

            importGraphNode(node);
            hash = dataInputStream.readUTF();
        } 

        // Flushes the final partial batch and drops the list, so a later import starts with a
        // fresh buffer.
        commitHistoryGraphNodes();
        historyGraphNodes = null;
    }

    /**
     * Allocates the buffer on first use with room for one full batch; reaching 2048 commits and
     * clears it, so the size starts over from 0.
     */
    private void importGraphNode(final HistoryGraphNode node) throws TeamRepositoryException {
        if(historyGraphNodes == null) {
            historyGraphNodes = new ArrayList<HistoryGraphNode>(2048);
        }

        historyGraphNodes.add(node);
        if (historyGraphNodes.size() == 2048) {
            commitHistoryGraphNodes();
        }
    }

    /**
     * Reads migration rows until EOF_TOKEN appears as a component id; the four strings go into the
     * entry as read, and entries are committed every 2048 rows and once more at the end.
     */
    private void importHistoryMigrationTable(DataInputStream dataInputStream) throws IOException, TeamRepositoryException {
        String componentId = dataInputStream.readUTF();
        while(!componentId.equals(EOF_TOKEN)) {
            String changeHistoryId = dataInputStream.readUTF();
            String consolidated = dataInputStream.readUTF();
            String nodeHash = dataInputStream.readUTF();

            HistoryMigrationMediator.HistoryMigrationEntry entry = 
                new HistoryMigrationMediator.HistoryMigrationEntry(
                        componentId, changeHistoryId, consolidated, nodeHash);

            if(historyMigrationEntries == null) {
                historyMigrationEntries = new ArrayList<HistoryMigrationMediator.HistoryMigrationEntry>();
            }
            historyMigrationEntries.add(entry);
            if(historyMigrationEntries.size() == 2048){
                commitHistoryMigrationEntries();
            }
            componentId = dataInputStream.readUTF();
        }
        commitHistoryMigrationEntries();
        historyMigrationEntries = null;
    }

    /**
     * Passes the whole buffered list to importMigrationEntries in one call inside its own
     * transaction, then clears it within that same runnable; a null or empty list is a no-op. The
     * mediator and services are looked up again on every call.
     */
    private void commitHistoryMigrationEntries() throws TeamRepositoryException {
        if(historyMigrationEntries == null || historyMigrationEntries.isEmpty()) {
            return;
        }
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider2 = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
        final HistoryMigrationMediator mediator = scmVerticalMetadataProvider2.getHistoryMigrationMediator();
        IInternalTransactionService transactionService = getService(IInternalTransactionService.class);
        transactionService.runInTransaction(false, new IRepositoryRunnable() {

            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection connection = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
                mediator.importMigrationEntries(connection, historyMigrationEntries);
                historyMigrationEntries.clear();
                return null;
            }
        });
    }

    /**
     * Reads historic entries in export order until EOF_TOKEN appears as a workspace id, restoring
     * an empty basis id and basis node hash to null and reading the parts blob by its length
     * prefix.
     */
    private void importHistoricEntries(final DataInputStream dataInputStream) throws IOException, TeamRepositoryException {
        String workspace = dataInputStream.readUTF();
        while(!workspace.equals(EOF_TOKEN)) {
            UUID workspaceId = UUID.valueOf(workspace);
            UUID componentId = UUID.valueOf(dataInputStream.readUTF());
            String graphNode = dataInputStream.readUTF();
            long index = dataInputStream.readLong();
            int operation = dataInputStream.readInt();
            UUID contributor = UUID.valueOf(dataInputStream.readUTF());
            long date = dataInputStream.readLong();
            String basis = dataInputStream.readUTF();
            UUID basisId = basis.length() > 0 ? UUID.valueOf(basis) : null;
            long basisCount = dataInputStream.readLong();
            String basisNodeHash = dataInputStream.readUTF();
            basisNodeHash = basisNodeHash.length() == 0 ? null : basisNodeHash;
            long basisNodeRank = dataInputStream.readLong();

            // read may return fewer bytes than asked, so the loop keeps reading into the remaining
            // space until blobSize bytes are in; -1 means the stream ended inside the blob. For
            // example a 10000-byte blob might arrive as 8192 then 1808 bytes. A size of 0 gives an
            // empty array, not null.
            int blobSize = dataInputStream.readInt();
            byte[] conflictBlob = new byte[blobSize];
            if(blobSize > 0) {
                for(int totalRead=0, nextRead; totalRead < blobSize; totalRead += nextRead) {
                    nextRead = dataInputStream.read(conflictBlob, totalRead, blobSize - totalRead);
                    if(nextRead == -1) {
                        throw new IllegalStateException();
                    }
                }
            }

            // createFromImport builds the entry directly from the stream values, the parts blob
            // included.
            HistoricEntry entry = HistoricEntry.createFromImport(workspaceId, componentId, graphNode, index, operation, contributor, date, basisId,
                    basisCount, basisNodeHash, basisNodeRank, conflictBlob);

            importHistoricEntry(entry);
            workspace = dataInputStream.readUTF();
        } 

        commitHistoricEntries();
        historicEntries = null;
    }

    /**
     * Buffers one entry, creating the list on first use and committing when the batch reaches
     * 2048.
     */
    private void importHistoricEntry(final HistoricEntry entry) throws TeamRepositoryException {
        if(historicEntries == null) {
            historicEntries = new ArrayList<HistoricEntry>(2048);
        }

        historicEntries.add(entry);
        if (historicEntries.size() == 2048) {
            commitHistoricEntries();
        }
    }

    /**
     * Saves each buffered entry through the historic entry mediator in one transaction per batch,
     * then clears the list inside the runnable; a null or empty list is a no-op.
     */
    private void commitHistoricEntries() throws TeamRepositoryException {
        if(historicEntries == null || historicEntries.isEmpty()){
            return;
        }
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider2 = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
        final HistoricEntryMediator mediator = scmVerticalMetadataProvider2.getHistoricEntryMediatorMediator();
        IInternalTransactionService transactionService = getService(IInternalTransactionService.class);
        transactionService.runInTransaction(false, new IRepositoryRunnable() {

            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection connection = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
                for(HistoricEntry entry : historicEntries) {
                    mediator.save(connection, entry);
                }
                historicEntries.clear();
                return null;
            }
        });
    }

    /**
     * Same batch pattern as commitHistoricEntries, for graph nodes: one transaction per batch,
     * each node saved through the graph node mediator, and the list cleared after the loop.
     */
    private void commitHistoryGraphNodes() throws TeamRepositoryException {
        if(historyGraphNodes == null || historyGraphNodes.isEmpty()) {
            return;
        }

        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider2 = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
        final HistoryGraphNodeMediator mediator = scmVerticalMetadataProvider2.getHistoryGraphNodeMediator();
        IInternalTransactionService transactionService = getService(IInternalTransactionService.class);
        transactionService.runInTransaction(false, new IRepositoryRunnable() {

            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection connection = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
                for(HistoryGraphNode node : historyGraphNodes) {
                    mediator.save(connection, node);
                }
                historyGraphNodes.clear();
                return null;
            }
        });

    }

}
