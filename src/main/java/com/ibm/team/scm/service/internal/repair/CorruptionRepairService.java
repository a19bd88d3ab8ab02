/*
 * Repairs derived tables and stored values for change set and file states in the repository's
 * ITEM_STATES table, driven by administrator GET requests. perform_GET picks a repair from the
 * first path segment. That repair's wrapper asserts the JazzAdmins permission, runs the matching
 * doRepair method in one non-reentrant transaction and streams progress, findings and stack traces
 * into the response body. Each doRepair method reads state rows over JDBC and decodes them with a
 * DocumentMarshaller: encoding 1 as stored, encoding 2 through the nested inflater streams. It
 * then rebuilds a lookup table or rewrites rows in place. The wrappers always pass fresh,
 * never-set cancellation flags.
 */
package com.ibm.team.scm.service.internal.repair;

import com.ibm.team.internal.repository.rcp.streams.LengthCountingInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMarshaller;
import com.ibm.team.repository.service.internal.dataaccess.IErrorLogWrapper;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.write2.SaveItemFactory;
import com.ibm.team.repository.service.internal.dataaccess.write2.UpdateItem;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ICorruptionRepairService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.utils.ItemCompareUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Three of the doRepair methods are public and take a caller-supplied mediator, cancellation flag
 * and statement reference, so they can be driven outside the HTTP wrappers, which only ever pass
 * new objects for the last two.
 */
public class CorruptionRepairService extends TeamRawService implements ICorruptionRepairService, IServerSideCorruptionRepairService {

    /**
     * Values of the first URI segment that perform_GET matches exactly and case-sensitively; each
     * one selects one repair and its wrapper method.
     */
    private static final String REPAIR_LINE_DELIMITERS = "repairLineDelimiterCount";
    private static final String REPAIR_MERGE_STATE_KIND = "repairMergeStateKind";
    private static final String REPAIR_STATE_COMPONENT_LOOKUP = "repairStateComponentLookup";
    private static final String REPAIR_UNDONE_CHANGES_TABLE = "repairUndoneChangesTable";
    /**
     * Logical table names; Schema.getTable maps them to Table objects whose qualified table names
     * and column names are concatenated into the SQL text built by each repair.
     */
    private static final String ITEM_STATES_TABLE_LOGICAL_NAME = "ITEM_STATES";
    private static final String ITEM_CURRENTS_TABLE_LOGICAL_NAME = "ITEM_CURRENTS";

