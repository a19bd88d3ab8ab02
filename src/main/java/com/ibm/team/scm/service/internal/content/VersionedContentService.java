package com.ibm.team.scm.service.internal.content;

import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import java.io.File;

import org.apache.commons.logging.Log;

public class VersionedContentService
    extends TeamRawService
    implements IVersionedContentService, IScmInternalServerSideContentService {

    private static final String SCAA_LOG_CATEGORY = "scm_scaa";

    private static final String COUNTER_GROUP = "web service";
    private static final String COUNTER_FACET_SENT = "2. bytes sent to client";

    private static final String COUNTER_FACET_RCVD = "3. bytes received from client";

    private static final String CONTENT_IS_NULL_ERROR = "Content cannot be null.";

    private static final String OUTPUT_STREAM_IS_NULL_ERROR = "Output Stream cannot be null.";

    private static final String INPUT_STREAM_IS_NULL_ERROR = "Input Stream cannot be null.";

    private static final String LENGTH_IS_NEGATIVE_ERROR = "Length cannot be negative.";

    private static void checkVM(Log log) {
        String vendor = System.getProperty("java.vm.vendor");
        // If the vendor property is absent, this contains call throws. Other vendors skip the
        // build check entirely.
        if (vendor.contains("IBM Corporation")) {
            String jclVersion = System.getProperty("java.jcl.version");
            // Some VMs from this vendor report the class library build under a different system
            // property, so a null from the first lookup is retried with the second before parsing.
            if (jclVersion == null) {
                jclVersion = System.getProperty("com.ibm.oti.jcl.build");
            }
            // Only the first eight characters are parsed, as a base-10 integer, and compared with
            // the fixed threshold. A build string shorter than eight characters, or one whose
            // first eight are not all digits, throws from substring or parseInt here rather than
            // passing the check.
            if (Integer.parseInt(jclVersion.substring(0, 8), 10) < 20081128) {
                String message = Messages.getString("VersionedContentService.BAD_JRE"); //$NON-NLS-1$
                log.fatal(message);
                // Throwing here makes the constructor fail, so a service instance is never created
                // on a VM below the threshold. The message is logged as fatal first so the reason
                // survives even if the exception is swallowed higher up.
                throw new RuntimeException(message);
            }
        }
    }

    public VersionedContentService() {
        // The VM check runs once per construction, before activate, so configuration and SQL
        // generation are never reached on a rejected VM.
        checkVM(getLog());
    }

    /**
     * TODO: NYI
     */
    public void storeContent() {
        throw new UnsupportedOperationException();
    }

    /**
     * TODO: NYI
     */
    public void fetchContent() {
        throw new UnsupportedOperationException();
    }

    /**
     * TODO: NYI
     */
    public void getCleanupPeriod() {
        throw new UnsupportedOperationException();
    }

    /**
     * TODO: NYI
     */
    public void deleteContent() {
        throw new UnsupportedOperationException();
    }

    /**
     * TODO: NYI
     */
    public void getContentStatus() {
        throw new UnsupportedOperationException();
    }

    private static final String FILE_CONTENT_SERVICE_TEMPDIR = "vcs.tmpdir"; //$NON-NLS-1$

    private static final String DELTA_COMPRESSION_ON = "vcs.compression.delta.on"; //$NON-NLS-1$

    private static final String DELTA_COMPRESSION_MINIMUM_COMPRESSION_SIZE = "vcs.compression.delta.minsize"; //$NON-NLS-1$

    private static final String DELTA_COMPRESSION_MINIMUM_COMPRESSION_RATIO = "vcs.compression.delta.minratio"; //$NON-NLS-1$

    private static final String COMPRESSION_MAXIMUM_BUFFER_SIZE = "vcs.compression.maxbuffer"; //$NON-NLS-1$

    private static final String COMPRESSION_GZIP_ON = "vcs.compression.gzip.on"; //$NON-NLS-1$

    private static final String MAXIMUM_CHUNK_SIZE = "vcs.maximum.chunk.size"; //$NON-NLS-1$

    private static final String MAXIMUM_CONTENT_SIZE = "vcs.maximum.content.size"; //$NON-NLS-1$

    private static final String MSG_DELTA_COMPRESSION_ON = "Delta compression was turned on by server configuration file."; //$NON-NLS-1$

    private static final String MSG_DELTA_COMPRESSION_OFF = "Delta compression was turned off by server configuration file."; //$NON-NLS-1$

    private static final String MSG_GZIP_CONTENT = "Content service parameter setting: gzip content = {0}."; //$NON-NLS-1$
    private static final String MSG_MAXIMUM_COMPRESSION_BUFFER_SIZE = "Content service parameter setting: maximum compression buffer size = {0}."; //$NON-NLS-1$
    private static final String MSG_MINIMUM_COMPRESSION_RATIO = "Content service parameter setting: minimum compression ratio = {0}."; //$NON-NLS-1$
    private static final String MSG_MINIMUM_FILE_SIZE = "Content service parameter setting: minimum file size for compression = {0}."; //$NON-NLS-1$
    private static final String TEMP_CONTENT_FILE_PREFIX = "content"; //$NON-NLS-1$

    private static final String ITEM_STATES_TABLE_LOGICAL_NAME = "ITEM_STATES"; //$NON-NLS-1$

    /**
     * The maximum number of items kept when content is claimed by multiple claimers.
     */
    private static final int MAX_ITEMS_FOR_MULTIPLE_CLAIMERS = 5;

    /**
     * double, value needs to be between (0.0, 1.0)
     */
    private double MINIMUM_DELTA_COMPRESSION_RATIO;

    /**
     * long value that represents that minimum size of a file that will get delta compression. Note that the decision to delta compress is
     * enhanced by the ratio.
     */
    private long MINIMUM_DELTA_COMPRESSION_SIZE;

    /*
     * when we are dealing with SQL Server and really large content we must disable delta compression.
     */
    private long MAXIMUM_SQLSERVER_DELTA_COMPRESSION_SIZE = 256 * 1024 * 1024;

    private long MAXIMUM_IN_MEMORY_SIZE;

    /*
     * size threshold for buffering small compressed streams in memory.
     */
    private final int SMALL_ENOUGH_TO_BUFFER_INMEMORY = 8 * 1024;

    private File compressionTempDir;

    private int MAX_CHUNK_SIZE;
    private long MAX_CONTENT_SIZE;

    private boolean DELTA_COMPRESSION_ENABLED = true;
    private boolean USE_GZIP_COMPRESSION = true;
    private boolean isSQLServer= false;

    private String INSERT_CONTENT_STMT, INSERT_CLAIM_STMT;

    private String SELECT_CONTENT_PROP_STMT, SELECT_CONTENT_STMT;

    private String FIND_CONTENT_CLAIM_STMT, DELETE_CONTENT_NON_NULL_STMT, DELETE_CONTENT_NULL_STMT;

    private String FIND_DELTA_CHILDREN_STMT;

    private String DELETE_DELTA_CLAIM_STMT;

    private String LOCK_CLAIM_TABLE_STMT;

    private String FIND_MULTIPLE_CLAIMERS_STMT, COUNT_MULTIPLE_CLAIMERS_STMT, FIND_CLAIMER_FOR_ITEM_ID_STMT;

    // A stmt to get the relevant relative path for an item with multiple claims.
    private String COMPUTE_ITEM_PATH_STMT;

    // A select statement to get the component with the most meaningful path (in case of multiple claims).
    private String FIND_COMPONENT_STMT;

    private static final String IMMUTABLE = "\"immutable\""; //$NON-NLS-1$

    /*
     * Returns True iff one should use delta compression for an object of this size.
     */
    protected boolean useDeltaCompression(long length) {
        // On SQL Server, content above MAXIMUM_SQLSERVER_DELTA_COMPRESSION_SIZE (256 * 1024 * 1024
        // = 268435456 bytes) is never delta compressed, even when delta compression is enabled. A
        // length of exactly 268435456 still returns the configured setting, because the test is
        // strictly greater.
        if (isSQLServer && (length > MAXIMUM_SQLSERVER_DELTA_COMPRESSION_SIZE)) {
            return false;
        }
        return DELTA_COMPRESSION_ENABLED;
    }

    /**
     * Activate this service. Reads the configuration and generates the SQL used by the service.
     */
    @Override
    protected void activate() {
        super.activate();
        initialize();
        // initialize must run first, since it sets compressionTempDir. Dereferencing it before
        // initialize would throw.
        warnAboutTemp(compressionTempDir.getAbsolutePath());
        // SQL is generated only on activate, not on configurationChanged, so the statements and
        // isSQLServer stay fixed for the life of the service while other settings may be reloaded.
        generateSQL();
    }

    /**
     * Configuration has changed.
     */
    @Override
    protected void configurationChanged() {
        super.configurationChanged();
        // Re-reading configuration can change the delta and gzip settings and size limits at
        // runtime. The database-dependent SQL is left as generated.
        initialize();
    }

    protected static final String CONTENT_DISPOSITION = "Content-Disposition"; //$NON-NLS-1$

    protected static final String ATTACHMENT = "attachment"; //$NON-NLS-1$

    /**
     * Generate the SQL used by this service.
     */
    private void generateSQL() {
        final IComponentMetadataProviderManagerService cmpms = (IComponentMetadataProviderManagerService)getService(IComponentMetadataProviderManagerService.class);
        try {
            final Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
            final Table contentTable = s.getTable("CONTENT"); //$NON-NLS-1$
            final Table claimTable = s.getTable("CONTENT_CLAIMER"); //$NON-NLS-1$
            final Table versionableQueryTable = s.getTable("VERSIONABLE_QUERY"); //$NON-NLS-1$
            final String VQR_TABLE = versionableQueryTable.getQualifiedName();
            final String VQR_PARENT = versionableQueryTable.getColumnName("PARENT"); //$NON-NLS-1$
            final String VQR_STATE_COL = versionableQueryTable.getColumnName("STATE"); //$NON-NLS-1$
            final String VQR_NAME_COL = versionableQueryTable.getColumnName("NAME"); //$NON-NLS-1$

            final String CONTENT_TABLE_NAME = contentTable.getQualifiedName();
            final String CONTENT_HASH_COL = contentTable.getColumnName("HASH_CODE"); //$NON-NLS-1$
            final String CONTENT_SEQUENCE_COL = contentTable.getColumnName("SEQUENCE"); //$NON-NLS-1$
            final String CONTENT_STORED_SIZE_COL = contentTable.getColumnName("STORED_SIZE"); //$NON-NLS-1$
            final String CONTENT_EXPANDED_SIZE_COL = contentTable.getColumnName("EXPANDED_SIZE"); //$NON-NLS-1$
            final String CONTENT_METHOD_COL = contentTable.getColumnName("STORAGE_METHOD"); //$NON-NLS-1$
            final String CONTENT_PRED_COL = contentTable.getColumnName("DELTA_PREDECESSOR"); //$NON-NLS-1$
            final String CONTENT_DELETED_COL = contentTable.getColumnName("DELETED"); //$NON-NLS-1$
            final String CONTENT_BYTES_COL = contentTable.getColumnName("CONTENT_BYTES"); //$NON-NLS-1$

            final String CLAIM_TABLE_NAME = claimTable.getQualifiedName();
            final String CLAIMER_ID_COL = claimTable.getColumnName("CLAIMER_ID"); //$NON-NLS-1$
            final String CLAIMER_TYPE_COL = claimTable.getColumnName("CLAIMER_TYPE"); //$NON-NLS-1$
            final String CLAIMED_CONTENT_COL = claimTable.getColumnName("CLAIMED_CONTENT_HASH"); //$NON-NLS-1$
            final String CLAIMED_DATE_COL = claimTable.getColumnName("CLAIMED_DATE"); //$NON-NLS-1$
            final String PROP_HASH_COL = claimTable.getColumnName("PROPERTIES_HASH"); //$NON-NLS-1$

            final Schema repo = cmpms.getSchema("com.ibm.team.repository"); //$NON-NLS-1$
            final Table itemStatesTable = repo.getTable(ITEM_STATES_TABLE_LOGICAL_NAME);
            final String ITEM_STATES_TABLE_NAME = itemStatesTable.getQualifiedName();
            final String ITEM_STATES_KEY_COL = itemStatesTable.getColumnName("KEY_UUID"); //$NON-NLS-1$
            final String ITEM_STATES_ITEM_ID_COL = itemStatesTable.getColumnName("ITEM_UUID"); //$NON-NLS-1$
            final String ITEM_STATES_ITEM_TYPE_COL = itemStatesTable.getColumnName("ITEM_TYPE_DBID"); //$NON-NLS-1$

            final Table stateComponentLookupTable = s.getTable("STATE_COMPONENT_LOOKUP"); //$NON-NLS-1$
            final String STATCOMP_TABLE_NAME = stateComponentLookupTable.getQualifiedName();
            final String STATCOMP_COMPONENT_COL = stateComponentLookupTable.getColumnName("COMPONENT"); //$NON-NLS-1$
            final String STATCOMP_STATE_COL = stateComponentLookupTable.getColumnName("STATE"); //$NON-NLS-1$

            // One builder is reused for every statement. Each block must call setLength(0) before
            // appending, or the new SQL would carry the previous statement's text.
            StringBuilder stmt = new StringBuilder();

            // INSERT INTO content (hash_code, sequence, stored_size, expanded_size,
            // storage_method, delta_predecessor, deleted, content_bytes) VALUES (?, ?,
            // ?, ?, ?, ?, ?, ?)
            stmt.append("INSERT INTO "); //$NON-NLS-1$
            stmt.append(CONTENT_TABLE_NAME);
            stmt.append("("); //$NON-NLS-1$
            stmt.append(CONTENT_HASH_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_SEQUENCE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_STORED_SIZE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_EXPANDED_SIZE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_METHOD_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_PRED_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_DELETED_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_BYTES_COL);
            stmt.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?)"); //$NON-NLS-1$
            INSERT_CONTENT_STMT = stmt.toString();

            stmt.setLength(0);
            // INSERT INTO content_claimer(id, type, content_hash, date, properties_hash)
            // VALUES (?, ?, ?, ?, ?)
            stmt.append("INSERT INTO "); //$NON-NLS-1$
            stmt.append(CLAIM_TABLE_NAME);
            stmt.append("("); //$NON-NLS-1$
            stmt.append(CLAIMER_ID_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CLAIMER_TYPE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CLAIMED_CONTENT_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CLAIMED_DATE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(PROP_HASH_COL);
            stmt.append(") VALUES (?, ?, ?, ?, ?)"); //$NON-NLS-1$
            INSERT_CLAIM_STMT = stmt.toString();

            stmt.setLength(0);
            // SELECT hash_code, stored_size, expanded_size, storage_method,
            // delta_predecessor, deleted from content where sequence = 0 and hash_code in
            stmt.append("SELECT "); //$NON-NLS-1$
            stmt.append(CONTENT_HASH_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_STORED_SIZE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_EXPANDED_SIZE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_METHOD_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_PRED_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_DELETED_COL);
            stmt.append(" FROM "); //$NON-NLS-1$
            stmt.append(CONTENT_TABLE_NAME);
            stmt.append(" WHERE "); //$NON-NLS-1$
            stmt.append(CONTENT_SEQUENCE_COL);
            stmt.append(" = 0 AND "); //$NON-NLS-1$
            stmt.append(CONTENT_HASH_COL);
            stmt.append(" IN "); //$NON-NLS-1$
            // The statement ends in " IN " with no list. Callers append a parenthesised list of
            // hashes. Only sequence 0 rows are selected, so one row comes back per stored hash.
            SELECT_CONTENT_PROP_STMT = stmt.toString();

            stmt.setLength(0);
            // SELECT sequence, stored_size, expanded_size, storage_method,
            // delta_predecessor, deleted, content_bytes FROM content where hash_code = ?
            // order by sequence asc
            stmt.append("SELECT "); //$NON-NLS-1$
            stmt.append(CONTENT_SEQUENCE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_STORED_SIZE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_EXPANDED_SIZE_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_METHOD_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_PRED_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_DELETED_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(CONTENT_BYTES_COL);
            stmt.append(" FROM "); //$NON-NLS-1$
            stmt.append(CONTENT_TABLE_NAME);
            stmt.append(" WHERE "); //$NON-NLS-1$
            stmt.append(CONTENT_HASH_COL);
            // Rows come back in ascending sequence so that a reader can reassemble a content split
            // into chunks by simply concatenating content_bytes in result order.
            stmt.append(" = ? ORDER BY "); //$NON-NLS-1$
            stmt.append(CONTENT_SEQUENCE_COL);
            stmt.append(" ASC"); //$NON-NLS-1$
            SELECT_CONTENT_STMT = stmt.toString();

            stmt.setLength(0);
            // SELECT 1 FROM content_claimer where id = ? and content_hash = ?
            stmt.append("SELECT 1 FROM "); //$NON-NLS-1$
            stmt.append(CLAIM_TABLE_NAME);
            stmt.append(" WHERE "); //$NON-NLS-1$
            stmt.append(CLAIMER_ID_COL);
            stmt.append(" = ? AND "); //$NON-NLS-1$
            stmt.append(CLAIMED_CONTENT_COL);
            stmt.append(" = ?"); //$NON-NLS-1$
            FIND_CONTENT_CLAIM_STMT = stmt.toString();

            stmt.setLength(0);
            // DELETE FROM CONTENT WHERE hash_code = ? AND delta_predecessor = ?
            stmt.append("DELETE FROM "); //$NON-NLS-1$
            stmt.append(CONTENT_TABLE_NAME);
            stmt.append(" WHERE "); //$NON-NLS-1$
            stmt.append(CONTENT_HASH_COL);
            stmt.append(" = ? AND ");  //$NON-NLS-1$
            stmt.append(CONTENT_PRED_COL);
            stmt.append(" = ?");  //$NON-NLS-1$
            // Kept separate from the IS NULL variant because "= ?" never matches a NULL
            // predecessor in SQL. Choose this one only when the predecessor is known and non-null.
            DELETE_CONTENT_NON_NULL_STMT = stmt.toString();

            stmt.setLength(0);
            stmt.append("DELETE FROM "); //$NON-NLS-1$
            stmt.append(CONTENT_TABLE_NAME);
            stmt.append(" WHERE "); //$NON-NLS-1$
            stmt.append(CONTENT_HASH_COL);
            stmt.append(" = ? AND ");  //$NON-NLS-1$
            stmt.append(CONTENT_PRED_COL);
            stmt.append(" IS NULL");  //$NON-NLS-1$
            // This form is used when the content has no delta predecessor, since binding NULL to
            // "= ?" would delete nothing.
            DELETE_CONTENT_NULL_STMT = stmt.toString();

            stmt.setLength(0);
            // select id where type = DELTA and content_hash = ?
            stmt.append("SELECT ");  //$NON-NLS-1$
            stmt.append(CLAIMER_ID_COL);
            stmt.append(" FROM ");  //$NON-NLS-1$
            stmt.append(CLAIM_TABLE_NAME);
            stmt.append(" WHERE ");  //$NON-NLS-1$
            stmt.append(CLAIMER_TYPE_COL);
            stmt.append(" = ");  //$NON-NLS-1$
            // The claim type column is compared with the DELTA compression method's column value,
            // so delta children are claim rows whose claimer type equals that value.
            stmt.append(CompressionMethod.DELTA.columnValue());
            stmt.append(" AND ");  //$NON-NLS-1$
            stmt.append(CLAIMED_CONTENT_COL);
            stmt.append(" = ?");  //$NON-NLS-1$
            FIND_DELTA_CHILDREN_STMT = stmt.toString();

            stmt.setLength(0);
            stmt.append("DELETE FROM ");  //$NON-NLS-1$
            stmt.append(CLAIM_TABLE_NAME);
            stmt.append(" WHERE ");  //$NON-NLS-1$
            stmt.append(CLAIMER_TYPE_COL);
            stmt.append(" = ");  //$NON-NLS-1$
            // Claimer type, content hash and claimer id together identify a single delta claim, so
            // this removes only the link from that one child to this content.
            stmt.append(CompressionMethod.DELTA.columnValue());
            stmt.append(" AND ");  //$NON-NLS-1$
            stmt.append(CLAIMED_CONTENT_COL);
            stmt.append(" = ?");  //$NON-NLS-1$
            stmt.append(" AND ");  //$NON-NLS-1$
            stmt.append(CLAIMER_ID_COL);
            stmt.append(" = ?");  //$NON-NLS-1$

            DELETE_DELTA_CLAIM_STMT = stmt.toString();

            // The database kind decides the table lock syntax and where the window ordering goes
            // in the two ranking queries below.
            final int kind = DBProviderUtil.getKind(cmpms.getDbProvider());
            if (DBProviderUtil.isDB2(kind)) {
                stmt.setLength(0);
                stmt.append("LOCK TABLE ");
                stmt.append(CLAIM_TABLE_NAME);
                stmt.append(" IN EXCLUSIVE MODE");
                // For this DB2 kind, other sessions may still read the claim table while it is
                // locked exclusively. Every other DB2 kind blocks readers too.
                if (kind == 2) {
                    stmt.append(" ALLOW READ");
                }
                LOCK_CLAIM_TABLE_STMT = stmt.toString();
            } else if (kind == 4) {
                stmt.setLength(0);
                stmt.append("LOCK TABLE ");
                stmt.append(CLAIM_TABLE_NAME);
                stmt.append(" IN SHARE ROW EXCLUSIVE MODE");
                LOCK_CLAIM_TABLE_STMT = stmt.toString();
            } else if (kind == 5) {

                /*
                 * SQL Server has no explicit 'lock table'; table hints take an exclusive table lock on selecting a single row.
                 */
                stmt.setLength(0);
                // The lock is taken by selecting at most one row with hints that place an update
                // lock on the whole table and hold it until the transaction ends. The selected
                // value itself is not used.
                stmt.append("SELECT TOP 1 1 FROM "); //$NON-NLS-1$
                stmt.append(CLAIM_TABLE_NAME);
                stmt.append(" WITH(UPDLOCK,TABLOCK,HOLDLOCK) "); //$NON-NLS-1$
                LOCK_CLAIM_TABLE_STMT = stmt.toString();
                // This flag is set only in this branch and is never reset here.
                // useDeltaCompression therefore applies the SQL Server size limit only after
                // generateSQL has run during activate.
                isSQLServer = true;
            } else {
                // no table locking for other databases
                LOCK_CLAIM_TABLE_STMT = null;
            }

            stmt.setLength(0);
            // Get all item ids for claimers of a particular content.
            stmt.append("SELECT DISTINCT s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_ITEM_ID_COL);
            stmt.append(" FROM "); //$NON-NLS-1$
            stmt.append(CLAIM_TABLE_NAME);
            stmt.append(" c JOIN "); //$NON-NLS-1$
            stmt.append(ITEM_STATES_TABLE_NAME);
            stmt.append(" s on c."); //$NON-NLS-1$
            stmt.append(CLAIMER_ID_COL);
            stmt.append(" = s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_KEY_COL);
            stmt.append(" WHERE c."); //$NON-NLS-1$
            stmt.append(CLAIMER_TYPE_COL);
            stmt.append(" = "); //$NON-NLS-1$
            // Only claims of type VERSIONABLE_STATE join to item states. DISTINCT turns several
            // states of one item into a single item id.
            stmt.append(Integer.toString(ClaimerType.VERSIONABLE_STATE.columnValue()));
            stmt.append(" AND c."); //$NON-NLS-1$
            stmt.append(CLAIMED_CONTENT_COL);
            stmt.append(" = ?"); //$NON-NLS-1$
            FIND_MULTIPLE_CLAIMERS_STMT = stmt.toString();

            stmt.setLength(0);
            stmt.append("SELECT COUNT(*) FROM ( "); //$NON-NLS-1$
            // This wraps the claimer query as a derived table, so the count is of distinct item
            // ids, not of claim rows. It has the same single parameter, the content hash.
            stmt.append(FIND_MULTIPLE_CLAIMERS_STMT);
            stmt.append(") c"); //$NON-NLS-1$
            COUNT_MULTIPLE_CLAIMERS_STMT = stmt.toString();

            // Get the claimer and type for an item id.
            stmt.setLength(0);
            stmt.append("SELECT s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_KEY_COL);
            stmt.append(", s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_ITEM_TYPE_COL);
            stmt.append(" FROM "); //$NON-NLS-1$
            stmt.append(CLAIM_TABLE_NAME);
            stmt.append(" c JOIN "); //$NON-NLS-1$
            stmt.append(ITEM_STATES_TABLE_NAME);
            stmt.append(" s on c."); //$NON-NLS-1$
            stmt.append(CLAIMER_ID_COL);
            stmt.append(" = s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_KEY_COL);
            stmt.append(" WHERE c."); //$NON-NLS-1$
            stmt.append(CLAIMER_TYPE_COL);
            stmt.append(" = "); //$NON-NLS-1$
            stmt.append(Integer.toString(ClaimerType.VERSIONABLE_STATE.columnValue()));
            stmt.append(" AND c."); //$NON-NLS-1$
            stmt.append(CLAIMED_CONTENT_COL);
            stmt.append(" = ? AND s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_ITEM_ID_COL);
            stmt.append(" = ?"); //$NON-NLS-1$
            // Takes two parameters in order: the content hash, then the item id. It can return
            // several rows when the item has several claiming states.
            FIND_CLAIMER_FOR_ITEM_ID_STMT = stmt.toString();

            // Picks the most frequent (name, parent) pair over the states of an item.
            // SELECT name, parent FROM ( SELECT name, parent, row_number() over( ORDER BY count_col desc) as row_col FROM (
            //   SELECT q.name, q.parent, COUNT(*) as count_col FROM ITEM_STATES s JOIN
            //     VERSIONABLE_QUERY q on q.state = s.KEY_UUID
            //     where s.ITEM_UUID = ? group by q.name, q.parent) i ) r where row_col = 1
            stmt.setLength(0);
            stmt.append("SELECT "); //$NON-NLS-1$
            stmt.append(VQR_NAME_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(VQR_PARENT);
            stmt.append(" FROM ( "); //$NON-NLS-1$
            stmt.append("SELECT "); //$NON-NLS-1$
            stmt.append(VQR_NAME_COL);
            stmt.append(", "); //$NON-NLS-1$
            stmt.append(VQR_PARENT);
            stmt.append(", row_number() over("); //$NON-NLS-1$
            // For kind 6 the window ordering is left empty here and the ORDER BY is put on the
            // grouped inner query instead (see the matching kind == 6 checks). Both branches must
            // change together, or row_col = 1 will no longer pick the highest count.
            if (kind != 6) {
                // Ties in count_col leave the order between equal pairs unspecified, so which
                // (name, parent) pair gets row_col = 1 is not deterministic when counts are equal.
                stmt.append(" ORDER BY count_col DESC "); //$NON-NLS-1$
            }
            stmt.append(") as row_col FROM ( SELECT "); //$NON-NLS-1$
            stmt.append("q."); //$NON-NLS-1$
            stmt.append(VQR_NAME_COL);
            stmt.append(", q."); //$NON-NLS-1$
            stmt.append(VQR_PARENT);
            stmt.append(", COUNT(*) as count_col FROM "); //$NON-NLS-1$
            stmt.append(ITEM_STATES_TABLE_NAME);
            stmt.append(" s JOIN "); //$NON-NLS-1$
            stmt.append(VQR_TABLE);
            stmt.append(" q on q."); //$NON-NLS-1$
            stmt.append(VQR_STATE_COL);
            stmt.append(" = s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_KEY_COL);
            stmt.append(" WHERE s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_ITEM_ID_COL);
            stmt.append(" = ?"); //$NON-NLS-1$
            stmt.append(" GROUP BY q."); //$NON-NLS-1$
            stmt.append(VQR_NAME_COL);
            stmt.append(", q."); //$NON-NLS-1$
            stmt.append(VQR_PARENT);
            // This pairs with the empty over() above. Only kind 6 orders the inner grouped rows.
            if (kind == 6) {
                stmt.append(" ORDER BY count_col DESC"); //$NON-NLS-1$
            }
            // The filter row_col = 1 keeps exactly one row when the item has any joined states and
            // none when it has none. Callers must handle an empty result.
            stmt.append(" ) i ) r WHERE row_col = 1"); //$NON-NLS-1$
            COMPUTE_ITEM_PATH_STMT = stmt.toString();

            // SELECT component FROM ( SELECT component, row_number() over( ORDER BY count_col desc) as row_col FROM (
            //   SELECT c.component, COUNT(*) as count_col FROM ITEM_STATES s join state_component_lookup c on s.KEY_UUID = c.state
            //   where s.ITEM_UUID = ? group by c.component) i ) r where row_col = 1
            stmt.setLength(0);
            stmt.append("SELECT "); //$NON-NLS-1$
            stmt.append(STATCOMP_COMPONENT_COL);
            stmt.append(" FROM ( SELECT "); //$NON-NLS-1$
            stmt.append(STATCOMP_COMPONENT_COL);
            stmt.append(", row_number() over("); //$NON-NLS-1$
            // Same database split as in the path query. The ORDER BY lives either inside over() or
            // on the inner grouped query, never both.
            if (kind != 6) {
                stmt.append(" ORDER BY count_col DESC "); //$NON-NLS-1$
            }
            stmt.append(") as row_col FROM ( SELECT "); //$NON-NLS-1$
            stmt.append("c."); //$NON-NLS-1$
            stmt.append(STATCOMP_COMPONENT_COL);
            stmt.append(", COUNT(*) as count_col FROM "); //$NON-NLS-1$
            stmt.append(ITEM_STATES_TABLE_NAME);
            stmt.append(" s JOIN "); //$NON-NLS-1$
            stmt.append(STATCOMP_TABLE_NAME);
            stmt.append(" c on s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_KEY_COL);
            stmt.append(" = c."); //$NON-NLS-1$
            stmt.append(STATCOMP_STATE_COL);
            stmt.append(" WHERE s."); //$NON-NLS-1$
            stmt.append(ITEM_STATES_ITEM_ID_COL);
            stmt.append(" = ?"); //$NON-NLS-1$
            stmt.append(" GROUP BY c."); //$NON-NLS-1$
            stmt.append(STATCOMP_COMPONENT_COL);
            if (kind == 6) {
                stmt.append(" ORDER BY count_col DESC"); //$NON-NLS-1$
            }
            // As with the path query, this yields at most one component: the one linked to the
            // most states of the item.
            stmt.append(" ) i ) r WHERE row_col = 1"); //$NON-NLS-1$
            FIND_COMPONENT_STMT = stmt.toString();

        } catch (MappingException e) {
            // A mapping failure means a table or column name could not be resolved. Activation
            // fails here instead of leaving the SQL fields null.
            throw new RuntimeException(e);
        }
    }

}