    /**
     * Dispatches on the first '/'-separated segment only; later segments are ignored. The URI must
     * not begin with a slash: "/repairMergeStateKind" splits into ["", "repairMergeStateKind"] and
     * gets 400, while "repairMergeStateKind/x" runs the merge-kind repair. Unknown segments also
     * get 400 with no body.
     */
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] segments = uri.split("/"); //$NON-NLS-1$
        // String.split drops trailing empty strings, so a URI made only of slashes such as "/"
        // yields an empty array; an empty URI yields one empty segment and reaches the final 400
        // branch instead.
        if (segments.length == 0) {
            response.setStatus(400);
        } else if (segments[0].equals(REPAIR_LINE_DELIMITERS)) {
            repairLineDelimiterCount(response);
        } else if (segments[0].equals(REPAIR_MERGE_STATE_KIND)) {
            repairMergeStateKind(response);
        } else if (segments[0].equals(REPAIR_STATE_COMPONENT_LOOKUP)) {
            repairStateComponentLookup(response);
        } else if (segments[0].equals(REPAIR_UNDONE_CHANGES_TABLE)) {
            repairUndoneChangesTable(response);
        } else {
            response.setStatus(400);
        }
    }
    
    /**
     * InputStream that inflates one GZIP-framed value at a time from a source stream, reusing the
     * same Inflater and 32 KB buffer for every row so a loop over many encoding-2 states does not
     * allocate them again. Call setSource before reading each value and doClose once at the end;
     * close() leaves the Inflater alive, so a consumer that closes its input does not end it.
     */
    static public class ReusableInflaterInputStream extends InputStream {
        /**
         * Compressed input refilled from source; setSource also reads the skipped header bytes
         * into it and discards them.
         */
        private final byte[] buf;
        private final byte[] oneByteBuf;
        /**
         * Stream for the current value; replaced by each setSource call and never closed here, so
         * the caller owns and closes it.
         */
        private InputStream source;
        private final Inflater inf;
        
        
        public ReusableInflaterInputStream() {
            // nowrap mode: the Inflater expects raw deflate data with no zlib header or checksum,
            // which is what follows the GZIP header that setSource skips.
            inf = new Inflater(true);
            buf = new byte[32 * 1024];
            oneByteBuf = new byte[1];
        }

        /**
         * Resets the Inflater, dropping any leftover input and state from the previous value, then
         * consumes the 10-byte fixed GZIP header that GZIPOutputStream writes. Throws EOFException
         * when the source holds fewer than 10 bytes. Header fields beyond those 10 bytes are not
         * parsed, and the trailer after the deflate data stays unread in the source.
         */
        public void setSource(InputStream in) throws IOException {
            inf.reset();
            // A read may return fewer bytes than asked, so the loop runs until exactly 10 have
            // been consumed; for example, reads of 4 and then 6 bytes end the loop with toSkip at
            // 0.
            int toSkip = 10;
            do {
                int read = in.read(buf, 0, toSkip);
                if (read == -1) {
                    throw new EOFException();
                }
                toSkip -= read;
            } while (toSkip != 0);            
            source = in;
        }
        
        @Override
        public int read() throws IOException {
            int read;
            do {
                read = read(oneByteBuf, 0, 1);
                if (read == -1) {
                    return -1;
                } else if (read != 1) {
                    continue;
                } else {
                    return oneByteBuf[0] & 0xFF;
                }
            } while (true);
        }

        @Override
        public int read(byte[] b) throws IOException {
            return this.read(b, 0, b.length);
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                int n;
                while ((n = inf.inflate(b, off, len)) == 0) {
                    // finished() turns true once the deflate end-of-stream marker has been
                    // consumed, so bytes after it in the source are never requested.
                    if (inf.finished() || inf.needsDictionary()) {
                        return -1;
                    }
                    if (inf.needsInput()) {
                        int read = source.read(buf);
                        // The source ran out before the deflate stream finished, so the stored
                        // value is truncated.
                        if (read == -1) {
                            throw new EOFException();
                        }
                        inf.setInput(buf, 0, read);
                    }
                }
                return n;
            } catch (DataFormatException e) {
                IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }

        @Override
        public void close() {
            // nothing
        }
        
        /**
         * Releases the Inflater's native memory; the stream cannot be used afterwards. Each repair
         * calls this once after its loop, or in a finally block on failure.
         */
        public void doClose() {
            inf.end();
        }
        
        @Override
        public void mark(int readlimit) {
        }
        
        @Override
        public boolean markSupported() {
            return false;
        }
    }

    /**
     * Byte-array counterpart of ReusableInflaterInputStream, used by the state-component worker
     * threads on values already copied into a RepairData buffer. Each worker owns one instance, so
     * no locking is needed, and doClose runs when the worker stops.
     */
    static public class ReusableByteArrayInflaterInputStream extends InputStream {
        private final byte[] oneByteBuf;
        private final Inflater inf;
        
        
        public ReusableByteArrayInflaterInputStream() {
            inf = new Inflater(true);
            oneByteBuf = new byte[1];
        }

        /**
         * Skips the 10-byte GZIP header by offsetting the input window instead of reading it. len
         * must be at least 10 or Inflater.setInput rejects the negative length. The array is
         * handed to the Inflater and must stay unchanged until the value has been fully read.
         */
        public void setSource(byte[] buf, int off, int len) throws IOException {
            inf.reset();              
            inf.setInput(buf, off + 10, len - 10);
        }
        
        @Override
        public int read() throws IOException {
            int read;
            do {
                read = read(oneByteBuf, 0, 1);
                if (read == -1) {
                    return -1;
                } else if (read != 1) {
                    continue;
                } else {
                    return oneByteBuf[0] & 0xFF;
                }
            } while (true);
        }

        @Override
        public int read(byte[] b) throws IOException {
            return this.read(b, 0, b.length);
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                int n;
                while ((n = inf.inflate(b, off, len)) == 0) {
                    if (inf.finished() || inf.needsDictionary()) {
                        return -1;
                    }
                    // No more input can be supplied, so an Inflater that still wants input means
                    // the array ended before the deflate stream did.
                    if (inf.needsInput()) {
                        throw new EOFException();
                    }
                }
                return n;
            } catch (DataFormatException e) {
                IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }

        @Override
        public void close() {
            // nothing
        }
        
        public void doClose() {
            inf.end();
        }
        
        @Override
        public void mark(int readlimit) {
        }
        
        @Override
        public boolean markSupported() {
            return false;
        }
    }

    /**
     * Minimal ByteArrayInputStream-like view over a slice of an array that can be re-pointed with
     * setInput, letting each worker decode encoding-1 values from its RepairData buffer without a
     * new stream per row. The array is referenced, not copied.
     */
    static public class ReusableByteArrayInputStream extends InputStream {
        /**
         * pos is the next byte to read, limit the exclusive end of the slice, and mark the
         * position reset() returns to.
         */
        private byte[] buf;
        private int pos;
        private int limit;
        private int mark;
        
        /**
         * Points the stream at buf[off, off+len) and moves any earlier mark to off. Example: off 0
         * and len 5 give limit 5 and available() 5.
         */
        public void setInput(byte[] buf, int off, int len) {
            this.buf = buf;
            this.pos = off;
            this.mark = off;
            limit = off + len;
        }
        
        @Override
        public int read() {
            if (pos == limit) {
                return -1;
            }
            return buf[pos++] & 0xFF;
        }
        
        @Override
        public int read(byte[] b) {
            return read(b, 0, b.length);
        }
        
        /**
         * Copies min(len, remaining) bytes; with 3 bytes left and len 10 it returns 3, and the
         * next call returns -1.
         */
        @Override
        public int read(byte[] b, int off, int len) {
            if (limit == pos) {
                return -1;
            }
            int bytesRead = Math.min(len, limit - pos);
            System.arraycopy(buf, pos, b, off, bytesRead);
            pos += bytesRead;
            return bytesRead;
        }            
        
        @Override
        public long skip(long n) {
            if (n <= 0) {
                return 0;
            }
            int bytesSkipped = (int)Math.min(n, limit - pos);
            pos += bytesSkipped;
            return bytesSkipped;
        }
        
        @Override
        public int available() {
            return limit - pos;
        }
        
        @Override
        public void close() {
        }
        
        @Override
        public void mark(int readlimit) {
            mark = pos;
        }
        
        @Override
        public void reset() {
            pos = mark;
        }
        
        @Override
        public boolean markSupported() {
            return true;
        }
    }

    /**
     * Servlet wrapper for doRepairUndoneChangesTable. The status is set to 200 before any work, so
     * every failure, including a failed permission check, shows up only as a stack trace in the
     * response body. The writer is fetched first so that each later exception can be reported
     * through it.
     */
    private void repairUndoneChangesTable(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        // Holds the exception that the transaction body already printed, so the outer catch can
        // recognise the same object by identity and not print it a second time.
        final Throwable[] ignoreException = new Throwable[1];
        PrintWriter myPw = null;
        try {
            final PrintWriter pw = response.getWriter();
            myPw = pw;
            IPermissionService perms = getService(IPermissionService.class);
            // Checked before the transaction starts; a refusal is caught by the outer handler and
            // printed into the body.
            perms.assertPermission("JazzAdmins"); //$NON-NLS-1$
            
            IInternalTransactionService txn = getService(IInternalTransactionService.class);
            // The whole repair, from the initial DELETE to the last insert, runs inside this
            // single transaction call.
            txn.runInTransaction(false /* non-reentrant */, new IRepositoryRunnable() {
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    try {
                        doRepairUndoneChangesTable((RdbRepositoryDataMediator)txMediator, 
                                new AtomicBoolean() /* cancellation */, 
                                new AtomicReference() /* statement */, 
                                pw);
                        return null;
                    } catch (Throwable t) {
                        t.printStackTrace(pw);
                        if (pw.checkError()) {
                            getLog().error(Messages.getString("CorruptionRepairService.CANT_SEND"), t); //$NON-NLS-1$
                        }
                        ignoreException[0] = t;
                        if (t instanceof Error) {
                            throw (Error)t;
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof TeamRepositoryException) {
                            throw (TeamRepositoryException)t;
                        }
                        TeamRepositoryException tre = new TeamRepositoryException(t.getMessage(), t);
                        ignoreException[0] = tre;
                        throw tre;
                    }
                }
            });
            // Only reached when the transaction call returned normally.
            pw.write("Finished\n"); //$NON-NLS-1$
        } catch (Throwable t) {
            // Exceptions not already printed by the body, such as a failed permission check or
            // service lookup, are printed here. When no writer exists or printing failed, they go
            // to the log instead.
            if (ignoreException[0] != t) {
                boolean sent = false;
                if (myPw != null) {
                    t.printStackTrace(myPw);                    
                    sent = !myPw.checkError();
                }
                if (!sent) {
                    getLog().error(Messages.getString("CorruptionRepairService.CANT_SEND"), t); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Rebuilds UNDONE_CHANGES from scratch: for each change set it records every versionable that
     * some non-current state of the change set changes but the current state does not. States are
     * read in change set id order, so each change set's states arrive together. A change set is
     * processed when the next id appears or the rows end, after checking that its current state
     * and every predecessor and merge predecessor named by its states were read. When some were
     * not, the read restarts once from that change set.
     */
    public void doRepairUndoneChangesTable(RdbRepositoryDataMediator mediator, AtomicBoolean cancellationSignal, AtomicReference<Statement> currentStatement, final PrintWriter out) throws Exception {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IDbProvider provider = cmpms.getDbProvider();
        EClass csClass = ScmPackage.eINSTANCE.getChangeSet();
        
        // Table and column names are resolved from the schema metadata at run time and
        // concatenated into the SQL; only UUID values are bound as parameters.
        Schema repository = cmpms.getSchema("com.ibm.team.repository");
        Table itemStatesTable = repository.getTable(ITEM_STATES_TABLE_LOGICAL_NAME);
        String ITEM_STATES_TABLE_NAME = itemStatesTable.getQualifiedName();
        String ITEM_STATES_VALUE_COL = itemStatesTable.getColumnName("ITEM_VALUE");
        String ITEM_STATES_ITEMID_COL = itemStatesTable.getColumnName("ITEM_UUID");
        String ITEM_STATES_VAL_ENCODING = itemStatesTable.getColumnName("VAL_ENCODING");
        String ITEM_STATES_DBID = itemStatesTable.getColumnName("ITEM_TYPE_DBID");
        
        
        Table itemCurrentsTable = repository.getTable(ITEM_CURRENTS_TABLE_LOGICAL_NAME);
        String ITEM_CURRENTS_TABLE_NAME = itemCurrentsTable.getQualifiedName();        
        String ITEM_CURRENTS_ITEMID_COL = itemCurrentsTable.getColumnName("ITEM_UUID");
        String ITEM_CURRENTS_STATEID_COL = itemCurrentsTable.getColumnName("STATE_UUID");
        
        Schema scm = cmpms.getSchema("com.ibm.team.scm");
        Table undone = scm.getTable("UNDONE_CHANGES");
        String csCol = undone.getColumnName("CHANGE_SET");
        String verCol = undone.getColumnName("VERSIONABLE");
        String undoneTableName = undone.getQualifiedName();
        
        
        // Numeric type id stored in ITEM_TYPE_DBID for change set states; it is appended into the
        // SQL as a literal, and every SELECT on ITEM_STATES here filters on it.
        int changeSetItemDBID = ItemTypesToDBIDs.INSTANCE.getDBID(ItemUtil.itemTypeFor(csClass));
        // ORDER BY item id is what groups the states of one change set into consecutive rows; the
        // grouping logic below depends on it and throws when a retried change set turns up again
        // later.
        String query = new StringBuilder("SELECT ").append(ITEM_STATES_VAL_ENCODING).append(", ").append(ITEM_STATES_VALUE_COL).append(" FROM ").append(ITEM_STATES_TABLE_NAME).append(" WHERE ").append(ITEM_STATES_DBID).append("=").append(changeSetItemDBID).append(" ORDER BY ").append(ITEM_STATES_ITEMID_COL).append(" ASC").toString(); //$NON-NLS-1$
        // Same query restarted at a given change set: '>= ?' re-reads that change set's states and
        // everything after it. It is prepared only when the first retry happens.
        String query_mod = new StringBuilder("SELECT ").append(ITEM_STATES_VAL_ENCODING).append(", ").append(ITEM_STATES_VALUE_COL).append(" FROM ").append(ITEM_STATES_TABLE_NAME).append(" WHERE ").append(ITEM_STATES_DBID).append("=").append(changeSetItemDBID).append(" AND ").append(ITEM_STATES_ITEMID_COL).append(" >= ?").append(" ORDER BY ").append(ITEM_STATES_ITEMID_COL).append(" ASC").toString(); //$NON-NLS-1$
        // Looks up the current state id of one item; executed once per change set.
        String query2 = new StringBuilder("SELECT ").append(ITEM_CURRENTS_STATEID_COL).append(" FROM ").append(ITEM_CURRENTS_TABLE_NAME).append(" WHERE ").append(ITEM_CURRENTS_ITEMID_COL).append(" = ?").toString(); //$NON-NLS-1$
        String insert = new StringBuilder("INSERT INTO ").append(undoneTableName).append("(").append(csCol).append(", ").append(verCol).append(") VALUES (?, ?)").toString();
        
        // Every existing row is removed before rebuilding, inside the same transaction, so the
        // table ends up holding only what this scan derives.
        String deleteQuery = new StringBuilder("DELETE FROM ").append(undoneTableName).toString();
        PreparedStatement ps = mediator.getTxConnection().prepareStatement(deleteQuery);
        try {
            ps.executeUpdate();
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();                    
                } catch (Throwable ex) {
                    // ignore
                }
            }
        }
        
        
        // Row count of change set states, used for progress and ETA output and to detect a retried
        // read that ended early.
        String countQuery = new StringBuilder("SELECT COUNT(*) from ").append(ITEM_STATES_TABLE_NAME).append(" WHERE ").append(ITEM_STATES_DBID).append("=").append(changeSetItemDBID).toString();
        ps = mediator.getTxConnection().prepareStatement(countQuery);
        long total;
        try {
            // Publishes the statement about to run so that whoever holds the reference can reach
            // it; the cancellation flag is checked before and after each blocking step.
            currentStatement.set(ps);
            if (cancellationSignal.get()) {
                ps.close();
                ps = null;
                return;
            }
            ResultSet rs = ps.executeQuery();
            try {
                if (cancellationSignal.get()) {
                    rs.close();
                    rs = null;
                    ps.close();
                    ps = null;
                    return;
                }
                // COUNT(*) must return exactly one row; anything else is treated as a broken query
                // and stops the repair.
                if (!rs.next()) throw new IllegalStateException("Expecting 1 result");
                total = rs.getLong(1);
                if (rs.next()) throw new IllegalStateException("Only expecting 1 result");
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Throwable ex) {
                        // ignore
                    }
                }
            }
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();                    
                } catch (Throwable ex) {
                    // ignore
                }
            }
        }
        // No statement is running between the count and the main scan.
        currentStatement.set(null);

        Charset utf8 = Charset.forName("UTF8");
        long numProcessed = 0;
        DocumentMarshaller marshaller = new DocumentMarshaller();
        boolean modifiedQuery = false;
        UUID modifiedQuerySeedItemId = null;
        boolean checkItemId = false;
        // Forward-only, read-only cursor: rows are consumed once in id order, and a retry opens a
        // new result set instead of scrolling back.
        ps = mediator.getTxConnection().prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        try {
            if (cancellationSignal.get()) {
                ps.close();
                ps = null;
                return;
            }
            // Prepared as CONCUR_UPDATABLE although it is only read; the concurrency of each
            // result set is checked after execution, and anything else aborts the repair.
            PreparedStatement ps2 = mediator.getTxConnection().prepareStatement(query2, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            try {
                if (cancellationSignal.get()) {
                    ps2.close();
                    ps2 = null;
                    ps.close();
                    ps = null;
                    return;
                }
                // One INSERT statement reused for every (change set, versionable) pair.
                PreparedStatement insertStmt = mediator.getTxConnection().prepareStatement(insert);
                try {
                    currentStatement.set(ps);
                    if (cancellationSignal.get()) {
                        insertStmt.close();
                        insertStmt = null;
                        ps2.close();
                        ps2 = null;
                        ps.close();
                        ps = null;
                        return;
                    }
                    ResultSet rs = ps.executeQuery();
                    try {
                        long start = System.nanoTime();
                        if (cancellationSignal.get()) {
                            rs.close();
                            rs = null;
                            insertStmt.close();
                            insertStmt = null;
                            ps2.close();
                            ps2 = null;
                            ps.close();
                            ps = null;
                            return;
                        }
                        ResultSet rs2 = null;
                        UUID currentStateId = null;
                        UUID currentItemId = null;
                        // Per-change-set working sets, cleared when a group ends. undoneItems
                        // collects versionables changed by non-current states, seenStateIds holds
                        // the state ids read, and neededStateIds holds the current state plus
                        // every referenced predecessor and merge predecessor.
                        // changeSetsRequiringRetries persists for the whole scan and holds each
                        // change set that has been retried.
                        HashSet<UUID> undoneItems = new HashSet<UUID>();
                        HashSet<UUID> seenStateIds = new HashSet<UUID>();
                        HashSet<UUID> neededStateIds = new HashSet<UUID>();
                        HashSet<UUID> changeSetsRequiringRetries = new HashSet<UUID>();
                        ChangeSet currentState = null;
                        // One inflater stream reused for every encoding-2 row; doClose runs on
                        // normal completion, on cancellation, or in the finally block.
                        ReusableInflaterInputStream bIn = new ReusableInflaterInputStream();
                        
                        
                        try {
                            // Each pass reads at most one row. cs stays null when the result set
                            // is exhausted, which flushes the last change set and then leaves the
                            // loop; a retry instead replaces rs and restarts the pass.
                            while (true) {
                                ChangeSet cs = null;
                                
                                if (rs.next()) {
                                    numProcessed++;
                                    // numProcessed counts rows, and a retry subtracts the rows it
                                    // will re-read so they are not counted twice. Progress is
                                    // printed whenever the count reaches a multiple of 1000.
                                    if (numProcessed != 0 && (numProcessed % 1000) == 0) {
                                        String msg = getProgressLogMsg(start, total, numProcessed);
                                        out.println(msg);
                                        out.flush();
                                    }
                                    if (cancellationSignal.get()) {
                                        if (rs2 != null) {
                                            rs2.close();
                                            rs2 = null;
                                        }
                                        bIn.doClose();
                                        bIn = null;
                                        
                                        rs.close();
                                        rs = null;
                                        insertStmt.close();
                                        insertStmt = null;
                                        ps2.close();
                                        ps2 = null;
                                        ps.close();
                                        ps = null;
                                        return;
                                    }
                                    // VAL_ENCODING 1 means the marshalled document is stored as
                                    // is; 2 means it is GZIP-compressed and goes through the
                                    // shared inflater. Any other code stops the repair.
                                    int format = rs.getInt(1);
                                    InputStream raw = rs.getBinaryStream(2);
                                    try {
                                        InputStream in;
                                        switch(format) {
                                        case 1:
                                            in = raw;
                                            break;
                                        case 2:
                                            in = bIn;
                                            bIn.setSource(raw);
                                            break;
                                        default:
                                            throw new IllegalStateException("Unknown format " + format);
                                        }
                                        // The raw stream is closed as soon as the document is
                                        // decoded. fillInDefaultValues then makes the unset
                                        // persistent features of the change set itself explicit.
                                        EObject o = (EObject)marshaller.demarshalInputStreamToObject(in, utf8);
                                        raw.close();
                                        raw = null;
                                        fillInDefaultValues(o);
                                        cs = (ChangeSet)o;
                                        
                                        
                                    } finally {
                                        if (raw != null) {
                                            try {
                                                raw.close();
                                            } catch (Throwable ex) {
                                                //ignore
                                            }
                                        }
                                    }
                                }
                                // Set by a retry: the first row of the re-executed query must
                                // belong to the change set being retried; no row or a different id
                                // means the '>=' restart did not land where expected.
                                if (checkItemId) {
                                    if (cs == null) {
                                        throw new IllegalStateException("Expecting " + currentItemId.getUuidValue() + " but got no more items");
                                    } else if (!currentItemId.equals(cs.getItemId())) {
                                        throw new IllegalStateException("Expecting " + currentItemId.getUuidValue() + " but got " + cs.getItemId().getUuidValue());                                    
                                    }
                                    checkItemId = false;
                                }

                                // A group ends when the rows run out or the next row belongs to a
                                // different change set.
                                if (currentItemId != null && (cs == null || !currentItemId.equals(cs.getItemId()))) {
                                    // all states of the current change set have been read
                                    boolean haveAll = neededStateIds.size() == seenStateIds.size();
                                    if (haveAll) {
                                        for (UUID needed : neededStateIds) {
                                            if (!seenStateIds.contains(needed)) {
                                                haveAll = false;
                                                break;
                                            }
                                        }
                                    }
                                    // Three outcomes: a first shortfall for this change set
                                    // triggers a retry; a retried change set whose rows ran out
                                    // before the counted total throws; otherwise the shortfall is
                                    // reported and the change set is recorded from the states that
                                    // were found.
                                    if (!haveAll) {
                                        boolean retryQuery = true;
                                        // modifiedQuerySeedItemId is the last change set retried;
                                        // a different id means this change set has not been
                                        // retried yet in this read.
                                        if (modifiedQuerySeedItemId == null || !modifiedQuerySeedItemId.equals(currentItemId)) {
                                            // A change set that was already retried must not
                                            // appear again later in id order, so reaching it a
                                            // second time means the database did not return the
                                            // rows sorted.
                                            if (changeSetsRequiringRetries.contains(currentItemId)) {
                                                throw new IllegalStateException("Change sets not ordered properly from DB query");
                                            }
                                            out.println("Missing some states for " + currentItemId.getUuidValue() + "; retrying");
                                        } else if (cs == null && numProcessed < total) {
                                            out.println("Fetched " + seenStateIds.size() + " states for " + currentItemId.getUuidValue() + " but there are more");
                                            throw new IllegalStateException(NLS.bind("Fetched {0} states for change set with id {1} but expected {2}", 
                                                    new Object[] {Integer.valueOf(seenStateIds.size()), currentItemId.getUuidValue(), Long.valueOf(total)}));
                                        } else {
                                            // With equal sizes the shortfall is the number of
                                            // needed ids not seen; otherwise it is the size
                                            // difference. Example: 4 needed and 2 seen reports 2
                                            // missing.
                                            int missing = 0;
                                            if (neededStateIds.size() == seenStateIds.size()) {
                                                for (UUID needed : neededStateIds) {
                                                    if (!seenStateIds.contains(needed)) {
                                                        missing++;
                                                    }
                                                }
                                            } else {
                                                missing = neededStateIds.size() - seenStateIds.size();
                                            }
                                            if (cs == null) {
                                                out.println("Still missing " + missing + " states for " + currentItemId.getUuidValue() + "; stopping");
                                            } else {
                                                out.println("Still missing " + missing + " states for " + currentItemId.getUuidValue() + "; continuing to next change set");                                            
                                            }
                                            // No retry: processing falls through to record undone
                                            // items from the states that were read.
                                            retryQuery = false;                                        
                                        }
                                        out.flush();
                                        if (retryQuery) {
                                            // re-read the states starting at the current change set
                                            rs.close();
                                            rs = null;
                                            // The first retry closes the original statement and
                                            // switches to the prepared '>= ?' form for the rest of
                                            // the scan; later retries reuse it.
                                            if (!modifiedQuery) {
                                                ps.close();
                                                ps = null;
                                                if (cancellationSignal.get()) {
                                                    bIn.doClose();
                                                    bIn = null;
                                                    rs2.close();
                                                    rs2 = null;
                                                    insertStmt.close();
                                                    insertStmt = null;
                                                    ps2.close();
                                                    ps2 = null;
                                                    return;
                                                }
                                                ps = mediator.getTxConnection().prepareStatement(query_mod, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                                                currentStatement.set(ps);
                                                modifiedQuery = true;
                                            }
                                            if (cancellationSignal.get()) {
                                                bIn.doClose();
                                                bIn = null;
                                                rs2.close();
                                                rs2 = null;
                                                insertStmt.close();
                                                insertStmt = null;
                                                ps2.close();
                                                ps2 = null;
                                                return;
                                            }
                                            ps.setString(1, currentItemId.getUuidValue());
                                            rs = ps.executeQuery();
                                            // This change set's rows will be read again, so their
                                            // count is taken back and seenStateIds is emptied.
                                            // neededStateIds, currentStateId and the open
                                            // current-state result set are kept because they
                                            // describe the same change set.
                                            numProcessed -= seenStateIds.size();
                                            seenStateIds.clear();
                                            checkItemId = true;
                                            modifiedQuerySeedItemId = currentItemId;
                                            changeSetsRequiringRetries.add(currentItemId);
                                            // The row of the next change set that triggered this
                                            // check is skipped here; the '>=' query returns it
                                            // again after the retried group.
                                            continue;
                                        }
                                    }
                                    // currentState is the row whose state id matched
                                    // ITEM_CURRENTS. Removing the items it changes leaves those
                                    // changed earlier but not at the current state. Example: S1
                                    // changes {A, B}, S2 changes {B}, current S3 changes {B};
                                    // undoneItems is {A, B}, and removing B leaves {A}, so only
                                    // (change set, A) is inserted.
                                    if (currentState != null) {
                                        for (Object obj : currentState.changes()) {
                                            Change c = (Change)obj;
                                            undoneItems.remove(c.getItem().getItemId());
                                        }
                                        if (!undoneItems.isEmpty()) {
                                            currentStatement.set(insertStmt);
                                            for (UUID id : undoneItems) {
                                                if (cancellationSignal.get()) {
                                                    bIn.doClose();
                                                    bIn = null;
                                                    rs2.close();
                                                    rs2 = null;
                                                    rs.close();
                                                    rs = null;
                                                    insertStmt.close();
                                                    insertStmt = null;
                                                    ps2.close();
                                                    ps2 = null;
                                                    ps.close();
                                                    ps = null;
                                                    return;
                                                }
                                                insertStmt.setString(1, currentItemId.getUuidValue());
                                                insertStmt.setString(2, id.getUuidValue());
                                                IErrorLogWrapper wrapper = null;
                                                boolean oldValue = false;
                                                // When the statement implements IErrorLogWrapper,
                                                // its error logging is switched off for the insert,
                                                // so an expected duplicate-key failure is not
                                                // logged, and the previous mode is restored
                                                // afterwards.
                                                if (insertStmt instanceof IErrorLogWrapper) {
                                                    wrapper = (IErrorLogWrapper)insertStmt;
                                                    oldValue = wrapper.getErrorLogMode();
                                                }
                                                try {
                                                    if (wrapper != null) {
                                                        wrapper.setErrorLogMode(false);
                                                    }
                                                    insertStmt.executeUpdate();
                                                } catch (SQLException ex) {
                                                    // A pair that already exists is skipped; any other
                                                    // SQL error propagates and aborts the repair.
                                                    if (!DBProviderUtil.isDuplicateKeyError(provider, ex)) {
                                                        throw ex;
                                                    }
                                                } finally {
                                                    if (wrapper != null) {
                                                        wrapper.setErrorLogMode(oldValue);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // No state of this change set matched its ITEM_CURRENTS
                                        // entry, so nothing is recorded for it.
                                        out.println("Missing current state for " + currentItemId.getUuidValue());
                                    }
                                    
                                    
                                    // Closes the current-state lookup and resets the
                                    // per-change-set state so the next row starts a new group.
                                    rs2.close();
                                    rs2 = null;
                                    
                                    currentItemId = null;
                                    currentStateId = null;
                                    currentState = null;
                                    seenStateIds.clear();
                                    neededStateIds.clear();
                                    
                                    undoneItems.clear();
                                }
                                if (cs == null) {
                                    // done
                                    bIn.doClose();
                                    bIn = null;
                                    break;
                                }

                                // First row of a new change set: fetch its current state id and
                                // add it to the needed set. currentStatement points at the lookup
                                // while it runs and back at the scan afterwards.
                                if (currentItemId == null) {
                                    currentItemId = cs.getItemId();
                                    currentStatement.set(ps2);
                                    if (cancellationSignal.get()) {
                                        bIn.doClose();
                                        bIn = null;
                                        rs.close();
                                        rs = null;
                                        insertStmt.close();
                                        insertStmt = null;
                                        ps2.close();
                                        ps2 = null;
                                        ps.close();
                                        ps = null;
                                        return;
                                    }
                                    ps2.setString(1, currentItemId.getUuidValue());
                                    rs2 = ps2.executeQuery();
                                    
                                    // The lookup was prepared as updatable; a driver that
                                    // downgrades the concurrency aborts the repair.
                                    if (rs2.getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
                                        throw new IllegalStateException("Concurrency is " + rs2.getConcurrency());
                                    }
                                    // Every change set is expected to have an ITEM_CURRENTS row; a
                                    // missing one stops the repair.
                                    if (!rs2.next()) {
                                        throw new IllegalStateException("Changeset " + currentItemId.getUuidValue() + " has no current");
                                    }
                                    currentStateId = UUID.valueOf(rs2.getString(1));
                                    neededStateIds.add(currentStateId);
                                    currentStatement.set(ps);
                                } 

                                // Predecessor and merge predecessor ids, when present, must also
                                // be among the rows read for this change set.
                                UUID pred = cs.getMergePredecessor();
                                if (pred != null) {
                                    neededStateIds.add(pred);
                                }
                                pred = cs.getPredecessor();
                                if (pred != null) {
                                    neededStateIds.add(pred);
                                }
                                seenStateIds.add(cs.getStateId());
                                // The current state's changes are held aside for the removal step;
                                // every other state adds the items it changes.
                                if (currentStateId.equals(cs.getStateId())) {
                                    currentState = cs;
                                } else {
                                    for (Object obj : cs.changes()) {
                                        Change c = (Change)obj;
                                        undoneItems.add(c.getItem().getItemId());
                                    }
                                }
                            
                            }
                        } finally {
                            // Cleanup on every exit, including exceptions: rs2 and the inflater
                            // are both released even if closing the first one throws.
                            try {
                                if (rs2 != null) {
                                    try {
                                        rs2.close();
                                    } catch (Throwable ex) {
                                        // ignore
                                    }
                                }
                            } finally {
                                if ( bIn != null) {
                                    try {
                                        bIn.doClose();
                                    } catch (Throwable ex) {
                                        // ignore
                                    }
                                }
                            }
                        }
                        rs.close();
                        rs = null;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Throwable ex) {
                                // ignore
                            }
                        }
                    }
                    insertStmt.close();
                    insertStmt = null;
                } finally {
                    if (insertStmt != null) {
                        try {
                            insertStmt.close();                    
                        } catch (Throwable ex) {
                            // ignore
                        }
                    }
                }
                ps2.close();
                ps2 = null;
            } finally {
                if (ps2 != null) {
                    try {
                        ps2.close();                    
                    } catch (Throwable ex) {
                        // ignore
                    }
                }
            }
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();                    
                } catch (Throwable ex) {
                    // ignore
                }
            }
        }
        // All statements are closed, so nothing is left for a canceller to reach.
        currentStatement.set(null);
    }

    /**
     * Servlet wrapper for doRepairStateComponentLookup, built like the other wrappers: status 200
     * first, the JazzAdmins check, one non-reentrant transaction, output and stack traces in the
     * body, and the ignoreException identity check so the body's failure is not printed twice.
     */
    private void repairStateComponentLookup(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        final Throwable[] ignoreException = new Throwable[1];
        PrintWriter myPw = null;
        try {
            final PrintWriter pw = response.getWriter();
            myPw = pw;
            IPermissionService perms = getService(IPermissionService.class);
            perms.assertPermission("JazzAdmins"); //$NON-NLS-1$
            
            IInternalTransactionService txn = getService(IInternalTransactionService.class);
            txn.runInTransaction(false /* non-reentrant */, new IRepositoryRunnable() {
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    try {
                        doRepairStateComponentLookup((RdbRepositoryDataMediator)txMediator, 
                                new AtomicBoolean() /* cancellation */, 
                                new AtomicReference() /* statement */, 
                                pw);
                    } catch (Throwable t) {
                        t.printStackTrace(pw);
                        if (pw.checkError()) {
                            getLog().error(Messages.getString("CorruptionRepairService.CANT_SEND"), t); //$NON-NLS-1$
                        }
                        ignoreException[0] = t;
                        if (t instanceof Error) {
                            throw (Error)t;
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof TeamRepositoryException) {
                            throw (TeamRepositoryException)t;
                        }
                        TeamRepositoryException tre = new TeamRepositoryException(t.getMessage(), t);
                        ignoreException[0] = tre;
                        throw tre;
                    }
                    return null;
                }
            });
            pw.write("Finished\n"); //$NON-NLS-1$
        } catch (Throwable t) {
            if (ignoreException[0] != t) {
                boolean sent = false;
                if (myPw != null) {
                    t.printStackTrace(myPw);                    
                    sent = !myPw.checkError();
                }
                if (!sent) {
                    getLog().error(Messages.getString("CorruptionRepairService.CANT_SEND"), t); //$NON-NLS-1$
                }
            }
        }

    }
    
    /**
     * Unit of work passed from the reading thread to a worker: the raw value bytes of one change
     * set state and their encoding. Instances circulate between queue and returnQueue, so their
     * buffers are reused.
     */
    static class RepairData { 
        /**
         * Starts at 32 KB and is replaced by a larger array when a value does not fit; the grown
         * array stays with the instance for later rows.
         */
        public byte[] buf = new byte[32 * 1024];
        /**
         * Number of valid bytes in buf; bytes beyond len are left over from earlier rows.
         */
        public int len;
        /**
         * VAL_ENCODING of the row: 1 plain, 2 GZIP.
         */
        public int format;
    }

    /**
     * Fills STATE_COMPONENT_LOOKUP with a (state, component) row for every before, after and merge
     * state named in any change set. Rows are not deleted first; existing pairs are skipped
     * through duplicate-key handling. The calling thread only reads rows and copies the bytes.
     * Decoding and inserting happen on availableProcessors*2 worker threads, each with its own
     * insert statement.
     */
    public void doRepairStateComponentLookup(RdbRepositoryDataMediator mediator, final AtomicBoolean cancellationSignal, AtomicReference<Statement> currentStatement, final PrintWriter out) throws Throwable {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        final IDbProvider dbProvider = cmpms.getDbProvider();
        EClass csClass = ScmPackage.eINSTANCE.getChangeSet();
        
        Schema repository = cmpms.getSchema("com.ibm.team.repository");
        Table itemStatesTable = repository.getTable(ITEM_STATES_TABLE_LOGICAL_NAME);
        String ITEM_STATES_TABLE_NAME = itemStatesTable.getQualifiedName();
        String ITEM_STATES_VALUE_COL = itemStatesTable.getColumnName("ITEM_VALUE");
        String ITEM_STATES_VAL_ENCODING = itemStatesTable.getColumnName("VAL_ENCODING");
        String ITEM_STATES_DBID = itemStatesTable.getColumnName("ITEM_TYPE_DBID");
        
        
        Schema scm = cmpms.getSchema("com.ibm.team.scm");
        Table stateComponentLookupTable = scm.getTable("STATE_COMPONENT_LOOKUP");
        String STATE_COMPONENT_TABLE_NAME = stateComponentLookupTable.getQualifiedName();
        String STATE_COMPONENT_STATE = stateComponentLookupTable.getColumnName("STATE");
        String STATE_COMPONENT_COMPONENT = stateComponentLookupTable.getColumnName("COMPONENT");
        
        int changeSetItemDBID = ItemTypesToDBIDs.INSTANCE.getDBID(ItemUtil.itemTypeFor(csClass));
        // No ORDER BY: each state is handled on its own, so row order does not matter here.
        String query = new StringBuilder("SELECT ").append(ITEM_STATES_VAL_ENCODING).append(", ").append(ITEM_STATES_VALUE_COL).append(" FROM ").append(ITEM_STATES_TABLE_NAME).append(" WHERE ").append(ITEM_STATES_DBID).append("=").append(changeSetItemDBID).toString();
        // Column order is state, then component, matching the parameter order in
        // insertComponentStateLookup.
        String query2 = new StringBuilder("INSERT INTO ").append(STATE_COMPONENT_TABLE_NAME).append("(").append(STATE_COMPONENT_STATE).append(", ").append(STATE_COMPONENT_COMPONENT).append(") VALUES (?, ?) ").toString();
        
        String countQuery = new StringBuilder("SELECT COUNT(*) from ").append(ITEM_STATES_TABLE_NAME).append(" WHERE ").append(ITEM_STATES_DBID).append("=").append(changeSetItemDBID).toString();
        PreparedStatement ps = mediator.getTxConnection().prepareStatement(countQuery);
        long total;
        try {
            currentStatement.set(ps);
            if (cancellationSignal.get()) {
                ps.close();
                ps = null;
                return;
            }
            ResultSet rs = ps.executeQuery();
            try {
                // Unlike the other count queries, this one advances to the row before checking for
                // cancellation.
                if (!rs.next()) throw new IllegalStateException("Expecting 1 result");
                if (cancellationSignal.get()) {
                    rs.close();
                    rs = null;
                    ps.close();
                    ps = null;
                    return;
                }
                total = rs.getLong(1);
                if (rs.next()) throw new IllegalStateException("Only expecting 1 result");
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Throwable ex) {
                        // ignore
                    }
                }
            }
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();                    
                } catch (Throwable ex) {
                    // ignore
                }
            }
        }
        currentStatement.set(null);

        // Access-ordered LinkedHashMap used as a shared LRU set of state ids already handled,
        // capped at 32768 entries. A hit skips the INSERT entirely; a miss, or an id that was
        // evicted, falls back to the duplicate-key handling in insertComponentStateLookup. The key
        // is the state id alone. All access is synchronized on the map because workers share it.
        final LinkedHashMap<UUID, Object> recentlyInserted = new LinkedHashMap<UUID, Object>(32 * 1024, .75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<UUID, Object> eldest) {
                // Evicts the least recently used id when the 32769th entry is added, keeping the
                // map at 32768.
                if (size() > 32 * 1024) {
                    return true;
                }
                return false;
            }
        };
        
        // Two workers per available processor; each gets its own insert statement, marshaller and
        // streams.
        int numThreads = Runtime.getRuntime().availableProcessors() * 2;
        // Both queues hold a single item, so the reader runs at most one row ahead of a free
        // worker. numCreated caps RepairData objects at numThreads; once all are in use the reader
        // waits for one to come back on returnQueue, bounding memory to numThreads buffers.
        ArrayBlockingQueue<RepairData> queue = new ArrayBlockingQueue<RepairData>(1, false);
        ArrayBlockingQueue<RepairData> returnQueue = new ArrayBlockingQueue<RepairData>(1, false);
        // Set once no more rows will be queued; a worker stops when it sees it and finds no work.
        final AtomicBoolean done = new AtomicBoolean();
        final Charset utf8 = Charset.forName("UTF8");
        // Starts at -1 so the first row makes it 0; progress is printed when the count reaches
        // 1000, 2000 and so on, that is after rows 1001, 2001 and so on.
        long numProcessed = -1;
        ps = mediator.getTxConnection().prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        try {
            // One INSERT statement per worker, all prepared on the transaction connection, so no
            // statement is shared between threads.
            PreparedStatement[] ps2 = new PreparedStatement[numThreads];
            try {
                for (int i = 0; i < ps2.length; i++) {
                    // On cancellation while preparing, the statements made so far are closed
                    // before returning.
                    if (cancellationSignal.get()) {
                        ps.close();
                        ps = null;
                        for (int j = 0; j < i; j++) {
                            ps2[j].close();
                            ps2[j] = null;
                        }
                        return;
                    }
                    ps2[i] = mediator.getTxConnection().prepareStatement(query2);
                }
                // First failure from any worker; later failures are dropped by compareAndSet.
                AtomicReference<Throwable> error = new AtomicReference<Throwable>();
                Thread[] threads = new Thread[numThreads];
                try {
                    for (int idx = 0; idx < threads.length; idx++) {
                        final PreparedStatement insertStmt = ps2[idx];
                        // Worker loop: take a RepairData, decode it with this thread's own
                        // marshaller and streams, insert lookup rows for its states, then hand the
                        // buffer back to the reader.
                        threads[idx] = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    DocumentMarshaller marshaller = new DocumentMarshaller();
                                    ReusableByteArrayInputStream bIn = new ReusableByteArrayInputStream();
                                    ReusableByteArrayInflaterInputStream bInfIn = new ReusableByteArrayInflaterInputStream();
                                    try {
                                        while (true) {
                                            // Polls with a 100 ms timeout so the done flag is
                                            // rechecked regularly instead of blocking forever on
                                            // an empty queue.
                                            RepairData rd = queue.poll(100, TimeUnit.MILLISECONDS);
                                            if (rd != null) {
                                                byte[] buf = rd.buf;
                                                InputStream in;
                                                // Encoding 1 is decoded straight from the buffer and
                                                // encoding 2 is inflated from it; only the first
                                                // rd.len bytes belong to this row.
                                                switch(rd.format) {
                                                case 1:
                                                    in = bIn;
                                                    bIn.setInput(buf, 0, rd.len);
                                                    break;
                                                case 2:
                                                    in = bInfIn;
                                                    bInfIn.setSource(buf, 0, rd.len);
                                                    break;
                                                default:
                                                    throw new IllegalStateException("Unknown format " + rd.format);
                                                }
                                                EObject o = (EObject)marshaller.demarshalInputStreamToObject(in, utf8);
                                                fillInDefaultValues(o);
                                                ChangeSet cs = (ChangeSet)o;
                                                // Each state named by this change set is paired with
                                                // the change set's own component.
                                                String componentId = cs.getComponent().getItemId().getUuidValue();
                                                for (Object obj : cs.getChanges()) {
                                                    Change c = (Change)obj;
                                                    // put returns the previous value, so a non-null
                                                    // result means another row, possibly on another
                                                    // worker, already handled this state; only the first
                                                    // thread to put it issues the INSERT.
                                                    UUID id = c.getBefore();
                                                    if (id != null) {
                                                        boolean contains;
                                                        synchronized (recentlyInserted) {
                                                            contains = recentlyInserted.put(id, id) != null;
                                                        }
                                                        if (!contains) {
                                                            insertComponentStateLookup(componentId, id.getUuidValue(), insertStmt, dbProvider, cancellationSignal, out);
                                                        }
                                                    }
                                                    id = c.getAfter();
                                                    if (id != null) {
                                                        boolean contains;
                                                        synchronized (recentlyInserted) {
                                                            contains = recentlyInserted.put(id, id) != null;
                                                        }
                                                        if (!contains) {
                                                            insertComponentStateLookup(componentId, id.getUuidValue(), insertStmt, dbProvider, cancellationSignal, out);
                                                        }
                                                    }
                                                    for (Object obj2 : c.getMerges()) {
                                                        MergeState ms = (MergeState)obj2;
                                                        id = ms.getState();
                                                        if (id != null) {
                                                            boolean contains;
                                                            synchronized (recentlyInserted) {
                                                                contains = recentlyInserted.put(id, id) != null;
                                                            }
                                                            if (!contains) {
                                                                insertComponentStateLookup(componentId, id.getUuidValue(), insertStmt, dbProvider, cancellationSignal, out);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Returns the buffer for reuse, retrying the offer
                                                // every 100 ms. Once the reader is done it takes no
                                                // more buffers, so a full return queue is abandoned
                                                // instead of blocking.
                                                boolean returned = false;
                                                while (!returned) {
                                                    returned = returnQueue.offer(rd, 100, TimeUnit.MILLISECONDS);
                                                    if (!returned && done.get()) {
                                                        break;
                                                    }
                                                }
                                                // the reader is finished; stop once no more work is queued
                                                if (!returned && queue.peek() == null) {
                                                    break;
                                                }

                                            } else if (done.get()){
                                                // No work arrived within 100 ms and the reader has
                                                // finished, so the worker leaves its loop.
                                                break;
                                            }
                                        }
                                        // Releases the inflater on a normal exit; the finally
                                        // block does it after an exception.
                                        bInfIn.doClose();
                                        bInfIn = null;
                                    } finally {
                                        if (bInfIn != null) {
                                            try {
                                                bInfIn.doClose();                
                                            } catch (Throwable ex) {
                                                // ignore
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    // Any failure ends this worker and is kept for the reader,
                                    // which rethrows it while waiting on a queue or after all
                                    // workers stop.
                                    error.compareAndSet(null, t);
                                }
                            }
                        };
                        // Workers start before the scan query runs and idle on the empty queue
                        // until rows arrive.
                        threads[idx].start();
                    }
                    
                    currentStatement.set(ps);
                    if (cancellationSignal.get()) {
                        // Cancelled before the query ran: done is set first so idle workers can
                        // exit, then handleCancellation closes the statements and joins the
                        // threads without a timeout.
                        done.set(true);
                        ps.close();
                        ps = null;
                        handleCancellation(ps2, threads, false /* started */);
                        threads = null;
                        return;
                    }
                    ResultSet rs = ps.executeQuery();
                    
                    int numCreated = 0;
                    try {
                        long start = System.nanoTime();
                        if (cancellationSignal.get()) {
                            done.set(true);
                            rs.close();
                            rs = null;
                            ps.close();
                            ps = null;
                            handleCancellation(ps2, threads, false /* started */);
                            threads = null;
                            
                            return;
                        }
                        // The reader does no decoding: it copies each value into a RepairData and
                        // queues it.
                        while (rs.next()) {
                            numProcessed++;
                            // Several threads write to out, so printing is synchronized on it.
                            if (numProcessed != 0 && (numProcessed % 1000) == 0) {
                                String msg = getProgressLogMsg(start, total, numProcessed);
                                synchronized (out) {
                                    out.println(msg);
                                    out.flush();
                                }
                            }
                            // Cancelled mid-scan: workers may be inside an INSERT, so the started
                            // variant cancels their statements and gives them bounded time to
                            // stop.
                            if (cancellationSignal.get()) {
                                done.set(true);
                                rs.close();
                                rs = null;
                                ps.close();
                                ps = null;
                                
                                handleCancellation(ps2, threads, true /* started */);
                                threads = null;
                                return;
                            }
                            int format = rs.getInt(1);
                            InputStream raw = rs.getBinaryStream(2);
                            try {
                                RepairData rd;
                                // Until numThreads buffers exist, a returned buffer is reused if
                                // one is waiting and a new one is created otherwise. After that
                                // the reader blocks on returnQueue, checking every 100 ms for a
                                // worker failure or cancellation.
                                if (numCreated >= numThreads) {
                                    while (true) {
                                        rd = returnQueue.poll(100, TimeUnit.MILLISECONDS);
                                        if (rd != null) {
                                            break;
                                        }
                                        Throwable t = error.get();
                                        if (t != null) {
                                            throw t;
                                        }
                                        if (cancellationSignal.get()) {
                                            done.set(true);
                                            raw.close();
                                            raw = null;
                                            rs.close();
                                            rs = null;
                                            ps.close();
                                            ps = null;                                            
                                            handleCancellation(ps2, threads, true /* started */);
                                            threads = null;
                                            return;
                                        }
                                    }
                                } else {
                                    rd = returnQueue.poll();
                                    if (rd == null) {
                                        rd = new RepairData();
                                        numCreated++;
                                    }
                                }
                                // Copies the whole value into rd.buf, doubling the array whenever
                                // it fills. Example with a 32 KB buffer and a 70 KB value: after
                                // 32 KB it grows to 64 KB, after 64 KB to 128 KB, and the stream
                                // ends at 70 KB, so len is 71680.
                                int read = 0;
                                byte[] buf = rd.buf;
                                int remaining = buf.length;
                                while (true) {
                                    int r = raw.read(buf, read, remaining);
                                    if (r == -1) {
                                        break;
                                    }
                                    read += r;
                                    remaining -= r;
                                    // The array also grows when the stream ends exactly at the
                                    // buffer size, since the end only shows up on the next read.
                                    if (remaining == 0) {
                                        byte[] tmp = new byte[buf.length * 2];
                                        System.arraycopy(buf, 0, tmp, 0, read);
                                        buf = tmp;
                                        rd.buf = tmp;
                                        remaining = buf.length - read;
                                    }
                                }
                                rd.format = format;
                                rd.len = read;
                                // Queues the row; the 100 ms offer timeout lets the reader notice
                                // worker failures and cancellation while every worker is busy.
                                while (true) {
                                    if (queue.offer(rd, 100, TimeUnit.MILLISECONDS)) {
                                        break;
                                    }
                                    Throwable t = error.get();
                                    if (t != null) {
                                        throw t;
                                    }
                                    if (cancellationSignal.get()) {
                                        done.set(true);
                                        raw.close();
                                        raw = null;
                                        rs.close();
                                        rs = null;
                                        ps.close();
                                        ps = null;
                                        handleCancellation(ps2, threads, true /* started */);
                                        threads = null;
                                        return;
                                    }
                                }
                                raw.close();
                                raw = null;
                            } finally {
                                if (raw != null) {
                                    try {
                                        raw.close();
                                    } catch (Throwable ex) {
                                        //ignore
                                    }
                                }
                            }
                        }
                        rs.close();
                        rs = null;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Throwable ex) {
                                // ignore
                            }
                        }
                    }
                    
                    // Sets done and waits for all workers to drain the queue and exit. False means
                    // cancellation arrived while waiting and handleCancellation has already run,
                    // so the method returns without rethrowing worker errors.
                    boolean cancelled = !waitForThreads(ps2, threads, done, cancellationSignal);
                    threads = null;
                    if (cancelled) {
                        ps.close();
                        ps = null;
                        return;
                    }
                    // A worker failure surfaces here even when the scan itself succeeded.
                    Throwable workerError = error.get();
                    if (workerError != null) {
                        throw workerError;
                    }
                } finally {
                    // threads is still non-null here only when the scan threw; workers are still
                    // told to stop and waited for, and any error from that is dropped in favour of
                    // the original exception.
                    if (threads != null) {
                        try {
                            waitForThreads(ps2, threads, done, cancellationSignal);
                        } catch (Throwable ex) {
                            // ignore
                        }
                    }
                }

                // Normal path: every insert statement is closed and nulled, leaving the outer
                // finally nothing to do.
                for (int idx = 0; idx < ps2.length; idx++) {
                    ps2[idx].close();
                    ps2[idx] = null;
                }
                ps2 = null;
            } finally {
                if (ps2 != null) {
                    for (int i = 0; i < ps2.length; i++) {
                        if (ps2[i] != null) {
                            try {
                                ps2[i].close();
                            } catch (Throwable ex) {
                                // ignore
                            }
                        }
                    }
                }
            }
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();                    
                } catch (Throwable ex) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Formats a duration as hours and minutes, or as minutes and seconds when under an hour, with
     * the second field padded to two digits. Examples: 3725 s gives 1 hour and round(125/60) = 2
     * minutes, "1h:02m"; 125 s gives floor(125/60) = 2 minutes and 5 seconds, "2m:05s".
     */
    private static String getTimeStr(double seconds) {
        long etaHours = (long)Math.floor(seconds / 3600);
        String firstComponent, secondComponent;
        long firstVal, secondVal;
        if (etaHours != 0) {
            long etaMinutes = Math.round(((seconds - (etaHours * 3600)) / 60));
            firstComponent = "h"; //$NON-NLS-1$
            firstVal = etaHours;
            secondComponent = "m"; //$NON-NLS-1$
            secondVal = etaMinutes;
        } else {
            long etaMinutes = (long)Math.floor(((seconds - (etaHours * 3600)) / 60));
            long etaSeconds = Math.round(seconds - (etaHours * 3600) - (etaMinutes * 60));
            firstComponent = "m"; //$NON-NLS-1$
            firstVal = etaMinutes;
            secondComponent = "s"; //$NON-NLS-1$
            secondVal = etaSeconds;
        }
        // Takes the digit formatting of the locale's long time format; a minimum of 1 integer
        // digit for the first value and 2 for the second produce the padding.
        NumberFormat nf = DateFormat.getTimeInstance(DateFormat.LONG).getNumberFormat(); 
        nf.setMinimumIntegerDigits(1);
        nf.setMaximumIntegerDigits(Integer.MAX_VALUE);
        String firstValStr = nf.format(firstVal);
        nf.setMinimumIntegerDigits(2);
        String secondValStr = nf.format(secondVal);
        return String.format("%s%s:%s%s", firstValStr, firstComponent, secondValStr, secondComponent);
    }

    /**
     * Builds the two-line progress message. Example: 10 s elapsed with 2000 of 10000 rows done
     * gives an ETA of 10/2000*8000 = 40 s, shown as 0m:40s; the fraction 0.2 prints with one
     * decimal as 20.0%; the rate is 200 rows per second. Callers only invoke it with a non-zero
     * count, so the divisions are defined.
     */
    static String getProgressLogMsg(long start, long total, long numProcessed) {
        long elapsed = System.nanoTime() - start;
        double eta = (elapsed / 1000000000.0) / numProcessed * (total - numProcessed);
        double percentComplete = ((double)numProcessed) / total;
        int precision = 0;
        // No decimals at 100% or more, one below 100%, two below 10%: 0.05 prints as 5.00%.
        if (percentComplete < 1.0) {
            precision = 1;
            if (percentComplete < .1) {
                precision = 2;
            }
        }
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumIntegerDigits(Integer.MAX_VALUE);
        percentFormat.setMinimumIntegerDigits(1);
        percentFormat.setMinimumFractionDigits(precision);
        percentFormat.setMaximumFractionDigits(precision);
        return String.format("Processed %d of %d states (%s), ETA %s\n%f cs/s", numProcessed, total, percentFormat.format(percentComplete), getTimeStr(eta), (numProcessed * 1000000000.0) / elapsed);
    }

    /**
     * Sets done so idle workers leave, then joins every live thread in 100 ms slices until none is
     * alive. Returns false when the cancellation flag is seen while a thread is still running,
     * after handleCancellation has done its cleanup; returns true once all threads have ended.
     */
    static boolean waitForThreads(PreparedStatement[] ps, Thread[] threads, AtomicBoolean done, AtomicBoolean cancellationSignal) throws Throwable {
        done.set(true);
        while (true) {
            boolean hasAlive = false;
            for (Thread th : threads) {
                if (th != null && th.isAlive()) {
                    th.join(100);
                    if (th.isAlive()) {
                        hasAlive = true;
                        if (cancellationSignal.get()) {
                            handleCancellation(ps, threads, true /* started */);
                            return false;
                        }
                    }
                }
            }
            if (hasAlive) {
                continue;
            }
            return true;
        }
    }

    /**
     * Two-phase stop: waits up to timeOut ms in total for all threads to end by themselves, then
     * interrupts those still alive and waits up to timeOut ms again. Threads still running after
     * that are left alive; with timeOut 200 the whole call waits at most about 400 ms.
     */
    static void shutdownThreads(Thread[] threads, long timeOut) throws Throwable {
        Throwable th = null;
        // One deadline shared by all threads in the first phase, so the limit applies to the
        // group, not to each thread.
        long endTime = System.nanoTime() + TimeUnit.NANOSECONDS.convert(timeOut, TimeUnit.MILLISECONDS);
        joinLoop: for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                while (threads[i].isAlive()) {
                    long currentTime = System.nanoTime();
                    if (currentTime >= endTime) {
                        break joinLoop;
                    }
                    try {
                        threads[i].join(TimeUnit.MILLISECONDS.convert(endTime - currentTime, TimeUnit.NANOSECONDS));
                    } catch (InterruptedException ex) {
                        if (th == null) {
                            th = ex;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null && threads[i].isAlive()) {
                threads[i].interrupt();
            }
        }
        endTime = System.nanoTime() + TimeUnit.NANOSECONDS.convert(timeOut, TimeUnit.MILLISECONDS);
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                while (threads[i].isAlive()) {
                    long currentTime = System.nanoTime();
                    if (currentTime >= endTime) {
                        return;
                    }
                    try {
                        threads[i].join(TimeUnit.MILLISECONDS.convert(endTime - currentTime, TimeUnit.NANOSECONDS));
                    } catch (InterruptedException ex) {
                        if (th == null) {
                            th = ex;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops workers after cancellation. With started true, workers may be running an INSERT, so
     * each statement is cancelled first to break it out, then shutdownThreads gets 200 ms per
     * phase. With started false no row was queued, so the statements are closed and each thread is
     * joined without a timeout; callers set done beforehand so the idle workers exit.
     */
    static void handleCancellation(PreparedStatement[] ps, Thread[] threads, boolean started) throws Throwable {
        if (started) {
            Throwable th = null;
            
            for (int i = 0; i < ps.length; i++) {
                try {
                    ps[i].cancel();
                } catch (Throwable t) {
                    if (th == null) {
                        th = t;
                    }
                }
            }
            try {
                shutdownThreads(threads, 200);
            } catch (Throwable t) {
                if (th == null) {
                    th = t;
                }
            }
            // Only threads that have ended give up their statement; a statement still used by a
            // live thread stays open and non-null for the caller's finally block.
            for (int i = 0; i < threads.length; i++) {
                try {
                    if (threads[i] != null && !threads[i].isAlive()) {
                        threads[i] = null;
                        ps[i].close();
                        ps[i] = null;
                    }
                } catch (Throwable t) {
                    if (th == null) {
                        th = t;
                    }
                }
            }
            // Every step was still attempted; the first failure is then rethrown.
            if (th != null) {
                throw th;
            }
        } else {
            for (int i = 0; i < ps.length; i++) {
                ps[i].close();
                ps[i] = null;
            }
            for (int i = 0; i < threads.length; i++) {
                threads[i].join();
                threads[i] = null;
            }
        }
    }
    
    /**
     * Inserts one (state, component) row through the provider. Does nothing once cancellation is
     * requested; a duplicate-key error means the pair already exists and is ignored. Each
     * successful insert is echoed to the output.
     */
    private static void insertComponentStateLookup(String componentId, String stateId, PreparedStatement ps, IDbProvider provider, AtomicBoolean cancellationSignal, PrintWriter out) throws SQLException {
        if (cancellationSignal.get()) {
            return;
        }
        ps.setString(1, stateId);
        ps.setString(2, componentId);
        try {
            // Exactly one row must be affected; any other count is treated as a failure.
            if (provider.executeUpdate(ps) != 1) {
                throw new IllegalStateException("Expected 1 row to be inserted");
            }
            String msg = new StringBuilder("Inserted ").append(stateId).append(", ").append(componentId).toString();
            synchronized (out) {
                out.println(msg);
                out.flush();
            }
        } catch (SQLException ex) {
            if (!DBProviderUtil.isDuplicateKeyError(provider, ex)) {
                throw ex;            
            }
        }
    }

    /**
     * Servlet wrapper for doRepairMergeStateKind. Unlike the other wrappers, it also hands over
     * the current transaction status, which the repair uses to invalidate change set entries in
     * the state cache for this transaction.
     */
    private void repairMergeStateKind(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        final Throwable[] ignoreException = new Throwable[1];
        PrintWriter myPw = null;
        try {
            final PrintWriter pw = response.getWriter();
            myPw = pw;
            IPermissionService perms = getService(IPermissionService.class);
            perms.assertPermission("JazzAdmins"); //$NON-NLS-1$
            
            IInternalTransactionService txn = getService(IInternalTransactionService.class);
            txn.runInTransaction(false /* non-reentrant */, new IRepositoryRunnable() {
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    try {
                        // The status is read while the runnable is executing, so it describes the
                        // transaction the repair runs in.
                        doRepairMergeStateKind((RdbRepositoryDataMediator)txMediator, 
                                txn.getCurrentTransactionStatus(), 
                                new AtomicBoolean() /* cancellation */, 
                                new AtomicReference() /* statement */, 
                                pw);
                    } catch (Throwable t) {
                        t.printStackTrace(pw);
                        if (pw.checkError()) {
                            getLog().error(Messages.getString("CorruptionRepairService.CANT_SEND"), t); //$NON-NLS-1$
                        }
                        ignoreException[0] = t;
                        if (t instanceof Error) {
                            throw (Error)t;
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof TeamRepositoryException) {
                            throw (TeamRepositoryException)t;
                        }
                        TeamRepositoryException tre = new TeamRepositoryException(t.getMessage(), t);
                        ignoreException[0] = tre;
                        throw tre;
                    }
                    return null;
                }
            });
            pw.write("Finished\n"); //$NON-NLS-1$
        } catch (Throwable t) {
            if (ignoreException[0] != t) {
                boolean sent = false;
                if (myPw != null) {
                    t.printStackTrace(myPw);                    
                    sent = !myPw.checkError();
                }
                if (!sent) {
                    getLog().error(Messages.getString("CorruptionRepairService.CANT_SEND"), t); //$NON-NLS-1$
                }
            }
        }
    }
    
    /**
     * Scans every change set state and recomputes the kind of each change, and of each merge
     * state, from the state ids they name. A state needing repair is rewritten in place as GZIP
     * (encoding 2). When that state is also the change set's current state, the item is also
     * updated through UpdateItem and its cached copy invalidated. If anything changed, change set
     * entries are dropped from the mediator's state cache at the end.
     */
    public void doRepairMergeStateKind(RdbRepositoryDataMediator mediator, ITransactionStatus txnStatus, AtomicBoolean cancellationSignal, AtomicReference<Statement> currentStatement, PrintWriter out) throws Exception {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IMappingService ms = getService(IMappingService.class);
        EClass csClass = ScmPackage.eINSTANCE.getChangeSet();
        
        Schema repository = cmpms.getSchema("com.ibm.team.repository");
        Table itemStatesTable = repository.getTable(ITEM_STATES_TABLE_LOGICAL_NAME);
        String ITEM_STATES_TABLE_NAME = itemStatesTable.getQualifiedName();
        String ITEM_STATES_VALUE_COL = itemStatesTable.getColumnName("ITEM_VALUE");
        String ITEM_STATES_VAL_ENCODING = itemStatesTable.getColumnName("VAL_ENCODING");
        String ITEM_STATES_DBID = itemStatesTable.getColumnName("ITEM_TYPE_DBID");
        
        
        Table itemCurrentsTable = repository.getTable(ITEM_CURRENTS_TABLE_LOGICAL_NAME);
        String ITEM_CURRENTS_TABLE_NAME = itemCurrentsTable.getQualifiedName();        
        String ITEM_CURRENTS_ITEMID_COL = itemCurrentsTable.getColumnName("ITEM_UUID");
        String ITEM_CURRENTS_STATEID_COL = itemCurrentsTable.getColumnName("STATE_UUID");
        
        IDbProvider provider = mediator.getProvider();

        // UpdateItem for the change set table mapping; it is used only when the repaired state is
        // the current one.
        ItemTableMap csMap = ms.getTableMapForEClass(csClass);
        boolean usingHashValuesForJPIURLS = cmpms.getMediatorDependencies().isUsingHashValuesForJPIURLS();
        UpdateItem itemUpdater = new UpdateItem(csMap, csClass, new SaveItemFactory().getSaveItem(csClass, csMap, true, provider, usingHashValuesForJPIURLS), provider.whenAreContraintsValidated(), provider, usingHashValuesForJPIURLS);
        
        int changeSetItemDBID = ItemTypesToDBIDs.INSTANCE.getDBID(ItemUtil.itemTypeFor(csClass));
        // No ORDER BY: the current-state lookup below is reused only while consecutive rows share
        // an item id, and is run again whenever the id changes.
        String query = new StringBuilder("SELECT ").append(ITEM_STATES_VAL_ENCODING).append(", ").append(ITEM_STATES_VALUE_COL).append(" FROM ").append(ITEM_STATES_TABLE_NAME).append(" WHERE ").append(ITEM_STATES_DBID).append("=").append(changeSetItemDBID).toString();
        String query2 = new StringBuilder("SELECT ").append(ITEM_CURRENTS_STATEID_COL).append(" FROM ").append(ITEM_CURRENTS_TABLE_NAME).append(" WHERE ").append(ITEM_CURRENTS_ITEMID_COL).append(" = ?").toString();
        
        String countQuery = new StringBuilder("SELECT COUNT(*) from ").append(ITEM_STATES_TABLE_NAME).append(" WHERE ").append(ITEM_STATES_DBID).append("=").append(changeSetItemDBID).toString();
        PreparedStatement ps = mediator.getTxConnection().prepareStatement(countQuery);
        long total;
        try {
            currentStatement.set(ps);
            if (cancellationSignal.get()) {
                ps.close();
                ps = null;
                return;
            }
            ResultSet rs = ps.executeQuery();
            try {
                if (cancellationSignal.get()) {
                    rs.close();
                    rs = null;
                    ps.close();
                    ps = null;
                    return;
                }
                if (!rs.next()) throw new IllegalStateException("Expecting 1 result");
                total = rs.getLong(1);
                if (rs.next()) throw new IllegalStateException("Only expecting 1 result");
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Throwable ex) {
                        // ignore
                    }
                }
            }
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();                    
                } catch (Throwable ex) {
                    // ignore
                }
            }
        }
        currentStatement.set(null);

        Charset utf8 = Charset.forName("UTF8");
        long numProcessed = -1;
        DocumentMarshaller marshaller = new DocumentMarshaller();
        boolean madeChanges = false;
        // Updatable cursor: repaired values are written back through updateRow on the row just
        // read, so no separate UPDATE statement is needed.
        ps = mediator.getTxConnection().prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        try {
            if (cancellationSignal.get()) {
                ps.close();
                ps = null;
                return;
            }
            PreparedStatement ps2 = mediator.getTxConnection().prepareStatement(query2, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            try {
                currentStatement.set(ps);
                if (cancellationSignal.get()) {
                    ps2.close();
                    ps2 = null;
                    ps.close();
                    ps = null;
                    return;
                }
                ResultSet rs = ps.executeQuery();
                
                try {
                    // If the driver downgraded the result set to read-only, updateRow would fail,
                    // so this case is rejected before any row is read.
                    if (rs.getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
                        throw new IllegalStateException("Concurrency is " + rs.getConcurrency());
                    }
                    long start = System.nanoTime();
                    if (cancellationSignal.get()) {
                        rs.close();
                        rs = null;
                        ps2.close();
                        ps2 = null;
                        ps.close();
                        ps = null;
                        return;
                    }
                    ResultSet rs2 = null;
                    UUID currentStateId = null;
                    UUID currentItemId = null;
                    ReusableInflaterInputStream bIn = new ReusableInflaterInputStream();
                    try {
                        while (rs.next()) {
                            numProcessed++;
                            if (numProcessed != 0 && (numProcessed % 1000) == 0) {
                                String msg = getProgressLogMsg(start, total, numProcessed);
                                out.println(msg);
                                out.flush();
                            }
                            
                            if (cancellationSignal.get()) {
                                if (rs2 != null) {
                                    rs2.close();
                                    rs2 = null;
                                }
                                rs.close();
                                rs = null;
                                ps2.close();
                                ps2 = null;
                                ps.close();
                                ps = null;
                                return;
                            }
                            
                            int format = rs.getInt(1);
                            InputStream raw = rs.getBinaryStream(2);
                            try {
                                InputStream in;
                                switch(format) {
                                case 1:
                                    in = raw;
                                    break;
                                case 2:
                                    in = bIn;
                                    bIn.setSource(raw);
                                    break;
                                default:
                                    throw new IllegalStateException("Unknown format " + format);
                                }
                                EObject o = (EObject)marshaller.demarshalInputStreamToObject(in, utf8);
                                raw.close();
                                raw = null;
                                
                                fillInDefaultValues(o);
                                ChangeSet cs = (ChangeSet)o;
                                // A row from a different change set invalidates the cached
                                // current-state lookup.
                                if (currentItemId != null && !currentItemId.equals(cs.getItemId())) {
                                    rs2.close();
                                    rs2 = null;
                                    currentItemId = null;
                                    currentStateId = null;
                                }
                                // Preflight only detects whether anything is wrong, without
                                // changing cs, so states that need no repair cost no copy and no
                                // write.
                                if (fixMergeStateKind(cs, true /* preflight */, mediator, out)) {
                                    madeChanges = true;
                                    // The fix is applied to a copy, leaving cs as the old image
                                    // for UpdateItem; the adapter supplies the EObject view of the
                                    // change set.
                                    ChangeSet fixed = (ChangeSet)EcoreUtil.copy((EObject)cs.getAdapter(EObject.class));
                                    fixMergeStateKind(fixed, false /* not preflight */, mediator, out);
                                    
                                    // The repaired document is always written GZIP-compressed,
                                    // whatever the row's original encoding.
                                    UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
                                    GZIPOutputStream gzOut = new GZIPOutputStream(bOut);
                                    marshaller.marshalObjectToOutputStream(fixed, gzOut, utf8);
                                    gzOut.close();
                                    byte[] value = bOut.toByteArray();

                                    // Encoding-1 rows are switched to 2 to match the new bytes.
                                    if (format != 2) {
                                        rs.updateInt(1, 2);
                                    }
                                    rs.updateBytes(2, value);
                                    rs.updateRow();
                                    
                                    // The current-state id is fetched only when a repair is
                                    // needed, once per run of consecutive rows for the same change
                                    // set.
                                    if (currentItemId == null) {
                                        currentItemId = cs.getItemId();
                                        currentStatement.set(ps2);
                                        if (cancellationSignal.get()) {
                                            rs.close();
                                            rs = null;
                                            ps2.close();
                                            ps2 = null;
                                            ps.close();
                                            ps = null;
                                            return;
                                        }
                                        ps2.setString(1, currentItemId.getUuidValue());
                                        rs2 = ps2.executeQuery();
                                        
                                        if (rs2.getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
                                            throw new IllegalStateException("Concurrency is " + rs2.getConcurrency());
                                        }
                                        if (!rs2.next()) {
                                            throw new IllegalStateException("Changeset " + currentItemId.getUuidValue() + " has no current");
                                        }
                                        currentStateId = UUID.valueOf(rs2.getString(1));
                                        currentStatement.set(ps);
                                    } 

                                    // Only the current state is also pushed through UpdateItem.
                                    // Unset merge kinds in the old image are first set to -1; then
                                    // pending row changes are executed at once and the cached item
                                    // is dropped so later reads in the transaction see the
                                    // repaired values.
                                    if (cs.getStateId().equals(currentStateId)) {
                                        for (Object obj : cs.getChanges()) {
                                            Change c = (Change)obj;
                                            for (Object o2 : c.getMerges()) {
                                                MergeState mst = (MergeState)o2;
                                                if (!mst.isSetKind()) {
                                                    mst.setKind(-1);
                                                }
                                            }
                                        }
                                        IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(), mediator.getDependencies());
                                        itemUpdater.updateItem(cs, fixed, rr);
                                        IRowReceiver.Locator.executePendingChanges(mediator.getTxConnection(), true);
                                        mediator.invalidateCachedItem(cs.getItemHandle());
                                    }
                                }
                                
                            } finally {
                                if (raw != null) {
                                    try {
                                        raw.close();
                                    } catch (Throwable ex) {
                                        //ignore
                                    }
                                }
                            }
                        }
                        
                        if (rs2 != null) {
                            rs2.close();
                            rs2 = null;
                        }
                        bIn.doClose();
                        bIn = null;
                    } finally {
                        try {
                            if (rs2 != null) {
                                try {
                                    rs2.close();
                                } catch (Throwable ex) {
                                    // ignore
                                }
                            }
                        } finally {
                            if ( bIn != null) {
                                try {
                                    bIn.doClose();
                                } catch (Throwable ex) {
                                    // ignore
                                }
                            }
                        }
                    }
                    rs.close();
                    rs = null;
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (Throwable ex) {
                            // ignore
                        }
                    }
                }
                ps2.close();
                ps2 = null;
            } finally {
                if (ps2 != null) {
                    try {
                        ps2.close();                    
                    } catch (Throwable ex) {
                        // ignore
                    }
                }
            }
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();                    
                } catch (Throwable ex) {
                    // ignore
                }
            }
        }
        currentStatement.set(null);
        
        // Reaches the mediator's private stateCache2 field, and the cache field declared on that
        // object's superclass, by reflection, then removes change set entries for this
        // transaction. getDeclaredField throws NoSuchFieldException if either field name is absent
        // from those classes.
        if (madeChanges) {
            Field stateCache2Field = mediator.getClass().getDeclaredField("stateCache2");
            stateCache2Field.setAccessible(true);
            Object stateCacheOwner = stateCache2Field.get(mediator);
            Field cacheField = stateCacheOwner.getClass().getSuperclass().getDeclaredField("cache");
            cacheField.setAccessible(true);
            ITransactionalCache stateCache = (ITransactionalCache)cacheField.get(stateCacheOwner);
            stateCache.invalidateInTxnIfMatching(changeSetMatcher, txnStatus);
        }
    }
    /**
     * Matches cache keys whose item type is the change set type; every key passed in is cast to
     * ItemHandle.
     */
    static private final ITransactionalCache.KeyMatcher changeSetMatcher = new ITransactionalCache.KeyMatcher() {
        public boolean matches(Object key) {
            ItemHandle h = (ItemHandle)key;
            if (h.getItemType() == IChangeSet.ITEM_TYPE) {
                return true;
            }
            return false;
        }
    };
    
    /**
     * Numeric codes of the FileContent lineDelimiterSetting attribute as handled by
     * doRepairLineDelimiterCount.
     */
    private static final int LINE_DELIMITER_NONE = 0;
    private static final int LINE_DELIMITER_LF = 1;
    private static final int LINE_DELIMITER_CR = 2;
    private static final int LINE_DELIMITER_CRLF = 3;
    private static final int LINE_DELIMITER_PLATFORM = 4;
    
    /**
     * Compares each change's stored kind with the kind recomputed from its before and after
     * states, and each merge state's kind with one recomputed from the merge state to the change's
     * after state. In preflight mode it changes nothing and returns true at the first mismatch or
     * unset merge kind. Otherwise it sets every wrong kind, prints each repair and returns false.
     */
    private static boolean fixMergeStateKind(ChangeSet cs, boolean preflight, RdbRepositoryDataMediator mediator, PrintWriter out) throws Exception {
        for (Object o : cs.getChanges()) {
            Change c = (Change)o;
            int kind = calculateChangeKind(c.getItem(), c.getBefore(), c.getAfter(), mediator);
            if (c.getKind() != kind) {
                if (preflight) {
                    return true;
                }
                out.println("Repaired corrupt change for " + c.getItem().getItemId().getUuidValue() + " in " + cs.getItemId().getUuidValue() + ":" + cs.getStateId().getUuidValue() + " kind: " + c.getKind() + " but should be " + kind);
                out.flush();
                c.setKind(kind);
            }
            for (Object o2 : c.getMerges()) {
                MergeState ms = (MergeState)o2;

                // An unset merge kind always needs repair, so preflight stops without fetching any
                // states.
                if (preflight && !ms.isSetKind()) {
                    return true;
                }

                kind = calculateChangeKind(c.getItem(), ms.getState(), c.getAfter(), mediator);
                if (!ms.isSetKind() || kind != ms.getKind()) {
                    if (preflight) {
                        return true;
                    }
                    out.println("Repaired corrupt merge state " + (ms.getState() == null ? "null" : ms.getState().getUuidValue()) + " for " + c.getItem().getItemId().getUuidValue() + " in " + cs.getItemId().getUuidValue() + ":" + cs.getStateId().getUuidValue() + " kind: " + (ms.isSetKind() ? ms.getKind() : "unset") + " but should be " + kind);
                    out.flush();
                    ms.setKind(kind);
                }
            }
        }
        return false;
    }

    /**
     * Derives a change kind from two state ids. A null new state gives NONE when the old one is
     * also null, else DELETE; a null old state gives ADD; equal ids give NONE. Otherwise both
     * states are fetched and compared: MODIFY when content differs, with RENAME and REPARENT flags
     * OR-ed in, and MODIFY when no difference is found at all.
     */
    private static int calculateChangeKind(IVersionableHandle itemHandle, UUID oldState, UUID newState, RdbRepositoryDataMediator mediator) throws Exception {
        if (newState == null) {
            if (oldState == null) {
                return IChange.NONE;
            } else {
                return IChange.DELETE;
            }
        }
        if (oldState == null && newState != null) {
            return IChange.ADD;
        }
        if (oldState != null && oldState.equals(newState)) {
            return IChange.NONE;
        }
        // Fetches both states in one call; the code takes index 0 as the old state and index 1 as
        // the new, matching the request order.
        List<Item> states = mediator.fetchStates(Arrays.<IItemHandle>asList(itemHandle.getItemType().createItemHandle(itemHandle.getItemId(), oldState), itemHandle.getItemType().createItemHandle(itemHandle.getItemId(), newState)), IRdbRepositoryDataMediator.COMPLETE);
        Versionable before = (Versionable)states.get(0);
        Versionable after = (Versionable)states.get(1);
        int kind = isModified(before, after) ? IChange.MODIFY : IChange.NONE;
        if (isRenamed(before, after)) {
            kind |= IChange.RENAME;
        }
        if (isReparented(before, after)) {
            kind |= IChange.REPARENT;
        }
        if (kind == IChange.NONE) {
            // no detectable difference; treat it as a content change
            kind = IChange.MODIFY;
        }
        return kind;
    }

    /**
     * A content change means ItemCompareUtil does not consider the two states similar.
     */
    private static boolean isModified(Versionable before, Versionable after) {
        if (!new ItemCompareUtil().verifySimilar(before, after)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a non-null old name can count; a null old name never yields RENAME, even when the new
     * name is set.
     */
    private static boolean isRenamed(Versionable before, Versionable after) {
        if (before.getName() != null && !before.getName().equals(after.getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule for the parent id: a null old parent never yields REPARENT.
     */
    private static boolean isReparented(Versionable before, Versionable after) {
        if (before.getParentId() != null && !before.getParentId().equals(after.getParentId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Servlet wrapper for doRepairLineDelimiterCount, with the same reporting scheme as the other
     * wrappers; this repair takes no cancellation flag or statement reference.
     */
    private void repairLineDelimiterCount(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        final Throwable[] ignoreException = new Throwable[1];
        PrintWriter myPw = null;
        try {
            final PrintWriter pw = response.getWriter();
            myPw = pw;
            IPermissionService perms = getService(IPermissionService.class);
            perms.assertPermission("JazzAdmins"); //$NON-NLS-1$
            
            IInternalTransactionService txn = getService(IInternalTransactionService.class);
            txn.runInTransaction(false /* non-reentrant */, new IRepositoryRunnable() {
                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    try {
                        doRepairLineDelimiterCount((RdbRepositoryDataMediator)txMediator, pw);
                        return null;
                    } catch (Throwable t) {
                        t.printStackTrace(pw);
                        if (pw.checkError()) {
                            getLog().error(Messages.getString("CorruptionRepairService.CANT_SEND"), t); //$NON-NLS-1$
                        }
                        ignoreException[0] = t;
                        if (t instanceof Error) {
                            throw (Error)t;
                        }
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException)t;
                        }
                        if (t instanceof TeamRepositoryException) {
                            throw (TeamRepositoryException)t;
                        }
                        TeamRepositoryException tre = new TeamRepositoryException(t.getMessage(), t);
                        ignoreException[0] = tre;
                        throw tre;
                    }
                }
            });
            pw.write("Finished\n"); //$NON-NLS-1$
        } catch (Throwable t) {
            if (ignoreException[0] != t) {
                boolean sent = false;
                if (myPw != null) {
                    t.printStackTrace(myPw);                    
                    sent = !myPw.checkError();
                }
                if (!sent) {
                    getLog().error(Messages.getString("CorruptionRepairService.CANT_SEND"), t); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Recounts line delimiters for each file state whose delimiter setting is not NONE by
     * streaming its stored content through the filesystem component's delimiter-verifying reader.
     * When the count differs from the numLineDelim property, the property is set to the actual
     * count, the state row is rewritten in place as GZIP (encoding 2) and the cached state
     * invalidated. Progress is printed every 1000 rows.
     */
    private void doRepairLineDelimiterCount(RdbRepositoryDataMediator mediator, final PrintWriter out) throws Exception {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IServerSideVersionedContentService contentSvc = getService(IServerSideVersionedContentService.class);
        
        Schema repository = cmpms.getSchema("com.ibm.team.repository");
        Table itemStatesTable = repository.getTable(ITEM_STATES_TABLE_LOGICAL_NAME);
        String ITEM_STATES_TABLE_NAME = itemStatesTable.getQualifiedName();
        String ITEM_STATES_VALUE_COL = itemStatesTable.getColumnName("ITEM_VALUE");
        String ITEM_STATES_VAL_ENCODING = itemStatesTable.getColumnName("VAL_ENCODING");
        String ITEM_STATES_DBID = itemStatesTable.getColumnName("ITEM_TYPE_DBID");
        
        // Filesystem model types are looked up by name from the EMF package registry, so this
        // class holds no compile-time reference to them; the package must be registered for these
        // lookups to succeed.
        EPackage filesystemPackage = EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.filesystem");
        EClass fileItemCls = (EClass)filesystemPackage.getEClassifier("FileItem");
        EReference fileContent = (EReference)fileItemCls.getEStructuralFeature("content");
        EClass fileContentcls = (EClass)filesystemPackage.getEClassifier("FileContent");
        EAttribute charEncoding = (EAttribute)fileContentcls.getEStructuralFeature("characterEncoding");
        EAttribute lineDelimSetting = (EAttribute)fileContentcls.getEStructuralFeature("lineDelimiterSetting");
        EReference properties = (EReference)fileContentcls.getEStructuralFeature("properties");
        
        // FileLineDelimiter and VerifyLineDelimiterInputStream are loaded through the filesystem
        // package's class loader and used only by reflection: a static getLineDelimiter(int), a
        // constructor taking (InputStream, String, FileLineDelimiter), and getLineDelimiterCount
        // declared on the reader's superclass.
        Class fileLineDelimiter = filesystemPackage.getClass().getClassLoader().loadClass("com.ibm.team.filesystem.common.FileLineDelimiter");
        Method getLineDelimiter = fileLineDelimiter.getDeclaredMethod("getLineDelimiter", Integer.TYPE);
        Class verifyDelimStream = filesystemPackage.getClass().getClassLoader().loadClass("com.ibm.team.filesystem.common.util.VerifyLineDelimiterInputStream");        
        Constructor verifyDelimStreamCnst = verifyDelimStream.getConstructor(InputStream.class, String.class, fileLineDelimiter);
        Method getLDCount = verifyDelimStream.getSuperclass().getDeclaredMethod("getLineDelimiterCount");
        
        
        // Same type-id filter as the change set scans, here selecting file item states.
        int fileItemDBID = ItemTypesToDBIDs.INSTANCE.getDBID(ItemUtil.itemTypeFor(fileItemCls));
        String query = new StringBuilder("SELECT ").append(ITEM_STATES_VAL_ENCODING).append(", ").append(ITEM_STATES_VALUE_COL).append(" FROM ").append(ITEM_STATES_TABLE_NAME).append(" WHERE ").append(ITEM_STATES_DBID).append("=").append(fileItemDBID).toString();
        
        final Charset utf8 = Charset.forName("UTF8");
        long numProcessed = -1;
        final DocumentMarshaller marshaller = new DocumentMarshaller();
        // One-element arrays let the anonymous content receiver pass results back: exceptions
        // holds the failure behind a wrapped exception and actualNumDelim the differing count. buf
        // is a shared scratch buffer for draining the reader.
        final Exception[] exceptions = new Exception[1];
        final char[] buf = new char[32 * 1024];
        final long[] actualNumDelim = new long[1];
        // Updatable cursor, so repaired values are written back on the current row.
        PreparedStatement ps = mediator.getTxConnection().prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        try {
            ResultSet rs = ps.executeQuery();
            
            try {
                if (rs.getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
                    throw new IllegalStateException("Concurrency is " + rs.getConcurrency());
                }
                ReusableInflaterInputStream bInf = new ReusableInflaterInputStream();

                try {
                    while (rs.next()) {
                        numProcessed++;
                        if (numProcessed != 0 && (numProcessed % 1000) == 0) {
                            // This repair computes no total count, so progress shows only the
                            // processed count.
                            String msg = new StringBuilder("Processed ").append(numProcessed).append(" states\n").toString();
                            out.write(msg);
                            out.flush();
                        }
                        int format = rs.getInt(1);
                        InputStream raw = rs.getBinaryStream(2);
                        
                        try {
                            InputStream in;
                            switch(format) {
                            case 1:
                                in = raw;
                                break;
                            case 2:
                                in = bInf;
                                bInf.setSource(raw);
                                break;
                            default:
                                throw new IllegalStateException("Unknown format " + format);
                            }
                            
                            EObject o = (EObject)marshaller.demarshalInputStreamToObject(in, utf8);
                            raw.close();
                            raw = null;
                            
                            fillInDefaultValues(o);
                            EObject content = (EObject)o.eGet(fileContent);
                            int lineDelim = ((Integer)content.eGet(lineDelimSetting)).intValue();
                            switch (lineDelim) {
                            case LINE_DELIMITER_NONE:
                                // continue inside the switch continues the row loop; the finally
                                // block still runs, with raw already null.
                                continue;
                            case LINE_DELIMITER_LF:
                            case LINE_DELIMITER_CR:
                            case LINE_DELIMITER_CRLF:
                                break;
                            case LINE_DELIMITER_PLATFORM:
                                // PLATFORM content is verified as LF.
                                lineDelim = LINE_DELIMITER_LF;
                                break;
                            default:
                                throw new IllegalStateException("Unknown delimiter setting " + lineDelim);
                            }
                            Object fileLineDelim = getLineDelimiter.invoke(null, Integer.valueOf(lineDelim));
                            final String encoding = (String)content.eGet(charEncoding);
                            final EMap<String, String> props = (EMap<String, String>)content.eGet(properties);
                            // A missing or blank count is taken as 0.
                            final String lineDelimiterCountValue = props.get("numLineDelim");
                            long lineDelimiterCount;
                            if (lineDelimiterCountValue != null && lineDelimiterCountValue.trim().length() > 0) {
                                lineDelimiterCount = Long.parseLong(lineDelimiterCountValue);
                            } else {
                                lineDelimiterCount = 0;
                            }
                            VersionedContent vc = (VersionedContent)content;
                            final Versionable fileItem = (Versionable)o;
                            // -1 means no mismatch was found; the receiver overwrites it only when
                            // the counted delimiters differ from the stored value.
                            actualNumDelim[0] = -1;
                            
                            try {
                                // Reads the stored content identified by the state's hash through
                                // the receiver below.
                                contentSvc.fetchContentWithReceiverTrusted(fileItem, vc.getHash(), new IServerSideVersionedContentService.IVersionedContentReceiver() {
                                    public void receiveContent(long length, InputStream in) throws com.ibm.team.repository.common.TeamRepositoryException {
                                        try {
                                            // Counts bytes consumed so the total can be checked
                                            // against the length passed in by the content service;
                                            // available() is overridden to report 0.
                                            LengthCountingInputStream lin = new LengthCountingInputStream(in) {
                                                @Override
                                                public int available() throws IOException {
                                                    return 0;
                                                }
                                            };
                                            
                                            // Reading to the end makes the reader decode the bytes
                                            // with the state's character encoding and count
                                            // delimiters of the expected kind; the characters
                                            // themselves are discarded.
                                            Reader r = (Reader)verifyDelimStreamCnst.newInstance(lin, encoding, fileLineDelim);
                                            while (r.read(buf) != -1) {
                                                // discard
                                            }
                                            // Every byte must have been read; otherwise the count
                                            // would cover only part of the content.
                                            if (lin.bytesRead() != length) {
                                                throw new IllegalStateException("Expected to read " + length + " but read " + lin.bytesRead());
                                            }
                                            long numDelim = ((Long)getLDCount.invoke(r)).longValue();
                                            if (numDelim != lineDelimiterCount) {
                                                actualNumDelim[0] = numDelim;
                                            }
                                        } catch (Exception e) {
                                            exceptions[0] = e;
                                            throw new TeamRepositoryException(e);
                                        }
                                    }
                                });
                            } catch (TeamRepositoryException e) {
                                if (exceptions[0] != null) {
                                    throw exceptions[0];
                                } else {
                                    throw e;
                                }
                            }
                            // Writes the corrected count into the property map of the decoded
                            // object, re-marshals the whole file item GZIP-compressed, rewrites
                            // the row and drops the state from the mediator's cache.
                            if (actualNumDelim[0] != -1) {
                                String msg = new StringBuilder("Found corrupt file state ").append(fileItem.getStateId().getUuidValue()).append(" stored line delim: ").append(lineDelimiterCount).append(" actual line delim: ").append(actualNumDelim[0]).append("\n").toString();
                                out.write(msg);
                                out.flush();
                                props.put("numLineDelim", Long.toString(actualNumDelim[0]));

                                UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
                                GZIPOutputStream gzOut = new GZIPOutputStream(bOut);
                                marshaller.marshalObjectToOutputStream(o, gzOut, utf8);
                                gzOut.close();
                                byte[] value = bOut.toByteArray();
                                
                                if (format != 2) {
                                    rs.updateInt(1, 2);
                                }
                                rs.updateBytes(2, value);
                                rs.updateRow();
                                mediator.invalidateCachedState(fileItem.getStateHandle());
                            }
                        } finally {
                            if (raw != null) {
                                try {
                                    raw.close();
                                } catch (Throwable ex) {
                                    //ignore
                                }
                            }
                        }
                    }
                    
                    bInf.doClose();
                    bInf = null;
                } finally {
                    if (bInf != null) {
                        try {
                            bInf.doClose();
                        } catch (Throwable ex) {
                            // ignore
                        }
                    }
                }
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Throwable ex) {
                        // ignore
                    }
                }
            }
            ps.close();
            ps = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();                    
                } catch (Throwable ex) {
                    // ignore
                }
            }
        }
    }
    
    private static void fillInDefaultValues(EObject eObject) {
        EClass eClass = eObject.eClass();
        for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
            if (eObject.eIsSet(feature)) {
                continue;
            }
            // Non-persistent features are left unset.
            if (ItemUtil.isPersistent(eClass, feature)) {
                if (feature.isMany()) {
                    eObject.eSet(feature, Collections.EMPTY_LIST);
                } else {
                    eObject.eSet(feature, feature.getDefaultValue());
                }
            }
        }
    }
}
