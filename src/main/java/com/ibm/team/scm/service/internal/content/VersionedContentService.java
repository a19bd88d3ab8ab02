/*
 * Stores and serves file content keyed by its content hash, both as Java service calls and as raw
 * HTTP requests (GET, HEAD, PUT, POST, DELETE). Content is written as numbered chunk rows in a
 * CONTENT table, each stored raw, deflated, or as a delta against a predecessor's base. A
 * CONTENT_CLAIMER table records who refers to each hash: the uploading contributor, versionable
 * states, and delta children naming their base. Deleting content replaces its rows with a small
 * deletion record, after first rewriting any delta children as standalone content. activate must
 * run first: initialize reads the size, ratio and compression settings into fields, and
 * generateSQL builds the SQL strings that every database method uses.
 * checkAndFinalizeContentReferences and claimContent are static helpers that check and record the
 * claims made by versionables that are being saved.
 */
package com.ibm.team.scm.service.internal.content;

import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.internal.repository.rcp.streams.RangeOutputStream;
import com.ibm.team.internal.repository.rcp.streams.TeeOutputStream;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.AbstractActivationManagerOwner;
import com.ibm.team.repository.common.transport.internal.registry.IAbstractServiceElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.internal.util.LargeTimeUnit;
import com.ibm.team.scm.common.VersionedContentClaimedByMultipleItems;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimedInMultipleItemsData;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimerData;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import com.ibm.team.internal.repository.rcp.streams.EmptyInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthCheckingInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthCountingInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthCountingOutputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthLimitedInputStream;
import com.ibm.team.internal.repository.rcp.streams.NullOutputStream;
import com.ibm.team.internal.repository.rcp.streams.OutputStreamFilterInputStream;
import com.ibm.team.internal.repository.rcp.streams.TeeInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.internal.repository.rcp.util.StringCoder;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.UnsynchronizedBufferedOutputStream;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.QueryStringUtil;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdb.DbDataValidityUtil;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.VersionedContent;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.HttpUtil;
import com.ibm.team.scm.service.internal.IInternalScmItemService;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmDataMediator;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.metadata.AbstractVersionableMetadataProvider;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * The one instance keeps configuration read by initialize and SQL text built by generateSQL in
 * instance fields that every request shares. Per-request work runs inside transactions obtained
 * through runInPossiblyExistingTransaction. The HTTP handlers (perform_GET, perform_HEAD,
 * perform_PUT, perform_POST, perform_DELETE) turn URIs and query strings into calls to the same
 * private methods that the Java entry points use.
 */
public class VersionedContentService
    extends TeamRawService
    implements IVersionedContentService, IScmInternalServerSideContentService {

    /**
     * Log category checked by logAccess; access trace lines are built only when trace level is
     * enabled on it.
     */
    private static final String SCAA_LOG_CATEGORY = "scm_scaa";

    /**
     * Counter group and facet names used in the finally blocks of the GET, HEAD, POST and PUT
     * handlers to record byte totals for each HTTP method.
     */
    private static final String COUNTER_GROUP = "web service";
    private static final String COUNTER_FACET_SENT = "2. bytes sent to client";

    /**
     * Facet for bytes read from the request body; it is updated only when a counting input stream
     * was created.
     */
    private static final String COUNTER_FACET_RCVD = "3. bytes received from client";

    /**
     * Message for the IllegalArgumentException thrown when a content hash argument is null.
     */
    private static final String CONTENT_IS_NULL_ERROR = "Content cannot be null.";

    /**
     * Message for the IllegalArgumentException thrown when a caller passes a null output stream to
     * a fetch method.
     */
    private static final String OUTPUT_STREAM_IS_NULL_ERROR = "Output Stream cannot be null.";

    /**
     * Message used both by the store methods and by shouldGZipCompressContent when the input
     * stream is null.
     */
    private static final String INPUT_STREAM_IS_NULL_ERROR = "Input Stream cannot be null.";

    /**
     * Message for a negative length given to storeContent, storeContentInTransaction or
     * storeContentForItemInTransaction.
     */
    private static final String LENGTH_IS_NEGATIVE_ERROR = "Length cannot be negative.";

    /**
     * Runs only when the VM vendor property contains the checked vendor string; any other vendor
     * skips the check. It reads the class library version property, falls back to a second
     * property when the first is absent, and parses the first eight characters as a base-10
     * integer. A value below the fixed minimum is logged as fatal and a RuntimeException is
     * thrown, so the service cannot be constructed.
     */
    private static void checkVM(Log log) {
        String vendor = System.getProperty("java.vm.vendor");
        if (vendor.contains("IBM Corporation")) {
            String jclVersion = System.getProperty("java.jcl.version");
            if (jclVersion == null) {
                jclVersion = System.getProperty("com.ibm.oti.jcl.build");
            }
            // substring(0, 8) takes the leading eight characters of the version string, and
            // Integer.parseInt requires them all to be decimal digits.
            if (Integer.parseInt(jclVersion.substring(0, 8), 10) < 20081128) {
                String message = Messages.getString("VersionedContentService.BAD_JRE"); //$NON-NLS-1$
                log.fatal(message);
                throw new RuntimeException(message);
            }
        }
    }

    /**
     * The check runs in the constructor, so a rejected runtime fails before activate and before
     * any configuration or SQL is set up.
     */
    public VersionedContentService() {
        checkVM(getLog());
    }

    /**
     * TODO: NYI
     */
    public void getCleanupPeriod() {
        // Always throws; the cleanup period is served only through the HTTP path whose first
        // segment is cleanupPeriod, handled by performGetCleanupPeriod.
        throw new UnsupportedOperationException();
    }

    /**
     * Configuration key for the directory that holds temporary files for compression and delta
     * computation; initialize creates the directory if needed and checks that it is writable.
     */
    private static final String FILE_CONTENT_SERVICE_TEMPDIR = "vcs.tmpdir"; //$NON-NLS-1$

    /**
     * Configuration keys read by initialize each time the service activates or its configuration
     * changes.
     */
    private static final String DELTA_COMPRESSION_ON = "vcs.compression.delta.on"; //$NON-NLS-1$

    /**
     * Key for the smallest content length, in bytes, that may be delta compressed; the value is
     * compared with >=.
     */
    private static final String DELTA_COMPRESSION_MINIMUM_COMPRESSION_SIZE = "vcs.compression.delta.minsize"; //$NON-NLS-1$

    /**
     * Key for an integer percentage; initialize divides it by 100 to get
     * MINIMUM_DELTA_COMPRESSION_RATIO.
     */
    private static final String DELTA_COMPRESSION_MINIMUM_COMPRESSION_RATIO = "vcs.compression.delta.minratio"; //$NON-NLS-1$

    /**
     * Key for the upper bound on content kept in a heap buffer; okToBufferInMemory compares
     * lengths against it.
     */
    private static final String COMPRESSION_MAXIMUM_BUFFER_SIZE = "vcs.compression.maxbuffer"; //$NON-NLS-1$

    /**
     * Key for the flag that turns raw deflate compression of stored content on or off.
     */
    private static final String COMPRESSION_GZIP_ON = "vcs.compression.gzip.on"; //$NON-NLS-1$

    /**
     * Key for the chunk size per CONTENT row; zero or negative means use the largest size the
     * limits allow.
     */
    private static final String MAXIMUM_CHUNK_SIZE = "vcs.maximum.chunk.size"; //$NON-NLS-1$

    /**
     * Key for the largest content length accepted; zero or negative means no configured limit.
     */
    private static final String MAXIMUM_CONTENT_SIZE = "vcs.maximum.content.size"; //$NON-NLS-1$

    /**
     * Log text written by initialize to record which way the delta compression flag was set.
     */
    private static final String MSG_DELTA_COMPRESSION_ON = "Delta compression was turned on by server configuration file."; //$NON-NLS-1$

    private static final String MSG_DELTA_COMPRESSION_OFF = "Delta compression was turned off by server configuration file."; //$NON-NLS-1$

    /**
     * Templates bound with NLS.bind in initialize; {0} receives the value just read from
     * configuration.
     */
    private static final String MSG_GZIP_CONTENT = "Content service parameter setting: gzip content = {0}."; //$NON-NLS-1$
    private static final String MSG_MAXIMUM_COMPRESSION_BUFFER_SIZE = "Content service parameter setting: maximum compression buffer size = {0}."; //$NON-NLS-1$
    private static final String MSG_MINIMUM_COMPRESSION_RATIO = "Content service parameter setting: minimum compression ratio = {0}."; //$NON-NLS-1$
    private static final String MSG_MINIMUM_FILE_SIZE = "Content service parameter setting: minimum file size for compression = {0}."; //$NON-NLS-1$
    /**
     * Prefix handed to File.createTempFile by createTempContentFile; the suffix is "tmp" and the
     * directory is compressionTempDir.
     */
    private static final String TEMP_CONTENT_FILE_PREFIX = "content"; //$NON-NLS-1$

    /**
     * Logical name resolved through the repository schema in generateSQL to get the physical item
     * states table and its columns.
     */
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

    /**
     * Upper bound, in bytes, for buffering content on the heap, set by initialize from an integer
     * property. Because it is read as an int, any length that passes okToBufferInMemory fits in an
     * int, which the (int) casts in the buffering code depend on.
     */
    private long MAXIMUM_IN_MEMORY_SIZE;

    /*
     * size threshold for buffering small compressed streams in memory.
     */
    private final int SMALL_ENOUGH_TO_BUFFER_INMEMORY = 8 * 1024;

    /**
     * Directory for temporary content files and for the scratch files passed to
     * ContentStorageDelta and InputStreamContentSource; it is replaced on every initialize.
     */
    private File compressionTempDir;

    /**
     * Bytes per CONTENT row written by persistStream, normalized by initialize to lie between 1
     * and the smaller of MAX_CONTENT_SIZE and the database LOB limit.
     */
    private int MAX_CHUNK_SIZE;
    /**
     * Largest length accepted by the store entry points; initialize lowers it so the chunk count
     * cannot exceed what an int sequence number can number.
     */
    private long MAX_CONTENT_SIZE;

    /**
     * Set by initialize from configuration; useDeltaCompression returns it unless the SQL Server
     * size cap applies.
     */
    private boolean DELTA_COMPRESSION_ENABLED = true;
    /**
     * When true, every nonempty upload goes through the compressing store paths, even when no
     * predecessor is given.
     */
    private boolean USE_GZIP_COMPRESSION = true;
    /**
     * Set to true only in generateSQL when the provider kind is SQL Server; it enables the size
     * cap in useDeltaCompression.
     */
    private boolean isSQLServer= false;

    /**
     * SQL text built once by generateSQL during activate and reused by every call; the fields stay
     * null until then.
     */
    private String INSERT_CONTENT_STMT, INSERT_CLAIM_STMT;

    private String SELECT_CONTENT_PROP_STMT, SELECT_CONTENT_STMT;

    private String FIND_CONTENT_CLAIM_STMT, DELETE_CONTENT_NON_NULL_STMT, DELETE_CONTENT_NULL_STMT;

    /**
     * Lists the child hashes that are stored as deltas of a given base hash.
     */
    private String FIND_DELTA_CHILDREN_STMT;

    /**
     * Removes exactly one delta claim row; its first parameter is the base hash and its second is
     * the child hash.
     */
    private String DELETE_DELTA_CLAIM_STMT;

    /**
     * Database-specific statement that locks the claim table; it is null for providers that have
     * no branch in generateSQL.
     */
    private String LOCK_CLAIM_TABLE_STMT;

    /**
     * The three claimer queries only match claims of type VERSIONABLE_STATE, joined to item states
     * to get item ids.
     */
    private String FIND_MULTIPLE_CLAIMERS_STMT, COUNT_MULTIPLE_CLAIMERS_STMT, FIND_CLAIMER_FOR_ITEM_ID_STMT;

    // A stmt to get the relevant relative path for an item with multiple claims.
    private String COMPUTE_ITEM_PATH_STMT;

    // A select statement to get the component with the most meaningful path (in case of multiple claims).
    private String FIND_COMPONENT_STMT;

    /**
     * The only entity tag this service issues. Content stored under a hash never changes, so one
     * constant strong tag is valid for every response, and the conditional-request code only
     * compares parsed client tags against this value.
     */
    private static final String IMMUTABLE = "\"immutable\""; //$NON-NLS-1$

    /*
     * Returns True iff one should use delta compression for an object of this size.
     */
    protected boolean useDeltaCompression(long length) {
        // Example: on SQL Server, a 300 MiB upload is above the 256 MiB cap and returns false
        // whatever the configuration says; a 10 MiB upload returns DELTA_COMPRESSION_ENABLED.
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
        // The order matters: initialize sets compressionTempDir before warnAboutTemp reads it, and
        // generateSQL needs the provider kind and schema that are available once super.activate
        // has run.
        super.activate();
        initialize();
        warnAboutTemp(compressionTempDir.getAbsolutePath());
        // The SQL is built only here, so a configuration change, which calls initialize alone,
        // keeps the statements built at activation.
        generateSQL();
    }

    /**
     * Configuration has changed.
     */
    @Override
    protected void configurationChanged() {
        // Re-reads every setting and re-checks the temp directory; the SQL strings and isSQLServer
        // are left as they were.
        super.configurationChanged();
        initialize();
    }

    /**
     * Header name and value set on every GET response so the client treats the body as a download.
     */
    protected static final String CONTENT_DISPOSITION = "Content-Disposition"; //$NON-NLS-1$

    protected static final String ATTACHMENT = "attachment"; //$NON-NLS-1$

    /**
     * Generate the SQL used by this service.
     */
    private void generateSQL() {
        // Every table and column name is looked up from schema metadata, so the generated SQL uses
        // the physical names of the deployed schema instead of hard-coded identifiers.
        final IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        try {
            // The scm schema holds CONTENT, CONTENT_CLAIMER, VERSIONABLE_QUERY and
            // STATE_COMPONENT_LOOKUP; the item states table comes from the repository schema
            // further down.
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

            // One builder is reused for every statement, so each section must begin with
            // setLength(0) or the text of the previous statement would leak into the next.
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
            // Each chunk row repeats the full metadata (sizes, method, predecessor, deleted flag),
            // so any single row, such as sequence 0, describes the whole content.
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
            // The sequence = 0 filter keeps exactly one row per hash, so a content split into many
            // chunks is still returned once.
            stmt.append(CONTENT_SEQUENCE_COL);
            stmt.append(" = 0 AND "); //$NON-NLS-1$
            stmt.append(CONTENT_HASH_COL);
            stmt.append(" IN "); //$NON-NLS-1$
            // The statement ends after IN with no list; fetchContentInfos hands it to
            // QueryByBlocksFactory.exec together with the hash strings as separate parameters.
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
            stmt.append(" = ? ORDER BY "); //$NON-NLS-1$
            stmt.append(CONTENT_SEQUENCE_COL);
            stmt.append(" ASC"); //$NON-NLS-1$
            // Ascending sequence order is required because ConcatenatedResultSetInputStream joins
            // the content_bytes columns in the order the rows arrive.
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
            // Used by checkContentUploaded with the current contributor id to test whether that
            // contributor holds any claim on the hash.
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
            // Two delete variants are needed because "= ?" never matches NULL in SQL;
            // deleteContentRows picks this one when a predecessor is known.
            DELETE_CONTENT_NON_NULL_STMT = stmt.toString();

            stmt.setLength(0);
            stmt.append("DELETE FROM "); //$NON-NLS-1$
            stmt.append(CONTENT_TABLE_NAME);
            stmt.append(" WHERE "); //$NON-NLS-1$
            stmt.append(CONTENT_HASH_COL);
            stmt.append(" = ? AND ");  //$NON-NLS-1$
            stmt.append(CONTENT_PRED_COL);
            stmt.append(" IS NULL");  //$NON-NLS-1$
            // Matches only rows stored without a delta predecessor: raw, deflated or
            // deletion-record rows.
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
            // In a delta claim the claimed-hash column holds the base hash and the claimer id
            // holds the child hash, as written by addDeltaClaim, so this query lists children of
            // the bound base.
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
            stmt.append(CompressionMethod.DELTA.columnValue());
            stmt.append(" AND ");  //$NON-NLS-1$
            stmt.append(CLAIMED_CONTENT_COL);
            stmt.append(" = ?");  //$NON-NLS-1$
            stmt.append(" AND ");  //$NON-NLS-1$
            stmt.append(CLAIMER_ID_COL);
            stmt.append(" = ?");  //$NON-NLS-1$

            // deleteDeltaClaim binds the base hash first and the child hash second, matching the
            // column order built above.
            DELETE_DELTA_CLAIM_STMT = stmt.toString();

            // The lock statement depends on the database kind; lockClaimTableForRowVersionedDB
            // runs it only on row-versioned databases and fails if none was built for the
            // provider.
            final int kind = DBProviderUtil.getKind(cmpms.getDbProvider());
            if (DBProviderUtil.isDB2(kind)) {
                stmt.setLength(0);
                stmt.append("LOCK TABLE ");
                stmt.append(CLAIM_TABLE_NAME);
                stmt.append(" IN EXCLUSIVE MODE");
                // On the DB2i kind, ALLOW READ is added so readers can still query the claim table
                // while the exclusive lock is held.
                if (kind == DBProviderUtil.KIND_DB2i) {
                    stmt.append(" ALLOW READ");
                }
                LOCK_CLAIM_TABLE_STMT = stmt.toString();
            } else if (kind == DBProviderUtil.KIND_ORACLE) {
                stmt.setLength(0);
                stmt.append("LOCK TABLE ");
                stmt.append(CLAIM_TABLE_NAME);
                // SHARE ROW EXCLUSIVE stops other sessions from inserting claims while still
                // letting them read.
                stmt.append(" IN SHARE ROW EXCLUSIVE MODE");
                LOCK_CLAIM_TABLE_STMT = stmt.toString();
            } else if (kind == DBProviderUtil.KIND_SQLSERVER) {

                /*
                 * SQL Server has no explicit 'lock table'; table hints take an exclusive table lock on selecting a single row.
                 */
                stmt.setLength(0);
                stmt.append("SELECT TOP 1 1 FROM "); //$NON-NLS-1$
                stmt.append(CLAIM_TABLE_NAME);
                stmt.append(" WITH(UPDLOCK,TABLOCK,HOLDLOCK) "); //$NON-NLS-1$
                LOCK_CLAIM_TABLE_STMT = stmt.toString();
                // Besides building the lock statement, this branch enables the size cap checked by
                // useDeltaCompression.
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
            stmt.append(Integer.toString(ClaimerType.VERSIONABLE_STATE.columnValue()));
            stmt.append(" AND c."); //$NON-NLS-1$
            stmt.append(CLAIMED_CONTENT_COL);
            stmt.append(" = ?"); //$NON-NLS-1$
            // DISTINCT on the item id means several states of one item that claim the same content
            // count as a single claimer, which is how ensureOnlyClaimedByOneItem counts items
            // rather than states.
            FIND_MULTIPLE_CLAIMERS_STMT = stmt.toString();

            stmt.setLength(0);
            stmt.append("SELECT COUNT(*) FROM ( "); //$NON-NLS-1$
            stmt.append(FIND_MULTIPLE_CLAIMERS_STMT);
            stmt.append(") c"); //$NON-NLS-1$
            // Wrapping the DISTINCT query as a derived table makes COUNT(*) count distinct item
            // ids, not claim rows.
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
            // Returns one claiming state of the given item and the type database id for that
            // state; getClaimerForContentAndItemId turns the pair into a handle.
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
            // For Derby the window ordering is left empty here and the ORDER BY is put on the
            // grouped inner query instead (see the matching KIND_DERBY checks). Both branches must
            // change together, or row_col = 1 will no longer pick the highest count.
            if (kind != DBProviderUtil.KIND_DERBY) {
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
            // This pairs with the empty over() above. Only Derby orders the inner grouped rows.
            if (kind == DBProviderUtil.KIND_DERBY) {
                stmt.append(" ORDER BY count_col DESC"); //$NON-NLS-1$
            }
            // Only one row survives the row_col = 1 filter; when several pairs have the same
            // count, the ORDER BY does not decide which of them is returned.
            stmt.append(" ) i ) r WHERE row_col = 1"); //$NON-NLS-1$
            // computePath runs this once per level, each time binding the parent id returned by
            // the previous level.
            COMPUTE_ITEM_PATH_STMT = stmt.toString();

            // SELECT component FROM ( SELECT component, row_number() over( ORDER BY count_col desc) as row_col FROM (
            //   SELECT c.component, COUNT(*) as count_col FROM ITEM_STATES s join state_component_lookup c on s.KEY_UUID = c.state
            //   where s.ITEM_UUID = ? group by c.component) i ) r where row_col = 1
            stmt.setLength(0);
            // Same ranking pattern as the path query: the component linked to the largest number
            // of the item's states wins, with the same Derby-specific placement of ORDER BY.
            stmt.append("SELECT "); //$NON-NLS-1$
            stmt.append(STATCOMP_COMPONENT_COL);
            stmt.append(" FROM ( SELECT "); //$NON-NLS-1$
            stmt.append(STATCOMP_COMPONENT_COL);
            stmt.append(", row_number() over("); //$NON-NLS-1$
            if (kind != DBProviderUtil.KIND_DERBY) {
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
            if (kind == DBProviderUtil.KIND_DERBY) {
                stmt.append(" ORDER BY count_col DESC"); //$NON-NLS-1$
            }
            stmt.append(" ) i ) r WHERE row_col = 1"); //$NON-NLS-1$
            FIND_COMPONENT_STMT = stmt.toString();

        } catch (MappingException e) {
            // A mapping failure becomes an unchecked exception, so activate fails and the service
            // never runs with null SQL fields.
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Reads and logs every setting, then derives the chunk and content limits, then prepares the
     * temp directory. A missing or unwritable directory throws RuntimeException and aborts the
     * activation or configuration change that called it.
     */
    private void initialize() {
        Log log = getLog();
        
        DELTA_COMPRESSION_ENABLED = getBooleanConfigProperty(DELTA_COMPRESSION_ON);
        String message = DELTA_COMPRESSION_ENABLED ? MSG_DELTA_COMPRESSION_ON : MSG_DELTA_COMPRESSION_OFF;
        log.info(message); 
        
        // Determine the required degree of content compression: the lower the number, the better the compression
        MINIMUM_DELTA_COMPRESSION_RATIO = getIntegerConfigProperty(DELTA_COMPRESSION_MINIMUM_COMPRESSION_RATIO);
        // The setting is a whole percentage; for example 75 becomes 0.75, meaning compressed
        // output must be at most 75% of the original size.
        MINIMUM_DELTA_COMPRESSION_RATIO = MINIMUM_DELTA_COMPRESSION_RATIO / 100.0;
        message = NLS.bind(MSG_MINIMUM_COMPRESSION_RATIO, Double.valueOf(MINIMUM_DELTA_COMPRESSION_RATIO), new Object[0]);
        log.info(message);
        
        // Determine the minimum file size needed for compression
        MINIMUM_DELTA_COMPRESSION_SIZE = getLongConfigProperty(DELTA_COMPRESSION_MINIMUM_COMPRESSION_SIZE);
        message = NLS.bind(MSG_MINIMUM_FILE_SIZE, Long.valueOf(MINIMUM_DELTA_COMPRESSION_SIZE), new Object[0]);
        log.info(message);
        
        // Determine the maximum size of the in-memory compression buffer
        MAXIMUM_IN_MEMORY_SIZE = getIntegerConfigProperty(COMPRESSION_MAXIMUM_BUFFER_SIZE);
        message = NLS.bind(MSG_MAXIMUM_COMPRESSION_BUFFER_SIZE, Long.valueOf(MAXIMUM_IN_MEMORY_SIZE), new Object[0]);
        log.info(message);
        
		USE_GZIP_COMPRESSION = getBooleanConfigProperty(COMPRESSION_GZIP_ON);
		message = NLS.bind(MSG_GZIP_CONTENT, Boolean.valueOf(USE_GZIP_COMPRESSION), new Object[0]);
		log.info(message);
		
        // Both values are still raw here; the steps below replace zero or negative values and
        // apply the caps.
        MAX_CHUNK_SIZE = getIntegerConfigProperty(MAXIMUM_CHUNK_SIZE);
        MAX_CONTENT_SIZE = getLongConfigProperty(MAXIMUM_CONTENT_SIZE);
        
        // Records whether an administrator set a positive limit, so the warning below is logged
        // only for an explicit setting.
        boolean configuredContentSize = true;
        if (MAX_CONTENT_SIZE <= 0) {
            MAX_CONTENT_SIZE = Long.MAX_VALUE;
            configuredContentSize = false;
        }
        
        // A single chunk is stored in one LOB column, so the chunk size may not exceed the LOB
        // limit or the content limit. Example: a 2 GiB content limit and a smaller LOB limit give
        // a hardMax equal to the LOB limit.
        long hardMax = Math.min(MAX_CONTENT_SIZE, DbDataValidityUtil.MAX_LOB_FILE_SIZE);
        
        if (MAX_CHUNK_SIZE <= 0) {
            // With no chunk size configured, chunks become as large as the limits allow while
            // still fitting the int that persistStream uses for chunk lengths.
            MAX_CHUNK_SIZE = (int)Math.min(Integer.MAX_VALUE, hardMax);
        } else if (MAX_CHUNK_SIZE > hardMax) {
            // Example: a configured 300 MiB chunk with a 100 MiB hardMax is cut to 100 MiB.
            MAX_CHUNK_SIZE = (int)hardMax;
        }
        
        // 2147483648 is 2^31, the number of non-negative values of the int sequence column, so
        // this is the largest content the chunk size can number. The long literal makes the
        // multiplication 64-bit; for example 1 MiB chunks give 2^51 bytes.
        long maxPossibleSizeWithChunkSize = MAX_CHUNK_SIZE * 2147483648L;
        
        // The number of chunks is bounded, which bounds the total content size.
        if (maxPossibleSizeWithChunkSize < MAX_CONTENT_SIZE) {
            // The limit is lowered whether or not it was configured; only the log warning depends
            // on configuredContentSize.
            if (configuredContentSize) {
                message = NLS.bind(Messages.getString("VersionedContentService.2"), //$NON-NLS-1$
                        Long.valueOf(MAX_CONTENT_SIZE), new Object[]{Long.valueOf(maxPossibleSizeWithChunkSize)});
                log.warn(message);
            }
            
            MAX_CONTENT_SIZE = maxPossibleSizeWithChunkSize;
        }
        
        message = NLS.bind("Content service parameter setting: max content size = {0}.", Long.valueOf(MAX_CONTENT_SIZE), new Object[0]); //$NON-NLS-1$
        log.info(message);
        
        message = NLS.bind("Content service parameter setting: max chunk size = {0}.", Integer.valueOf(MAX_CHUNK_SIZE), new Object[0]); //$NON-NLS-1$
        log.info(message);
        
        // A new File object is made on every call, so a changed directory setting applies on the
        // next configuration change.
        String tempDirName = getStringConfigProperty(FILE_CONTENT_SERVICE_TEMPDIR);
        compressionTempDir = new File(tempDirName);
        ensureDirectoryExists(compressionTempDir);
        canWriteInDirectory(compressionTempDir);
    }
    
    private void warnAboutTemp(String tempDirName) {
        // Only logs a warning for paths that start with /tmp; the directory is still used.
        if (tempDirName.startsWith("/tmp")) { //$NON-NLS-1$
            getLog().warn(Messages.getString("VersionedContentService.WARN_TEMPDIR")); //$NON-NLS-1$
        }
    }
    
    /**
     * Fetched on each call rather than cached in a field.
     */
    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }
    
    private String[] parseUri(String uri) throws BadRequestException {
        // String.split drops trailing empty strings, and a leading slash produces an empty first
        // segment. For example "content/abc" gives two segments and "/content" gives ["",
        // "content"], which every handler rejects because segment 0 must equal a literal.
        return uri.split("/"); //$NON-NLS-1$
    }
    
    /**
     * Returns true when the If-Range header is absent, too short, malformed, or a single entity
     * tag equal to IMMUTABLE; returns false for any other single tag and for any parseable nonzero
     * date. A false result makes the callers send the full entity instead of ranges.
     */
    private boolean ifRangeMatches(HttpServletRequest request) {
        String header = request.getHeader("If-Range"); //$NON-NLS-1$
        if (header == null) return true;
        
        header = HttpUtil.removeWhiteSpace(header); // just to be safe
        if (header.length() < 2) return true; // just to be safe
        
        // If the header starts with a quote or W/, it's an ETAG; otherwise, it's an HTTP date
        char first = header.charAt(0);
        char second = header.charAt(1);
        
        // A value starting with a double quote, W/ or w/ is treated as an entity tag; anything
        // else is tried as an HTTP date.
        if (first == '"' || ((first == 'W' || first == 'w') && second == '/')) {
            // It's an ETAG -- does it match ours ?
            try {
                List<String> tags = HttpUtil.parseTags(request, "If-Range"); //$NON-NLS-1$
                // There should be a single tag only; if not, we don't understand it and let it pass
                if (tags.size() != 1) return true;
                // Only matches if it is *strong*, and is of the right value:
                if (tags.get(0).equals(IMMUTABLE)) return true;
                // Any other single tag, including a weak form of ours if parseTags keeps the W/
                // prefix, means the client's cached copy is not ours, so ranges are refused.
                return false;
            } catch (IllegalArgumentException e) {
                // Malformed ETAG: let it pass
                return true;
            }
        } else {
            // It's not a valid ETAG; try and test it as an HTTP date
            try {
                // getDateHeader throws IllegalArgumentException when the value cannot be parsed as
                // a date, which the catch below treats as a match.
                long date = request.getDateHeader("If-Range"); //$NON-NLS-1$
                if (date == 0) {
                    // Weird: should never happen
                    return true;
                }
                // Any other date does not match.
                return false;
            } catch (IllegalArgumentException e) {
                // given header could not be converted to a date; let it pass
                return true;
            }
        }
    }
    
    /** @return HTTP status constant to return (200 = OK = process request normally, 304 = not modified, 412 = precondition failed)
     */
    private int processGetRequestCacheHeaders(HttpServletRequest request) {
        // Checks run in a fixed order: If-Match (412 on mismatch), then Range with If-Range (a
        // failed If-Range returns 200 at once and skips the rest), then If-None-Match, then
        // If-Modified-Since. Example: If-None-Match listing IMMUTABLE returns 304; If-Match
        // listing only some other tag returns 412.
        String header = null;
        
        header = request.getHeader("If-Match"); //$NON-NLS-1$
        if (header != null) {
            header = HttpUtil.removeWhiteSpace(header);
            // "*" matches any existing representation, and the content exists by the time this
            // runs, so no tag parsing is needed.
            if (!"*".equals(header)) { // just optimization... avoid parsing in that case //$NON-NLS-1$
                try {
                    List<String> tags = HttpUtil.parseTags(request, "If-Match"); //$NON-NLS-1$
                    // A list that lacks IMMUTABLE means the client expects a different entity, so
                    // the precondition fails with 412.
                    if (!tags.contains(IMMUTABLE)) return 412;
                } catch (IllegalArgumentException e) {
                    // nada: note this means the client can send invalid content here and it won't get "400 Bad Request".
                }
            }
        }
        
        // Do we need to return partial-content ?
        if (request.getHeader("Range") != null) { // specific range has been requested for the entity //$NON-NLS-1$
            // If it matches, do nothing
            if (!ifRangeMatches(request)) {
                // We should send back the entire entity
                return 200;
            }
        }
        
    
        // Reached only when there is no Range header or the If-Range test passed.
        header = request.getHeader("If-None-Match"); //$NON-NLS-1$
        if (header != null) {
            header = HttpUtil.removeWhiteSpace(header); // just to be safe
            // "*" matches any current entity, so a client sending it already has something usable
            // and gets 304.
            if ("*".equals(header)) return 304; // just optimization... avoid parsing in this case //$NON-NLS-1$
            
            try {
                List<String> tags = HttpUtil.parseTags(request, "If-None-Match"); //$NON-NLS-1$
                if (tags.contains(IMMUTABLE)) return 304;
                // A valid If-None-Match without our tag decides the result as 200, and
                // If-Modified-Since is not consulted.
                return 200;
            } catch (IllegalArgumentException e) {
                // nada: an invalid header falls through to the "If-Modified-Since" check
            }
        }
        
        // Now we can (grumble) check if the entity has been modified since the given date & time
        try {
            // The servlet API returns -1 when the header is missing, which the next test relies
            // on.
            long headerDate = request.getDateHeader("If-Modified-Since"); //$NON-NLS-1$
            if (headerDate < 0) { // header is absent
                return 200;
            }
            // The content never changes, so it is never modified since any given date.
            return 304;
        } catch (IllegalArgumentException e) {
            // given header could not be converted to a date, so ignore it
            return 200;
        }
    }
    
    /**
     * Shared by the 200, 206 and 416 responses, so every content response carries the same
     * disposition, validators, Accept-Ranges and caching headers.
     */
    private void writeGetResponseCommonHeaders(HttpServletRequest request, HttpServletResponse response) {
        response.setHeader(CONTENT_DISPOSITION, ATTACHMENT);
        // Since the response will contain a "Content-Disposition" header, we don't need (SHOULD NOT)
        // add a "Content-Location" header
        
        response.setDateHeader("Last-Modified", 1L); //$NON-NLS-1$
        // Note: the above date should not be 0 (setDateHeader does have a check to avoid writing out a weird date)

        long currentTime = System.currentTimeMillis();
        // The Date header and the Expires header computed below both use the same clock reading.
        response.setDateHeader("Date", currentTime); //$NON-NLS-1$
        
        response.setHeader("Accept-Ranges", "bytes"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Note: the "Vary" header is not required here since we don't make use of the "Accept" or "Encoding" or "Language" headers.
        
        if (HttpUtil.isNoCacheRequested(request)) {
            // Avoid any shared caching of the response
            response.setHeader("Cache-Control", String.format(Locale.ENGLISH, "%s, %s=%d", "private" /* Should be ignored by proxies */, "s-maxage", 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } else {
            // Content is immutable, so let it be cached for a long time
            long maxageMillis = LargeTimeUnit.months.millis(12);
            // s-maxage is given in seconds, so the twelve-month span in milliseconds is converted
            // before formatting.
            long maxageSeconds = TimeUnit.MILLISECONDS.toSeconds(maxageMillis);
            long expires = currentTime + maxageMillis;
            
            // Expires is now plus twelve months, so older caches that read Expires rather than
            // Cache-Control also keep the content for that long.
            response.setDateHeader("Expires", expires); //$NON-NLS-1$
            // Allow both proxies and clients to cache
            response.setHeader("Cache-Control", String.format(Locale.ENGLISH, "%s, %s=%d", "public" /* Okay to cache */, "s-maxage", maxageSeconds)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        // Every response advertises the same strong tag, which later If-Match, If-None-Match and
        // If-Range headers are compared against.
        response.setHeader("ETag", IMMUTABLE); //$NON-NLS-1$
    }
    
    /**
     * Note the content type is "application/octet-stream".
     * @param response
     */
    private void writeGetResponseHeaders(HttpServletRequest request, HttpServletResponse response, long uncompressedContentLength) {
        // Full-entity response headers. setContentLength takes an int, so the length is set only
        // when it fits; larger bodies go out without a length from this method.
        response.setStatus(200);
        writeGetResponseCommonHeaders(request, response); // includes "Content-Disposition"
        response.setContentType("application/octet-stream"); //$NON-NLS-1$

        // Set the content length if it will fit in the 32-bit range
        if (uncompressedContentLength <= Integer.MAX_VALUE) {
            response.setContentLength((int) uncompressedContentLength);
        }
    }
    
    /**
     * Example: start 100, end 199 and contentLength 1000 give "Content-Range: bytes 100-199/1000"
     * and a Content-Length of 100, because end is inclusive.
     */
    private void writeGetResponseHeadersForSingleRange(HttpServletRequest request, HttpServletResponse response,
            long start, long end, long contentLength) {
        response.setStatus(206);
        writeGetResponseCommonHeaders(request, response); // includes "Content-Disposition"
    
        response.setContentType("application/octet-stream"); //$NON-NLS-1$
    
        // Content-Range for single entity response is mandatory, per spec!
        response.setHeader("Content-Range", new StringBuilder("bytes ").append(Long.toString(start)).append("-").append(Long.toString(end)).append("/").append(Long.toString(contentLength)).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    
        long rangeLength = end - start + 1;
        // Set the content length if it will fit in the 32-bit range
        if (rangeLength <= Integer.MAX_VALUE) {
            response.setContentLength((int) rangeLength);
        }    
    }
    
    /**
     * No Content-Length is set for multipart responses; the quoted boundary in the content type is
     * the one the multipart stream writes between parts.
     */
    private void writeGetResponseHeadersForMultipleRanges(HttpServletRequest request, HttpServletResponse response, String boundary) {
        response.setStatus(206);
        writeGetResponseCommonHeaders(request, response); // includes "Content-Disposition"
    
        response.setContentType(new StringBuilder("multipart/byteranges; boundary=\"").append(boundary).append("\"").toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    private void writeGetResponseHeadersForNotSatisfiable(HttpServletRequest request, HttpServletResponse response, long contentLength) {
        response.setStatus(416);
        writeGetResponseCommonHeaders(request, response); // includes "Content-Disposition"
    
        response.setContentType("application/octet-stream"); //$NON-NLS-1$
    
        response.setHeader("Content-Range", new StringBuilder("bytes */").append(Long.toString(contentLength)).toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Expects exactly one segment. It reads the OSGi services map through a private method, finds
     * the descriptor whose implementation class is the cleanup task, gets its proxy, and calls
     * getUnclaimedContentLifetime through the proxy's invocation handler. The result is returned
     * as a UTF-8 decimal text body. Reflection failures are written to the response as errors, and
     * Errors are also rethrown.
     */
    private void performGetCleanupPeriod(String uri, String[] segments, HttpServletRequest request, HttpServletResponse response, boolean sendBody, LengthCountingOutputStream[] out)
            throws IOException, TeamRepositoryException {
        if (segments.length != 1) throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
        
        // The cleanup period is only reachable through the OSGi service registration
        // of the cleanup task, so it is obtained here via reflection.
        
        try {
            Map<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> map = null;
            try {
                // getBundleActivationOwnerMap is not public, so getDeclaredMethod plus
                // setAccessible is needed to call it.
                Method m = OsgiServicesManager.INSTANCE.getClass().getDeclaredMethod("getBundleActivationOwnerMap"); //$NON-NLS-1$
                m.setAccessible(true);
                map = (Map<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>>)m.invoke(OsgiServicesManager.INSTANCE);
            } catch (Exception e) {
                ContentHttpUtil.serializeError(request,
                        response,
                        getRequestRepositoryURL(),
                        e);
                return;
            }
            
            Object proxy = null;
            for (IAbstractServiceElementDescriptor desc : map.keySet()) {
                // The first descriptor whose implementation class name equals the cleanup task's
                // wins; without a match proxy stays null and an InternalRepositoryException
                // follows.
                if (VersionedContentCleanupTask.class.getName().equals(desc.getImplementationClassAttribute())) {
                    proxy = ((IExtensionServiceElementDescriptor)desc).getImplementation();
                    break;
                }
            }
            
            if (proxy == null) {
                throw new InternalRepositoryException("Failed to find VersionedContentCleanupTask"); //$NON-NLS-1$
            }
            
            // Proxy.getInvocationHandler throws IllegalArgumentException if the implementation
            // object is not a java.lang.reflect.Proxy instance.
            InvocationHandler h = Proxy.getInvocationHandler(proxy);
            long lifetime;
            
            try {
                Method m = VersionedContentCleanupTask.class.getDeclaredMethod("getUnclaimedContentLifetime"); //$NON-NLS-1$
                // Calling the handler directly with the task's Method object routes the call as if
                // it had been made on the proxy; the result is unboxed from Long.
                lifetime = ((Long)h.invoke(proxy, m, new Object[0])).longValue();
            } catch (Throwable e) {
                ContentHttpUtil.serializeError(request,
                        response,
                        getRequestRepositoryURL(),
                        e);
                // Throwable is caught here, so Errors are reported to the client and then
                // rethrown, while other failures end the request after the error is written.
                if (e instanceof Error) {
                    throw (Error)e;
                }
                return;
            }
            
            // now we have the lifetime, better set the HTTP response accordingly
            ByteBuffer responseBytes =
                com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.UTF8.toCharset().encode(Long.toString(lifetime));
            
            response.setStatus(200);
            response.setContentType(com.ibm.team.repository.common.transport.HttpUtil.MediaType.TEXT_PLAIN.toString());
            response.setCharacterEncoding(com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.UTF8.toString());

            // The encoder's buffer limit is the encoded byte count; for ASCII digits it equals the
            // number of characters.
            int len = responseBytes.limit();
            response.setContentLength(len);
            // For HEAD, headers and length are set but out[0] stays null, so no bytes-sent counter
            // is recorded.
            if (sendBody) {
                LengthCountingOutputStream o = new LengthCountingOutputStream(response.getOutputStream());
                out[0] = o;
                byte[] buf;
                int off;
                // An array-backed buffer may start at a nonzero array offset, so its offset is
                // used; otherwise the bytes are copied into a new array first.
                if (responseBytes.hasArray()) {
                    buf = responseBytes.array();
                    off = responseBytes.arrayOffset();
                } else {
                    buf = new byte[len];
                    off = 0;
                    responseBytes.get(buf);
                }
                o.write(buf, off, len);
            }
        } catch (TeamServiceRegistryException e) { 
            ContentHttpUtil.serializeError(request,
                    response,
                    getRequestRepositoryURL(),
                    e);
        }
    }
    
    /**
     * Expects exactly six segments: content, type namespace, type name, item id, state id and
     * content hash. It builds a versionable handle and calls fetchContentWithProvider, which
     * checks permissions; the anonymous provider decides status and headers once the content
     * length is known and returns the stream that receives the bytes, or null to discard them.
     */
    private void performGetContent(final String uri, String[] segments, final HttpServletRequest request, final HttpServletResponse response, final boolean sendBody, final LengthCountingOutputStream[] out)
            throws IOException, TeamRepositoryException {
        if (segments.length != 6) throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
        
        String itemTypeNS = segments[1];
        String itemTypeName = segments[2];
        String itemId = segments[3];
        String stateId = segments[4];
        final ContentHash contentHash = ContentHash.valueOf(segments[5]);
        
        IItemType type = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNS);
        // An unknown type is a client error; createItemHandle below is only reached for registered
        // item types.
        if (type == null) throw new BadRequestException("Unknown type " + itemTypeNS + "#" + itemTypeName); //$NON-NLS-1$ //$NON-NLS-2$
        
        IItemHandle handle = type.createItemHandle(UUID.valueOf(itemId), UUID.valueOf(stateId));
        // Only versionable handles are accepted because permission checks and access logging look
        // up content through the versionable state.
        if (!(handle instanceof IVersionableHandle)) throw new BadRequestException("Unsupported type " + itemTypeNS + "#" + itemTypeName); //$NON-NLS-1$ //$NON-NLS-2$
        
        
        // The provider is called at most once, after the content row is found, with the expanded
        // length; everything it sets on the response must happen before bytes are streamed.
        fetchContentWithProvider((IVersionableHandle)handle, contentHash, new IServerSideVersionedContentService.IVersionedContentOutputStreamProvider() {

            @Override
            public OutputStream getOutputStreamForContent(long contentLength)
                    throws TeamRepositoryException {
                try {
                    OutputStream body = null;
                    
                    // The counting wrapper is created for GET even if a 304 or 416 later means no
                    // body; out[0] hands it to the finally block of perform_GetOrHead for the
                    // bytes-sent counter.
                    if (sendBody) {
                        LengthCountingOutputStream o = new LengthCountingOutputStream(response.getOutputStream());
                        out[0] = o;
                        
                        body = o;
                    }
                    
                    // Cache headers must be checked BEFORE we start streaming the response.
                    int status = processGetRequestCacheHeaders(request);
                    // When the result is 304 or 412 the provider returns null, so the retrieval
                    // code does not copy the content and only the status reaches the client.
                    if (status != 200) {
                        // GET processed; return without content.
                        response.setStatus(status);
                        return null;
                    }
                    
                    // We now break things up per-entity.
                    ArrayList<HttpUtil.ByteRange> ranges = HttpUtil.getByteRanges(request, contentLength);
                    
                    // An empty range list means no usable Range header; a failed If-Range also
                    // falls back to sending the whole entity with status 200.
                    if (ranges.isEmpty() || !ifRangeMatches(request)) {
                        // Send the whole entity if there is no Range header, or if header doesn't match "If-Range" test.
                        writeGetResponseHeaders(request, response, contentLength);
                        
                        return body;
                    } 
                    
                    // We can assume now 'Range' header is present and tested-OK with 'If-Range' header (or no 'If-Range' header present)
                    // We can assume also that there is at least one element in the list -- that has been tested above.
    
                    int numSatisfiable = 0;
                    for (HttpUtil.ByteRange r: ranges) {
                        if (r.satisfiable) numSatisfiable++;
                    }
                    
                    // Only unsatisfiable ranges, for example "bytes=2000-" on 1000 bytes of
                    // content, lead to 416 and no body.
                    if (numSatisfiable == 0) { // none satisfiable
                        // Send back "416" in this case.
                        writeGetResponseHeadersForNotSatisfiable(request, response, contentLength);
                        return null;
                    } 
                    
                    // For empty content headers with status 200 are sent, but null is returned
                    // because there are no bytes to write.
                    if (contentLength == 0) {
                        // Special case -- 0 length, avoid mistakes in the code that tries to check for ranges not satisfiable, etc.
                        writeGetResponseHeaders(request, response, contentLength);
                        
                        return null;
                    }
                    
                    // Example with 1000 bytes: the range 0-999 covers everything and gets a plain
                    // 200; the range 500-999 gets a 206 and a RangeOutputStream that starts at 500
                    // with length 500.
                    if (numSatisfiable == 1) {

                        HttpUtil.ByteRange satisfiable = null;
                        for(HttpUtil.ByteRange r: ranges) {
                            if (r.satisfiable) {
                                satisfiable = r;
                                break;
                            }
                        }
                        
                        if (satisfiable.start == 0 && satisfiable.end == contentLength-1) {
                            // Special case: the range covers all the content, so issue HTTP status 200
                            writeGetResponseHeaders(request, response, contentLength);
                            return body;
                        } 
                        
                        // Otherwise, issue HTTP status 206 ("Partial" with only one range)
                        writeGetResponseHeadersForSingleRange(request, response, satisfiable.start, satisfiable.end, contentLength);
                        if (sendBody) {
                            // The length passed is end - start + 1 because HTTP byte ranges
                            // include their end byte.
                            return new RangeOutputStream(body, satisfiable.start, satisfiable.end - satisfiable.start + 1);
                        }
                        return null;
                    }
                    
                    // Now there are multiple ranges chosen: send them as a multipart/byteranges body.
     
                    // Generate random boundary string for this one time.
                    final String boundary = HttpUtil.generateBoundary();
                    writeGetResponseHeadersForMultipleRanges(request, response, boundary);
                    // HEAD gets the multipart headers without a body.
                    if (!sendBody) {
                        return null;
                    }
                    
                    // At least two satisfiable ranges exist here, so this loop always finds one
                    // before the iterator runs out.
                    final Iterator<HttpUtil.ByteRange> it = ranges.iterator();
                    HttpUtil.ByteRange r = null;
                    do {
                        r = it.next();
                    } while (!r.satisfiable);
                    
                    final HttpUtil.ByteRange firstRange = r;
                    
                    // The subclass turns the range stream into a multipart/byteranges body:
                    // startingWrite emits each part's header, and finishedWrite either moves on to
                    // the next satisfiable range or writes the closing boundary.
                    return new RangeOutputStream(body, firstRange.start, firstRange.end - firstRange.start + 1) {
                        
                        // The range being written; finishedWrite needs its end offset to work out
                        // the gap to the next range.
                        private HttpUtil.ByteRange currentRange = firstRange;
                        
                        // Writes the part header before each range
                        protected void startingWrite() throws IOException {
                            StringBuilder toWrite = new StringBuilder();
                            // Every part header begins with CRLF, then two hyphens and the
                            // boundary, so parts stay separated from the previous part's bytes.
                            toWrite.append("\r\n--").append(boundary).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                            toWrite.append("Content-Type").append(": application/octet-stream\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                            toWrite.append("Content-Range").append(": ").append("bytes").append(" ").append(Long.toString(currentRange.start)).append("-").append(Long.toString(currentRange.end)).append("/").append(Long.toString(contentLength)).append("\r\n\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                            // Part headers are encoded as ISO-8859-1, which maps each of these
                            // ASCII characters to one byte.
                            byte[] bytes = toWrite.toString().getBytes(com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.ISO8859.toCharset());
                            this.out.write(bytes);
                        }
    
                        // Moves on to the next satisfiable range, or writes the closing boundary
                        protected void finishedWrite() throws IOException {
                            HttpUtil.ByteRange r = null;
                            do {
                                if (!it.hasNext()) { // no more
                                    StringBuilder toWrite = new StringBuilder();
            
                                    // We have to close the output, which MUST have this special marker:
                                    toWrite.append("\r\n--").append(boundary).append("--\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                                    byte[] bytes = toWrite.toString().getBytes(com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.ISO8859.toCharset());
                                    this.out.write(bytes);
        
                                    return;
                                }
                                r = it.next();
                            } while (!r.satisfiable);
                            
                            // The first argument counts the bytes between the end of the current
                            // range and the start of the next one. Example: current 0-99, next
                            // 200-299 gives 200 - 99 - 1 = 100 bytes to skip and a length of 100.
                            resetRange(r.start - currentRange.end - 1, r.end - r.start + 1);
                            currentRange = r;
                        }
                        
                    };
                  
                } catch (IOException e) {
                    // IOExceptions from header writing or the servlet stream are wrapped so the
                    // provider interface can throw them.
                    throw new TeamRepositoryException(e);
                }
                
            }
            
        });

    }
    
    /** 
     * Handle a GET or HEAD request for this filter
     */
    private void perform_GetOrHead(String uri, HttpServletRequest request, HttpServletResponse response, boolean sendBody)
            throws IOException {
        // A one-element array lets the sub-handlers give the counting stream they create back to
        // this method's finally block.
        LengthCountingOutputStream[] out = new LengthCountingOutputStream[1];
        try {
            String[] segments = parseUri(uri);
            // parseUri never returns null; an empty array comes from a URI made only of slashes.
            if (segments.length == 0) throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
            
            if (segments[0].equals("cleanupPeriod")) { //$NON-NLS-1$
                performGetCleanupPeriod(uri, segments, request, response, sendBody, out);
            } else if (segments[0].equals("content")) { //$NON-NLS-1$
                performGetContent(uri, segments, request, response, sendBody, out);
            } else {
                throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
            }
            // Flushing commits status and headers even when no body was written, for example for
            // HEAD or 304.
            response.flushBuffer();
        } catch (IOException e) {
            ContentHttpUtil.serializeError(request,
                response,
                getRequestRepositoryURL(),
                e);
            return;
        } catch (VersionedContentNotFound e) {
            // A missing content row maps to 404, while deleted content maps to 410 below.
            ContentHttpUtil.serializeError(request,
                response,
                getRequestRepositoryURL(),
                e,
                Integer.valueOf(404));
            return;
        } catch (VersionedContentDeleted e) {
            // Older clients get the deletion wrapped in a plain TeamRepositoryException with a
            // message of its own, still with status 410.
            if (CompatibilityUtil.isPre40xClient()) {
                // for compatibility with 3.0.x clients, we have to wrap this
                TeamRepositoryException deleted = new TeamRepositoryException(Messages.getString("VersionedContentService.deletedContent3xClient"), e); //$NON-NLS-1$
                ContentHttpUtil.serializeError(request,
                    response,
                    getRequestRepositoryURL(),
                    deleted,
                    Integer.valueOf(410));
                return;
            } else {
                ContentHttpUtil.serializeError(request,
                    response,
                    getRequestRepositoryURL(),
                    e,
                    Integer.valueOf(410));
                return;
            }
        } catch (TeamRepositoryException e) {
            ContentHttpUtil.serializeError(request,
                response,
                getRequestRepositoryURL(),
                e);
            return;
        } catch (Error e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
            
            // The error is serialized first so the client receives a response, then the Error is
            // rethrown to the container.
            throw e;
        } finally {
            // Runs on success and on failure; nothing is recorded if no body stream was ever
            // created.
            ICounterService counterSvc = getService(ICounterService.class);
            
            LengthCountingOutputStream o = out[0];
            // The name includes the HTTP method, for example the interface name followed by
            // .GET(), so GET and HEAD traffic are counted separately.
            String methodName = new StringBuilder(IVersionedContentService.class.getName()).append(".").append(request.getMethod()).append("()").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            
            if (o != null) {
                IRangeCounter cnt = counterSvc.createRangeCounter(COUNTER_GROUP, methodName, COUNTER_FACET_SENT);
                counterSvc.updateCounter(cnt, o.getContentSize());
            }
        }
        
    }

    /**
     * Metadata taken from the first chunk row. size is the expanded length, compressedSize the
     * number of bytes stored, deltaPredecessor the base hash (callers treat null as not delta),
     * and deleted marks rows that hold a deletion record instead of content.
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
     * Handles DELETE on content/<hash> with an optional force parameter. Each failure becomes an
     * HTTP error: 404 when the hash is unknown, 410 when it is already deleted, 403 when several
     * items claim it and force was not set.
     */
    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            String[] segments = parseUri(uri);
            if (segments.length == 0) {
                throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
            }
            if (!segments[0].equals("content")) { //$NON-NLS-1$
                throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
            }
            // Success writes status 200 with no body; the flush below commits it.
            performDeleteContent(uri, segments, request, response);
            response.flushBuffer();
        }
        catch (IOException e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
        }
        catch (VersionedContentNotFound e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e,
                    Integer.valueOf(HttpServletResponse.SC_NOT_FOUND));
        }
        catch (VersionedContentDeleted e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e,
                    Integer.valueOf(HttpServletResponse.SC_GONE));
        }
        catch (VersionedContentClaimedByMultipleItems e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e,
                    Integer.valueOf(HttpServletResponse.SC_FORBIDDEN));
        }
        catch (TeamRepositoryException e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
        }
        catch (Error e) {
            ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
            throw e;
        }
    }

    private void performDeleteContent(String uri, String[] segments, HttpServletRequest request,
            HttpServletResponse response) throws IOException, TeamRepositoryException {
        // Exactly two segments: the literal content and the hash.
        if (segments.length != 2) {
            throw new BadRequestException("Invalid URI: " + uri); //$NON-NLS-1$
        }
        ContentHash contentHash = ContentHash.valueOf(segments[1]);
        String[] val = request.getParameterValues("force"); //$NON-NLS-1$
        boolean force = false;
        if (val != null) {
            // A repeated force parameter is rejected instead of silently taking one of the values.
            if (val.length != 1) {
                throw new BadRequestException("Can only have 1 force value"); //$NON-NLS-1$
            }
            // Boolean.valueOf is true only for "true", ignoring case; any other value means not
            // forced.
            force = Boolean.valueOf(val[0]);
        }

        doDeleteContent(contentHash, force);
        response.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public void deleteContent(ContentHash hash, boolean force) throws TeamRepositoryException {
        // The HTTP path cannot pass null here, because ContentHash.valueOf builds the hash from
        // the URI.
        if (hash == null) {
            throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
        }
        doDeleteContent(hash, force);
    }

    private void doDeleteContent(ContentHash hash, boolean force) throws TeamRepositoryException {
        IPermissionService permissionService = getService(IPermissionService.class);
        // Only holders of the admin permission may delete; the check comes before any database
        // work.
        permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$

        internalDeleteContent(hash, force);
    }

    /**
     * A sentinel that the deletion runnable throws to roll back its transaction and start over.
     * The catch compares by identity, so only this shared instance triggers a retry; its empty
     * message is never shown.
     */
    static final TeamRepositoryException RETRY_TRE = new TeamRepositoryException("");
 //$NON-NLS-1$

    /*
     * This is the part that actually does the work
     */
    private void internalDeleteContent(final ContentHash hash, final boolean force)
            throws TeamRepositoryException {
        // Writes are refused in read-only mode before the retry loop starts.
        IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(getService(IReadOnlyModeService.class)).assertWritesAllowed();
        // needs to be in a transaction
        (getInternalTransactionService()).checkValidTransaction(1);
        // Each pass runs the full deletion in a transaction; only the RETRY_TRE sentinel makes the
        // loop run again, and every other outcome returns or throws.
        while (true) {
            try {
                runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>() {
                    public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                        // Metadata is read with the transaction's connection, including the
                        // deleted flag.
                        ContentInfo info = fetchContentInfos(
                                Collections.singleton(hash), mediator).get(hash);
                        if (info == null) {
                            throw new VersionedContentNotFound(
                                    Messages.getString("VersionedContentService.ContentNotFound"), //$NON-NLS-1$
                                    hash);
                        }

                        // it is deleted, we can just return because for all intents and purposes
                        // deleting it twice is ok
                        if (info.deleted) {
                            // Deleting content that is already deleted is a no-op, so repeated
                            // DELETE requests succeed.
                            return null;
                        }

                        // not allowed to delete content that belongs to multiple items, unless force is true
                        if (!force) {
                            // Throws VersionedContentClaimedByMultipleItems when more than one
                            // item claims the hash; force skips this check.
                            ensureOnlyClaimedByOneItem(hash, mediator);
                        }

                        // first, if it is a delta predecessor, we have to uncompress all the children
                        if (info.deltaPredecessor == null) {
                            // Content with no predecessor may be the base of delta children that
                            // can only be rebuilt from its bytes, so each child is first rewritten
                            // as standalone content in its own committed transaction. The old rows
                            // are then deleted before the deletion record is inserted under the
                            // same hash, because persistStream treats a duplicate key on sequence
                            // 0 as already stored and would quietly skip the record.
                            uncompressChildren(hash);
                        }

                        // now we are ready to delete the actual content
                        deleteContentRows(hash, info.deltaPredecessor, mediator);

                        // now we store the deletion record
                        long deletedOn = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(),
                                mediator.getDependencies()).transactionTime().getTime();
                        // The deletion record keeps the original expanded size and uses the
                        // transaction time as the deletion time, so doGetContentStatus can later
                        // report who deleted the content and when.
                        storeDeletionRecord(getAuthenticatedContributor(), deletedOn, info.size, hash, mediator);

                        // now we can remove all the claims on this content
                        if (info.deltaPredecessor != null) {
                            // deleting a claim for child content is easy
                            deleteDeltaClaim(hash, info.deltaPredecessor, mediator);
                        }
                        else {
                            // we are deleting a predecessor of delta compressed content
                            lockClaimTableForRowVersionedDB(mediator);

                            // check that we really have no more children
                            int urIsolation = getService(IComponentMetadataProviderManagerService.class).getDbProvider().readUncommitted();
                            // The lock taken just above keeps new delta claims out until commit,
                            // and a read-uncommitted query on a separate connection also sees
                            // children added by concurrent transactions that have not yet
                            // committed; any such child forces the whole deletion to be retried.
                            ContentHash any = getNextChild(hash, urIsolation);

                            if (any != null) {
                                // a child appeared concurrently; run the whole deletion again
                                throw RETRY_TRE;
                            }
                        }
                        return null;
                    }
                });
                // worked fine
                return;
            }
            catch (TeamRepositoryException tre) {
                // Any other exception, including VersionedContentNotFound and permission failures,
                // ends the loop and reaches the caller.
                if (tre != RETRY_TRE) {
                    throw tre;
                }
            }
        }
    }

    // IScmInternalServerSideContentService.
    public void storeDeletionRecord(IContributorHandle deletedBy, long deletedOn, long contentSize,
            ContentHash hash, IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
        // Builds the deletion record in two forms and keeps the smaller. The raw form is an int
        // holding the id's character count, the id as UTF-16 characters, then the deletion time as
        // a long. Example: an id of n characters gives 4 + 2n + 8 bytes.
        // ContentStatusGeneratorReceiver reads fields back in exactly this order.
        IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(getService(IReadOnlyModeService.class)).assertWritesAllowed();
        try {
            // first we store the meta data
            // this is: contributor-len, contributor, deletion date
            UnsynchronizedByteArrayOutputStream bOut1 = new UnsynchronizedByteArrayOutputStream();
            UnsynchronizedByteArrayOutputStream bOut2 = new UnsynchronizedByteArrayOutputStream();
            DeflaterOutputStream defOut = getDeflaterStream(bOut2);
            try {
                // The tee sends every byte to the plain buffer and to the deflater at once, so
                // both forms come from one set of writes.
                OutputStream teeOut = new TeeOutputStream(new OutputStream[] { bOut1, defOut });
                DataOutputStream dOut = new DataOutputStream(teeOut);
                String contributorId = deletedBy.getItemId().getUuidValue();
                dOut.writeInt(contributorId.length());
                // writeChars writes two bytes for each character, matching the readChar loop in
                // ContentStatusGeneratorReceiver.
                dOut.writeChars(contributorId);
                dOut.writeLong(deletedOn);
                dOut.close();
                // Nulling defOut tells the finally block that the normal close already ran through
                // the DataOutputStream.
                defOut = null;
            }
            finally {
                if (defOut != null) {
                    try {
                        defOut.close();
                    }
                    catch (Throwable t) {
                        // ignore
                    }
                }
            }

            // which one is shorter ?
            int size1 = bOut1.size();
            int size2 = bOut2.size();

            final UnsynchronizedByteArrayOutputStream out;
            final int size;
            final CompressionMethod method;
            // Deflate is used only when strictly smaller; on a tie the raw form is stored, which
            // needs no inflation when read.
            if (size2 < size1) {
                size = size2;
                out = bOut2;
                method = CompressionMethod.DEFLATE;
            }
            else {
                size = size1;
                out = bOut1;
                method = CompressionMethod.RAW;
            }

            // getBuffer exposes the internal array, which can be longer than the data, so the
            // explicit length limits reading to the real bytes.
            InputStream in = new UnsynchronizedByteArrayInputStream(out.getBuffer(), 0, size);
            // The stored length is the record size while the expanded length stays the original
            // content size; deleted is true, there is no predecessor, and no delta claim check is
            // made.
            persistStream(in, hash, size, contentSize, null, method, true, false, false, mediator);
        }
        catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Finds up to five distinct items that claim the hash through versionable states. With one
     * item or none it returns; with more it throws an exception whose data lists up to five
     * claimers with an approximate path and component name, plus the total count. A claimer that
     * disappears mid-search makes the whole search start again.
     */
    private void ensureOnlyClaimedByOneItem(ContentHash hash, IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        // first we need to find at least 1 and at most 5 claimers
        ArrayList<UUID> claimers = new ArrayList<UUID>();

        // this loop is for dealing with delta compressing while we are exploring
        while (true) {
            // Appends to the list; the list is empty here on the first pass and after a clear, so
            // results from different passes never mix.
            findClaimersForContent(hash, claimers, mediator);
            if (claimers.size() > 1) {
                // ok, we have to do something here.
                int numClaimers = claimers.size() >= MAX_ITEMS_FOR_MULTIPLE_CLAIMERS ? countClaimersForContent(hash,
                        mediator) : claimers.size();
                ArrayList<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>(claimers.size());
                for (UUID id : claimers) {
                    // a missing claim means the claims changed meanwhile (e.g. delta compressing
                    // started), so we stop this multi-claimer search and start over
                    IVersionableHandle vh = getClaimerForContentAndItemId(hash, id, mediator);
                    // No claiming state left for this item means the claims changed during the
                    // search, so the list is cleared and the outer loop searches again.
                    if (vh == null) {
                        claimers.clear();
                        break;
                    }
                    versionables.add(vh);
                }

                // if we really have multiple claimers we throw
                if (!claimers.isEmpty()) {
                    VersionedContentClaimedInMultipleItemsData data = ScmDto2Factory.eINSTANCE
                            .createVersionedContentClaimedInMultipleItemsData();
                    data.setContentHash(hash.toString());
                    // The total can exceed the number of entries below, which is at most
                    // MAX_ITEMS_FOR_MULTIPLE_CLAIMERS.
                    data.setTotalClaimers(numClaimers);

                    List claimerData = data.getClaimerData();
                    for (IVersionableHandle h : versionables) {
                        VersionedContentClaimerData cd = ScmDto2Factory.eINSTANCE
                                .createVersionedContentClaimerData();
                        // Path and component name are looked up for display only; computePath
                        // returns UNKNOWN and the component lookup returns null when nothing is
                        // found.
                        cd.setApproximatePath(computePath(h, mediator));
                        cd.setItemState(h);
                        cd.setComponentName(getContainingComponentName(h, mediator));
                        claimerData.add(cd);
                    }
                    throw new VersionedContentClaimedByMultipleItems(
                            Messages.getString("VersionedContentService.5"), data); //$NON-NLS-1$
                }
                // if claimers was just cleared, let's try it again
            }
            else {
                // either 1 claimer or no claimers left
                return;
            }
        }
    }

    /*
     * Returns the name of the component containing the versionable or null
     */
    private String getContainingComponentName(IVersionableHandle handle, IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        // Runs FIND_COMPONENT_STMT for the item's id to pick the component linked to most of its
        // states, then fetches that component to return its name. Returns null when no component
        // row exists or the fetch gives null.
        Connection conn = mediator.getTxConnection();
        String itemHandle = handle.getItemId().getUuidValue();
        String componentId = null;
        try {
            PreparedStatement ps = conn.prepareStatement(FIND_COMPONENT_STMT);
            try {
                ps.setString(1, itemHandle);
                ResultSet rs = ps.executeQuery();
                try {
                    // At most one row is expected, because the statement keeps only the row ranked
                    // first.
                    if (rs.next()) {
                        componentId = rs.getString(1);
                    }

                    rs.close();
                    rs = null;
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable t) {
                            // ignored
                        }
                    }
                }
                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, FIND_COMPONENT_STMT);
        }

        if (componentId != null) {
            // A handle without a state id, so the item service returns the current component item.
            IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(componentId), null);
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            IComponent component = (IComponent) itemService.fetchItem(componentHandle,
                    IRepositoryItemService.COMPLETE);
            if (component != null) {
                return component.getName();
            }
        }
        return null;
    }

    private String computePath(IVersionableHandle versionable, IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        // Walks up the parent chain one query at a time, prepending "/" and the name at each
        // level, until no row is returned, the parent is null, or a parent id repeats. Example: a
        // file a.txt in folder src under a root with an empty name gives /src/a.txt, because empty
        // names add nothing.
        Connection conn = mediator.getTxConnection();
        String itemHandle = versionable.getItemId().getUuidValue();
        String path = ""; //$NON-NLS-1$

        // keep track of already processed items to stop on cycles
        HashSet items = new HashSet();
        // Holds every id already visited; a parent that is already present means a cycle and the
        // walk stops.
        items.add(itemHandle);

        try {
            IDbProvider provider = mediator.getProvider();
            // One prepared statement is reused for every level, with only the parameter changed
            // each time.
            PreparedStatement ps = conn.prepareStatement(COMPUTE_ITEM_PATH_STMT);
            try {
                while (itemHandle != null) {
                    ps.setString(1, itemHandle);
                    ResultSet rs = ps.executeQuery();
                    try {
                        if (rs.next()) {
                            // The provider converts the stored name into its Java string form
                            // before it is used in the path.
                            String name = provider.convertOutputStringData(rs.getString(1));
                            if (name != null && name.length() > 0) {
                                path = '/' + name + path;
                            }
                            // A null parent ends the loop on the next test; add(null) succeeds
                            // once, so the cycle check does not stop it early.
                            itemHandle = rs.getString(2);
                            if (!items.add(itemHandle)) {
                                rs.close();
                                rs = null;
                                break;
                            }
                        }
                        else {
                            // no row for this item, so there is nothing further up to walk
                            itemHandle = null;
                        }
                        rs.close();
                        rs = null;
                    }
                    finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            }
                            catch (Throwable t) {
                                // ignored
                            }
                        }
                    }
                }

                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, COMPUTE_ITEM_PATH_STMT);
        }
        // An empty path, for example when the item has no query rows, is reported as UNKNOWN.
        return path.length() > 0 ? path : "UNKNOWN"; //$NON-NLS-1$
    }

    private int countClaimersForContent(ContentHash hash, IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        // Stays 0 if the count query returns no row.
        int numClaimers = 0;
        Connection conn = mediator.getTxConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(COUNT_MULTIPLE_CLAIMERS_STMT);
            try {
                ps.setString(1, hash.toString());
                ResultSet rs = ps.executeQuery();
                try {
                    if (rs.next()) {
                        numClaimers = rs.getInt(1);
                    }
                    rs.close();
                    rs = null;
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable t) {
                            // ignored
                        }
                    }
                }
                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, COUNT_MULTIPLE_CLAIMERS_STMT);
        }
        return numClaimers;
    }

    private void findClaimersForContent(ContentHash hash, ArrayList<UUID> claimers,
            IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
        Connection conn = mediator.getTxConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(FIND_MULTIPLE_CLAIMERS_STMT);
            try {
                // setMaxRows lets the database stop early; the explicit size check below also caps
                // rows added to a list that already held entries.
                ps.setMaxRows(MAX_ITEMS_FOR_MULTIPLE_CLAIMERS);
                ps.setString(1, hash.toString());
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        claimers.add(UUID.valueOf(rs.getString(1)));
                        if (claimers.size() == MAX_ITEMS_FOR_MULTIPLE_CLAIMERS) {
                            break;
                        }
                    }

                    rs.close();
                    rs = null;
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable t) {
                            // ignored
                        }
                    }
                }

                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, FIND_MULTIPLE_CLAIMERS_STMT);
        }
    }

    private IVersionableHandle getClaimerForContentAndItemId(ContentHash hash, UUID itemId,
            IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
        IVersionableHandle vh = null;
        Connection conn = mediator.getTxConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(FIND_CLAIMER_FOR_ITEM_ID_STMT);
            try {
                // One row is enough: any claiming state of the item serves as the example handle
                // for the error data.
                ps.setMaxRows(1);
                ps.setString(1, hash.toString());
                ps.setString(2, itemId.getUuidValue());
                ResultSet rs = ps.executeQuery();
                try {
                    if (rs.next()) {
                        UUID stateId = UUID.valueOf(rs.getString(1));
                        // The stored type database id is mapped back to an item type, so the
                        // handle has the state's real type.
                        IItemType type = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(2));
                        vh = (IVersionableHandle) type.createItemHandle(itemId, stateId);
                    }

                    rs.close();
                    rs = null;
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable t) {
                            // ignored
                        }
                    }
                }

                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            throw logAndThrow(sqle, FIND_CLAIMER_FOR_ITEM_ID_STMT);
        }
        return vh;
    }

    private void lockClaimTableForRowVersionedDB(IRdbRepositoryDataMediator mediator)
            throws TeamRepositoryException {
        // The lock is taken only on row-versioned databases; on others this method does nothing.
        if (!(getInternalTransactionService()).isDBRowVersioned()) {
            return;
        }

        if (LOCK_CLAIM_TABLE_STMT == null) {
            // Reached on a row-versioned database whose provider kind got no lock statement from
            // generateSQL.
            throw new InternalRepositoryException("Don't have a lock statement for " //$NON-NLS-1$
                    + mediator.getProvider().getName());
        }

        Connection conn = mediator.getTxConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(LOCK_CLAIM_TABLE_STMT);
            try {
                // execute() is used because the statement is LOCK TABLE on some kinds and a SELECT
                // with hints on SQL Server.
                ps.execute();
                ps.close();
                ps = null;
            }
            finally {
                if (ps != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }
        }
        catch (SQLException sqle) {
            // logAndThrow always throws, so a failed lock never continues silently.
            logAndThrow(sqle, LOCK_CLAIM_TABLE_STMT);
        }
    }

    private void uncompressChildren(final ContentHash hash) throws TeamRepositoryException {
        // The same uncommitted-read level as the final check in internalDeleteContent, so children
        // in uncommitted transactions are found as well.
        int urIsolation = getService(IComponentMetadataProviderManagerService.class).getDbProvider().readUncommitted();

        // each child is un-delta-compressed in its own new transaction
        final IInternalTransactionService txn = getInternalTransactionService();
        // Each pass fetches one child and rewrites it in a new transaction that commits, which
        // removes that child's delta claim, so the next query returns a different child or null
        // and the loop ends.
        while (true) {
            ContentHash child = getNextChild(hash, urIsolation);
            if (child == null) {
                break;
            }
            {
                final ContentHash child2Delta = child;
                final ContentHash hash2Delta = hash;
                // runInNewTransaction provides the new transaction and
                // runInPossiblyExistingTransaction inside it supplies that transaction's mediator
                // to unDeltaCompressChild.
                txn.runInNewTransaction(false, new ITransactionRunnable<Object>() {
                    public Object run() throws TeamRepositoryException {
                        return runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>() {
                            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                                unDeltaCompressChild(child2Delta, hash2Delta, (IRdbRepositoryDataMediator) txMediator);
                                return null;
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the child's full bytes from its base, buffers them in memory or a temp file,
     * deletes the child's delta rows, stores the bytes again through internalStoreContent with no
     * predecessor hint, and finally removes the child's delta claim on the base. The store runs
     * with forImport true, so no contributor claim is added and the new rows can be raw or
     * deflated but never a delta.
     */
    private void unDeltaCompressChild(final ContentHash hash, final ContentHash parent,
            IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
        // One-element arrays let the anonymous provider hand the file, stream and buffer it
        // creates back to this method.
        final File[] f = new File[1];
        final OutputStream[] fileOut = new OutputStream[1];
        try {
            final UnsynchronizedByteArrayOutputStream[] out = new UnsynchronizedByteArrayOutputStream[1];
            final long[] cLength = new long[1];
            doRetrieveContent(hash, new IServerSideVersionedContentService.IVersionedContentOutputStreamProvider() {
                public OutputStream getOutputStreamForContent(long length) throws TeamRepositoryException {
                    // The expanded length is saved for the later store call and for reading back
                    // the in-memory buffer.
                    cLength[0] = length;
                    // small content is buffered in memory, larger content goes to a temp file
                    if (okToBufferInMemory(length)) {
                        // The int cast holds because okToBufferInMemory only accepts lengths up to
                        // the int-sized limit.
                        out[0] = new UnsynchronizedByteArrayOutputStream((int) length);
                        return out[0];
                    }
                    else {
                        try {
                            f[0] = createTempContentFile();
                            FileOutputStream fOut = new FileOutputStream(f[0]);
                            UnsynchronizedBufferedOutputStream stream = null;
                            try {
                                stream = new UnsynchronizedBufferedOutputStream(fOut);
                            }
                            finally {
                                // If the buffered wrapper could not be built, the raw file stream
                                // is closed here so the file handle is not leaked.
                                if (stream == null) {
                                    try {
                                        fOut.close();
                                    }
                                    catch (Throwable t) {
                                        // ignored
                                    }
                                }
                            }
                            fileOut[0] = stream;
                            return stream;
                        }
                        catch (IOException e) {
                            throw new TeamRepositoryException(e);
                        }
                    }
                }
            }, mediator);

            // The file is closed before it is read back, so buffered bytes are written out;
            // setting the field to null keeps the finally block from closing it again.
            if (fileOut[0] != null) {
                try {
                    fileOut[0].close();
                }
                catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
                fileOut[0] = null;
            }

            // delete the old content now
            deleteContentRows(hash, parent, mediator);

            // now store it
            InputStream in = null;
            try {
                // Reads back whichever buffer the provider created: the temp file when one exists,
                // otherwise the heap array limited to the content length.
                if (f[0] != null) {
                    in = new FileInputStream(f[0]);
                }
                else {
                    in = new UnsynchronizedByteArrayInputStream(out[0].getBuffer(), 0, (int) cLength[0]);
                }
                // writtenClaimThisTransaction is true, which affects only the delta-claim check in
                // addDeltaClaim; with no hint the result is never delta anyway.
                internalStoreContent(hash, cLength[0], null, null, in, mediator, true, true);
                in.close();
                in = null;
            }
            catch (IOException ioe) {
                throw new TeamRepositoryException(ioe);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Throwable t) {
                        // ignored
                    }
                }
            }

            // The temp file is deleted on the normal path; the finally block below covers early
            // exits.
            if (f[0] != null) {
                f[0].delete();
                f[0] = null;
            }
        }
        finally {
            if (fileOut[0] != null) {
                try {
                    fileOut[0].close();
                }
                catch (Throwable t) {
                    // ignored
                }
            }
            // This cleanup runs on every exit, so no temp file survives a failed read or store.
            if (f[0] != null) {
                try {
                    f[0].delete();
                }
                catch (Throwable t) {
                    // ignored
                }
            }
        }
        // the child is no longer stored as a delta of parent, so its delta claim can go
        deleteDeltaClaim(hash, parent, mediator);
    }

	/**
	 * Expects exactly one claim row to be removed; zero or several rows mean the claim table does
	 * not match the child's stored predecessor, and an InternalRepositoryException is raised.
	 */
	private void deleteDeltaClaim(final ContentHash hash, final ContentHash deltaParent, final IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
		Connection conn = mediator.getTxConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(DELETE_DELTA_CLAIM_STMT);
			try {
				// Parameter one is the base hash, held in the claimed-content column; parameter
				// two is the child hash, held in the claimer id column.
				ps.setString(1, deltaParent.toString());
				ps.setString(2, hash.toString());
				
				final int result = mediator.getProvider().executeUpdate(ps);
				ps.close();
				ps = null;
				if (result != 1) {
					throw new InternalRepositoryException("Got unexpected number of results " + result + " trying to delete claim by " + hash.toString() + " of delta parent " + deltaParent.toString());
				}
			} finally {
				if (ps != null) {
					try { ps.close(); } catch (Throwable e) {}
				}
			}
		} catch (SQLException e) {
			logAndThrow(e, DELETE_DELTA_CLAIM_STMT);
		}
	}

	/**
	 * Returns the first delta child of the given parent, read on a new read-only connection.
	 * 
	 * @param parent parent of claims
	 * @param isolation the transaction isolation to use on the new connection
	 * @return the next child in the claim, or null if there is none
	 */
	private ContentHash getNextChild(final ContentHash parent, final int isolation) throws TeamRepositoryException {
		// A pooled connection separate from the transaction's, so the isolation level set below
		// applies to this one query without changing the caller's transaction.
		IConnectionPoolService cps = getService(IConnectionPoolService.class);
		return cps.withNewConnection(new IConnectionRunnable<ContentHash>() {
				@Override
                public ContentHash run(Connection conn) throws TeamRepositoryException {
					try {
						// Read-only with autocommit off, so this connection only reads; the caller
						// passes the read-uncommitted level.
						conn.setReadOnly(true);
						conn.setAutoCommit(false);
						conn.setTransactionIsolation(isolation);
						PreparedStatement ps = conn.prepareStatement(FIND_DELTA_CHILDREN_STMT);
						try {
							ps.setString(1, parent.toString());
							// One child is enough: callers only need to know whether one exists,
							// or which one to process next.
							ps.setMaxRows(1);
							ResultSet rs = ps.executeQuery();
							final ContentHash child;
							try {
								if (rs.next()) {
									child = ContentHash.valueOf(rs.getString(1));
								} else {
									child = null;
								}
								rs.close();
								rs = null;
							} finally {
								if (rs != null) {
									try { rs.close(); } catch (Throwable e) {}
								}
							}
							ps.close();
							ps = null;
							return child;
						} finally {
							if (ps != null) {
								try { ps.close(); } catch (Throwable e) {}
							}
						}
					} catch (SQLException e) {
						throw logAndThrow(e, FIND_DELTA_CHILDREN_STMT);
					}
                }
		});				
	}

	/**
	 * Deletes the content rows associated with given content.
	 * @param hash identifies content to delete
	 * @param pred the delta predecessor of the content, or null if it has none
	 * @throws TeamRepositoryException
	 */
	private void deleteContentRows(ContentHash hash, ContentHash pred, IRdbRepositoryDataMediator mediator) throws TeamRepositoryException {
		// Picks the statement that matches whether the stored rows have a predecessor, since "=
		// NULL" never matches in SQL.
		final String stmt;
		if (pred == null) {
			stmt = DELETE_CONTENT_NULL_STMT;
		} else {
			stmt = DELETE_CONTENT_NON_NULL_STMT;
		}
        PreparedStatement ps = null;
		try {

			ps = mediator.getTxConnection().prepareStatement(stmt);
			ps.setString(1, hash.toString());
			if (pred != null) {
				ps.setString(2, pred.toString());
			}
			// All chunk rows of the hash are deleted in one statement; the count is the number of
			// chunks removed.
			final int result = mediator.getProvider().executeUpdate(ps);
			ps.close();
			ps = null;
			// Zero rows means the content the caller expected is missing, which is reported as an
			// internal inconsistency rather than not found.
			if (result <= 0) {
				throw new InternalRepositoryException("Content " + hash.toString() + " has no rows");
			}
		} catch (SQLException e) {
			logAndThrow(e, stmt);
		} finally {
			if (ps != null) {
				try { ps.close(); } catch (Throwable e1) {}
			}
		}
	}

	/**
	 * Validates the arrays, then in a read-only transaction checks read permission for each entry
	 * and queries status only for allowed hashes. Entries that fail the check get
	 * PERMISSION_DENIED, so the result array always matches the input positions.
	 */
	@Override
    public ContentStatusResponse[] getContentStatus(final IVersionableHandle[] v, final ContentHash[] hashes) throws TeamRepositoryException {
		if (v == null) {
			throw new IllegalArgumentException("Versionable array must not be null");
		}

		if (hashes == null) {
			throw new IllegalArgumentException("hashes array must not be null");
		}

		// MAX_CONTENT_STATUSES_PER_REQUEST bounds the size of one request before any database work
		// is done.
		if (hashes.length > MAX_CONTENT_STATUSES_PER_REQUEST) {
			throw new IllegalArgumentException("Cannot fetch " + hashes.length + " statuses at once");
		}

		if (v.length != hashes.length) {
			throw new IllegalArgumentException("Versionable and hashes arrays must be the same length");
		}

		for (IVersionableHandle vh: v) {
			// A null handle is allowed and means the caller must have uploaded the content; a
			// non-null handle needs a state id so the exact version can be checked.
			if (vh != null && !vh.hasStateId()) {
				throw new IllegalArgumentException("Versionable handle must have state id");
			}
			
		}
		
		for (ContentHash h: hashes) {
			if(h ==null) {
				throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);	
			}
			
		}
		
		return runInPossiblyExistingTransaction(true, new IRepositoryRunnable<ContentStatusResponse[]>() {
			@Override
            public ContentStatusResponse[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
				// Permission results are kept per index; denied entries are not queried at all.
				boolean[] permissions = checkPermissions(v, hashes, rdbMediator);
				int numDenied = 0;
				for(boolean perm: permissions) {
					if(!perm) {
						numDenied++;
					}
				}
				if(numDenied == 0)
					return	doGetContentStatus(hashes, rdbMediator);
				
				final int numAllowed = v.length - numDenied;
				final ContentHash allowedHashes[] = new ContentHash[numAllowed];
				// Compacts the allowed hashes from the end backwards, keeping their order.
				// Example: permissions [true, false, true] with hashes [a, b, c] give numAllowed 2
				// and allowedHashes [a, c].
				for(int i=numAllowed, j=v.length-1; i != 0; j--) { //because permissions true = allowed
					if(permissions[j]) {
						i--;
						allowedHashes[i] = hashes[j];
					}
				}
				final ContentStatusResponse[] allowedR = doGetContentStatus(allowedHashes, rdbMediator);
				
				final ContentStatusResponse[] r = new ContentStatusResponse[v.length];
				// Spreads the statuses back to their original positions. Same example: r becomes
				// [status of a, PERMISSION_DENIED, status of c].
				for(int i=numAllowed, j=r.length; j!=0; j--) {
					if(permissions[j-1]) {
						i--;
						r[j-1] = allowedR[i];
					} else {
						r[j-1] = new ContentStatusResponse(ContentStatus.PERMISSION_DENIED, null, null);
					}
					
				}
					
				return r;
			}
		});

	}
	/**
	 * The same as getContentStatus without handles and without permission checks; the caller takes
	 * responsibility for access.
	 */
	@Override
    public ContentStatusResponse[] getContentStatusTrusted(final ContentHash[] hashes) throws TeamRepositoryException {
		
		if (hashes == null) {
			throw new IllegalArgumentException("hashes array must not be null");
		}

		if (hashes.length > MAX_CONTENT_STATUSES_PER_REQUEST) {
			throw new IllegalArgumentException("Cannot fetch " + hashes.length + " statuses at once");
		}

		for(ContentHash h: hashes) {
			if(h==null) {
				throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);	
			}
		}

		return runInPossiblyExistingTransaction(true, new IRepositoryRunnable<ContentStatusResponse[]>() {

			@Override
            public ContentStatusResponse[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
				return doGetContentStatus(hashes, rdbMediator);
			}
			
		});
	}

	/**
	 * Lowest level utility to get content status
	 * 
	 * <p>
	 * This method can be used to implement the methods that actually query statuses.
	 * 
	 * @param hashes the hashes to query
	 * @param mediator mediator
	 * @return the content statuses
	 */
	private ContentStatusResponse[] doGetContentStatus(final ContentHash[] hashes, IRdbRepositoryDataMediator mediator)
			throws TeamRepositoryException {
		// Duplicate hashes are queried once through the set, and each position in the result then
		// reads from the shared map.
		Map<ContentHash, ContentInfo> infos = fetchContentInfos(new HashSet<ContentHash>(Arrays.asList(hashes)), mediator);
		
		final ContentStatusResponse[] result = new ContentStatusResponse[hashes.length];
		// Filled from the last index down; each index gets its own response object.
		for(int i=hashes.length; i != 0; ) {
			i--;
			final ContentHash hash = hashes[i];

			ContentInfo info = infos.get(hash);
			if (info == null) {
				result[i] = new ContentStatusResponse(ContentStatus.NOT_FOUND, null, null);
			} else if (info.deleted) {
				// Only deleted content needs its rows read, to decode who deleted it and when from
				// the stored deletion record.
				final ContentStatusGeneratorReceiver receiver = new ContentStatusGeneratorReceiver(hash, mediator);
				try {
					// fetchEvenIfDeleted true lets the deletion record be read instead of raising
					// VersionedContentDeleted.
					fetchContent(hash, receiver, mediator, true, true);
					receiver.postProcess();
					result[i] = receiver.getContentStatus();
				} finally {
					receiver.dispose();
				}
			} else {
				result[i] = new ContentStatusResponse(ContentStatus.PRESENT, null, null);
			}
		}
		
		return result;
	}

	public void perform_HEAD(String uri,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// HEAD shares the GET path with sendBody false, so the status and headers match what GET
		// would send.
		perform_GetOrHead(uri, request, response, false);
	}

	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Make sure the response buffer holds at least 8 KiB
		if (response.getBufferSize() < 8192) {
			// The buffer is raised before anything is written; setBufferSize must be called before
			// the response is committed.
			response.setBufferSize(8192);
		}
		perform_GetOrHead(uri, request, response, true);
	}

	/**
	 * Handles POST on contentStatus. The request body is always drained, even when processing
	 * failed, and failures during draining are rethrown only when the request itself succeeded, so
	 * an earlier error is not masked. Byte counters for both directions are recorded in the outer
	 * finally block.
	 */
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		@SuppressWarnings("hiding")
		final LengthCountingOutputStream[] out = new LengthCountingOutputStream[1];

		@SuppressWarnings("hiding")
		final LengthCountingInputStream[] in = new LengthCountingInputStream[1];
		
		boolean success = false;
		try {
			try {
				final String[] segments = parseUri(uri);
				if(segments.length == 0) {
					throw new BadRequestException("Invalid URI: " + uri); 
				} else if(!segments[0].equals("contentStatus")) {
					throw new BadRequestException("Invalid URI: " + uri); 
				}			
				// performGetStatus sets in[0] and out[0] itself, so the finally blocks can drain
				// and count even after a partial failure.
				performGetStatus(request, response, in, out);
				success = true;
			} finally {
				byte[] bytes = new byte[8192];
				try {
					// If processing failed before the input was wrapped, it is wrapped here so the
					// bytes drained still count as received.
					if (in[0] == null) {
						in[0] = new LengthCountingInputStream(request.getInputStream());
					}
					try {
						// Reading to end of stream discards whatever body the parser did not
						// consume.
						while(in[0].read(bytes) != -1) {
							// Read it all.
						}
					} finally {
						in[0].close();
					}
					
					// The buffer is flushed only on success; on failure the outer handlers still
					// have to write an error response.
					if (success) {
						response.flushBuffer();
					}
				} catch (IOException e) {
					// only report failures here when the request itself succeeded
					if (success) {
						throw e;
					}
				} catch (RuntimeException e) {
					if (success) {
						throw e;
					}
				}
			}
		} catch (IOException e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
		} catch (VersionedContentNotFound e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, 404);
		} catch (VersionedContentDeleted e) {
			if (CompatibilityUtil.isPre40xClient()) {
				TeamRepositoryException plaintextExceptionForOldClient = new TeamRepositoryException(
						Messages.getString("VersionedContentService.deletedContent3xClient"), e);
				ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), plaintextExceptionForOldClient, 410);
			} else {
				ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, 410);
			}
		} catch (TeamRepositoryException e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
		} catch (Error e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
			throw e;
		} finally {
			ICounterService counterSvc = getService(ICounterService.class);
			// The method name includes the HTTP method, giving a separate counter for POST.
			String methodName = IVersionedContentService.class.getName() + "." + request.getMethod() + "()";
			LengthCountingInputStream i = in[0];
			if (i != null) {
				IRangeCounter cnt = counterSvc.createRangeCounter(COUNTER_GROUP, methodName, COUNTER_FACET_RCVD);
				counterSvc.updateCounter(cnt, i.bytesRead());
			}
			
			LengthCountingOutputStream o = out[0];
			if (o != null) {
				IRangeCounter cnt = counterSvc.createRangeCounter(COUNTER_GROUP, methodName, COUNTER_FACET_SENT);
				counterSvc.updateCounter(cnt, o.getContentSize());
			}
		}
	}

	/**
	 * Reads a JSON array of versionable handle and content hash pairs from the request
	 * and writes their content statuses as a JSON array to the response.
	 */
	private void performGetStatus(HttpServletRequest request, HttpServletResponse response,
			LengthCountingInputStream[] in, LengthCountingOutputStream[] out) throws TeamRepositoryException,
			IOException {
		// The request stream is wrapped before any reading so every byte parsed is counted as
		// received.
		in[0] = new LengthCountingInputStream(request.getInputStream());
		String encoding = request.getCharacterEncoding();
		if (encoding == null) {
			// Without a declared charset the body is decoded as ISO-8859-1.
			encoding = com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.ISO8859.toString();
		}
		// REPORT makes invalid byte sequences raise an exception instead of being replaced
		// silently.
		InputStreamReader r = new InputStreamReader(in[0],
				Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT));
		JSONArray args = JSONArray.parse(r);
		r.close();
		
		// Each array element is an object with an optional versionableHandle (itemType, itemId,
		// stateId) and a required contentHash string.
		int len = args.size();
		// This limit applies to the JSON array itself; getContentStatus then applies its own limit
		// on the same count.
		if (len > 1024) {
			throw new BadRequestException("Cannot fetch statuses for " + len + " contents at once");
		}
		
		IVersionableHandle[] versionables = new IVersionableHandle[len];
		ContentHash[] hashes = new ContentHash[len];
		for (int i = 0; i < len; i++) {
			JSONObject arg = (JSONObject) args.get(i);
			JSONObject item = (JSONObject) arg.get("versionableHandle");
			// An element without versionableHandle leaves its slot null, which the permission
			// check treats as needing an upload claim by the caller.
			if (item != null) {
				String itemType = (String) item.get("itemType");
				UUID itemId = UUID.valueOf((String) item.get("itemId"));
				UUID stateId = UUID.valueOf((String) item.get("stateId"));
				versionables[i] = (IVersionableHandle) ItemUtil.string2ItemType(itemType).createItemHandle(itemId, stateId);
			}
			hashes[i] = ContentHash.valueOf((String) arg.get("contentHash"));
		}
		
		// The permission-checked variant is used, so denied entries come back as PERMISSION_DENIED
		// rather than failing the request.
		ContentStatusResponse[] statuses = getContentStatus(versionables, hashes);
		JSONArray result = new JSONArray(statuses.length);
		for (int i = 0; i < statuses.length; i++) {
			JSONObject resp = new JSONObject();
			ContentStatusResponse csr = statuses[i];
			ContentStatus status = csr.getContentStatus();
			// Status is sent as the enum ordinal, so reordering the ContentStatus constants would
			// change the numbers clients receive.
			resp.put("contentStatus", status.ordinal());
			if (status == ContentStatus.DELETED) {
				// Only DELETED entries carry deletedBy as a UUID string and deletedDate in
				// milliseconds.
				resp.put("deletedBy", csr.getDeletedBy().getItemId().getUuidValue());
				resp.put("deletedDate", csr.getDeletedDate().getTime());
			}
			result.add(resp);
		}
		
		// The body is encoded as UTF-8 before headers are set, so the exact byte count can be sent
		// as Content-Length.
		byte[] output = result.toString(false).getBytes(
				com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.UTF8.toString());
		response.setStatus(HttpServletResponse.SC_OK);
		ServerHttpUtil.setContentType(com.ibm.team.repository.common.transport.HttpUtil.MediaType.JSON,
				com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.UTF8, response);
		response.setContentLength(output.length);
		// The counting stream is stored in out[0] so perform_POST can record the bytes sent.
		out[0] = new LengthCountingOutputStream(response.getOutputStream());
		out[0].write(output);
		out[0].close();
	}

	/**
	 * Perform an upload operation to put content into the repository.
	 * 
	 * <p>
	 * The content hash, and optionally a predecessor hint hash and the length, are
	 * taken from the query string.
	 * 
	 * @param uri REST API URL
	 * @param request request to put content
	 * @param response response to use
	 * @throws IOException if a communication error occurs with the client
	 */
	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		boolean success = false;
		LengthCountingInputStream in = null;
		try {
			try {
				String[] segments = parseUri(uri);
				// Exactly one segment, the literal content, is accepted.
				if (segments.length != 1 || !segments[0].equals("content")) {
					throw new BadRequestException("Invalid URI: " + uri);
				}

				// Repeated parameters appear as lists, so a repeated hashcode is detected and
				// rejected.
				Map<String, List<String>> parsedQuery = QueryStringUtil.parseQueryString(request.getQueryString());
				
				List<String> hashCodeList = parsedQuery.get("hashcode");
				if (hashCodeList == null || hashCodeList.size() != 1) {
					throw new BadRequestException(NLS.bind("Wrong number of Hash Code parameters; Only 1 is allowed but {0} were given", (hashCodeList == null ? 0 : hashCodeList.size())));				
				}
				ContentHash contentHashCode = ContentHash.valueOf(hashCodeList.get(0));
				
				List<String> predecessorHintHashList = parsedQuery.get("predecessorHintHash");
				ContentHash predecessorHintHash = null;
				if (predecessorHintHashList != null) {
					if (predecessorHintHashList.size() != 1) {
						throw new BadRequestException(NLS.bind("Wrong number of predecessor hint hash parameters; Only 1 is allowed but {0} were given", predecessorHintHashList.size()));
					}
					predecessorHintHash = ContentHash.valueOf(predecessorHintHashList.get(0));
				}
				
				final long length;
				List<String> lengthList = parsedQuery.get("length");
				if (lengthList != null){
					if (lengthList.size() != 1) {
						throw new BadRequestException(NLS.bind("Wrong number of length parameters; Only 1 is allowed but {0} were given", lengthList.size()));
					}
					// An explicit length parameter takes priority over the headers.
					length = Long.parseLong(lengthList.get(0));
				} else {
					// Prefer the Content-Length header over getContentLength()
					String str = request.getHeader("Content-Length");
					if (str != null) {
						// Parsing the header as a long supports lengths beyond the int range that
						// getContentLength can return.
						length = Long.parseLong(str);
					} else {
						length = request.getContentLength();
					}
				}

				in = new LengthCountingInputStream(request.getInputStream());

				// Goes through storeContentNoProperties, so the claim records the placeholder
				// properties value "default" and read-only mode is checked first.
				storeContentNoProperties(contentHashCode, length, predecessorHintHash, in);
				response.setStatus(HttpServletResponse.SC_CREATED);
				success = true;
			} finally {
				// Read up any data left from the client
				byte[] bytes = new byte[8192];
				// If parsing failed before the stream was wrapped, it is wrapped here so the
				// unread body can still be drained and counted.
				if (in == null) {
					in = new LengthCountingInputStream(request.getInputStream());
				}
				try {
					while(in.read(bytes) != -1) {
						// continue
					}
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// Ignore resource close failures
					}
					
					// Closing the output and flushing commits the 201 status only on success; on
					// failure the outer catch blocks write the error.
					if (success) {
						// flush everything up to now so client can see it
						response.getOutputStream().close();
						response.flushBuffer();
					}
				}
			}
		} catch (VersionedContentNotFound e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, 404);
		} catch (VersionedContentDeleted e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, 410);
		} catch (TeamRepositoryException e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
		} catch (Error e) {
			ContentHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
			throw e;
		} finally {
			ICounterService counterSvc = getService(ICounterService.class);
			String methodName = IVersionedContentService.class.getName()+"."+request.getMethod()+"()";
			if (in != null) {
				// Records the bytes read from the client, including those drained after a failure.
				IRangeCounter cnt = counterSvc.createRangeCounter(COUNTER_GROUP, methodName, COUNTER_FACET_RCVD);
				counterSvc.updateCounter(cnt, in.bytesRead());
			}
		}
	}

	private InputStream getInflaterStream(final InputStream in) {
		boolean success = false;
		// true selects raw deflate without a zlib header, matching the deflater made by
		// getDeflaterStream.
		final Inflater inf = new Inflater(true);
		final InflaterInputStream result;
		try {
			// An 8 KiB read buffer; the fill override below controls how input reaches the
			// inflater.
			result = new InflaterInputStream(in, inf, 8192) {
			
				// Remembers that the one extra byte needed at end of input in nowrap mode has
				// already been given.
				boolean providedDummy = false;
				
				/**
				 * At the end of the input, supplies one dummy byte to the inflater;
				 * a further call signals end of file.
				 * 
				 * @throws IOException
				 */
				@Override
                protected void fill() throws IOException {
					if (providedDummy) {
						throw new EOFException();
					}
					
					// buf and len are the protected buffer and length fields of
					// InflaterInputStream.
					len = this.in.read(buf, 0, buf.length);
					if (len == -1) {
						// At end of input one byte of the buffer is passed as the extra input that
						// raw-mode inflation may need to finish; asking for more after that throws
						// EOFException.
						len = 1;
						providedDummy = true;
					}
					inf.setInput(buf, 0, len);
				}
			
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						// A stream built with its own Inflater does not end it on close, so close
						// ends it here to free the native resources.
						inf.end();
					}
				}
			};
			
			success = true;
		} finally {
			// If the anonymous subclass could not be built, nothing owns the inflater, so it is
			// ended here.
			if (!success) {
				// In case of a failure the stream isn't created 
				// So the associated inflater isn't linked any more and is never closed
				// It has to be explicitly closed
				inf.end();
			}
		}
		
		return result;
	}

	private DeflaterOutputStream getDeflaterStream(OutputStream out) {
		boolean success = false;
		// Best compression in raw mode, so stored DEFLATE content has no zlib header and must be
		// read back with getInflaterStream rather than GZIPInputStream.
		Deflater def = new Deflater(Deflater.BEST_COMPRESSION, true);
		DeflaterOutputStream result;
		try {
			result=	new DeflaterOutputStream(out, def, 8192) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						// As with the inflater, a Deflater passed in is not ended by
						// DeflaterOutputStream.close, so it is ended here.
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
	 * Checks read permission and returns the expanded, uncompressed length, throwing
	 * VersionedContentNotFound for an unknown hash and VersionedContentDeleted for deleted
	 * content. It runs in a read transaction.
	 */
	public long getContentLength(final IVersionableHandle v, final ContentHash contentHash) throws TeamRepositoryException {
		if (contentHash == null) {
			throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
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
	 * The same as getContentLength without a handle or permission check.
	 */
	public long getContentLengthTrusted(final ContentHash contentHash) throws TeamRepositoryException {
		if (contentHash == null) {
			throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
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
	
	/**
	 * A runnable that just returns the mediator it is given, so a mediator can be taken out of
	 * runInTransaction and used after that call returns.
	 */
	private static final IRepositoryRunnable<IRepositoryDataMediator> mediatorFetcher = new IRepositoryRunnable<IRepositoryDataMediator>() {			
		public IRepositoryDataMediator run(IRepositoryDataMediator txMediator) throws TeamRepositoryException { return txMediator; }
	};

	private <T> T runInPossiblyExistingTransaction(boolean txnType, IRepositoryRunnable<T> r) throws TeamRepositoryException {
		IInternalTransactionService txnSvc = getInternalTransactionService();
		// Worked cases: type 1, or type 2 with a write request, goes through
		// runInTransaction(txnType, r). Any other type, or type 2 with a read request, takes a
		// mediator from a read-mode runInTransaction call and runs r on it after that call has
		// returned.
		int currentType = txnSvc.currentTransactionType();
		// Types 1 and 2 (the latter only when txnType is false) get their own transaction;
		// otherwise the current mediator is reused
		if (currentType != 1 && (currentType != 2 || txnType))
		{
			IRepositoryDataMediator mediator = txnSvc.runInTransaction(true, mediatorFetcher);
			return r.run(mediator);
		} else {
			return txnSvc.runInTransaction(txnType, r);
		}
	}

	/**
	 * Skips the permission check but still logs the access when a handle is given, then copies the
	 * decoded content into out.
	 */
	public void fetchContentTrusted(final IVersionableHandle v, final ContentHash contentHash, final OutputStream out) throws TeamRepositoryException {
		if (out == null) {
			throw new IllegalArgumentException(OUTPUT_STREAM_IS_NULL_ERROR);
		}
		if (contentHash == null) {
			throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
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
	
	/**
	 * Checks permission against the handle, or against the caller's upload claim when the handle
	 * is null, then logs and copies the decoded content to out.
	 */
	public void fetchContent(final IVersionableHandle v, final ContentHash contentHash, final OutputStream out) throws TeamRepositoryException {
		if (v != null && ! v.hasStateId()) {
			throw new IllegalArgumentException("Versionable handle must have state id");
		}
		if (out == null) {
			throw new IllegalArgumentException(OUTPUT_STREAM_IS_NULL_ERROR);
		}
		if (contentHash == null) {
			throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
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
	 * Like fetchContentTrusted but streams through the provider, which learns the length first and
	 * may return null to discard the bytes.
	 */
	public void fetchContentWithProviderTrusted(final IVersionableHandle v, final ContentHash contentHash, final IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider) throws TeamRepositoryException {
		if (provider == null) {
			throw new IllegalArgumentException();
		}
		if (contentHash == null) {
			throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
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
	
	/**
	 * The permission-checked provider variant, used by the HTTP GET path.
	 */
	public void fetchContentWithProvider(final IVersionableHandle v, final ContentHash contentHash, final IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider) throws TeamRepositoryException {
		if (v != null && ! v.hasStateId()) {
			throw new IllegalArgumentException("Versionable handle must have state id");
		}
		if (provider == null) {
			throw new IllegalArgumentException();
		}
		if (contentHash == null) {
			throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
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
	 * Stores content with no properties; the claim records the literal "default" as its properties
	 * value.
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
		
		// The claim records the SHA-256 of the properties bytes in encoded form, which
		// validateNewlyUploadedContent later compares with the properties hash computed from the
		// saved versionable.
		String propertiesHash;
		try {
			propertiesHash = StringCoder.encode(MessageDigest.getInstance("SHA-256").digest(contentProperties));
		} catch (NoSuchAlgorithmException e) {
			throw new InternalRepositoryException(e);
		}
		storeContent(hash, length, predecessorHintHash, in, propertiesHash);
	}
	
	/**
	 * Shared by both public storeContent variants: validates arguments, rejects lengths above
	 * MAX_CONTENT_SIZE, then stores in a write transaction as a normal upload with forImport
	 * false, so a contributor claim is written first.
	 */
	void storeContent(final ContentHash hash, final long length,
			final ContentHash predecessorHintHash, final InputStream in,
			final String propertiesHash) throws TeamRepositoryException {
		
		if (in == null) {
			throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
		}
		if (length < 0) {
			throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
		}
		if (hash == null) {
			throw new IllegalArgumentException();
		}
		// The limit is checked before any bytes are read, so an oversized upload is refused
		// without consuming its body here.
		if (length > MAX_CONTENT_SIZE) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("VersionedContentService.ContentTooLarge"), Long.valueOf(length), new Object[] {Long.valueOf(MAX_CONTENT_SIZE)})); 
		}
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

	/**
	 * mkdirs also creates missing parents; a path that exists but is not a directory is an error.
	 */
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

	/**
	 * Writability is checked at configuration time so later temp file creation is less likely to
	 * fail mid-upload.
	 */
	private static void canWriteInDirectory(File dirName) {
		if (! dirName.canWrite()) {
			String message = NLS.bind(Messages.getString("VersionedContentService.ReadOnlyTempDirectory"), dirName); //$NON-NLS-1$
			throw new RuntimeException(message);
		}
	}

	/**
	 * Example: 4 KiB returns true at once; 10 MiB with a 5 MiB maximum returns false; 1 MiB with a
	 * 16 MiB maximum and 50 MiB free returns false, because 1% of 50 MiB is 512 KiB.
	 */
	private boolean okToBufferInMemory(long length) {
		if (length <= SMALL_ENOUGH_TO_BUFFER_INMEMORY) {
			// Small content is always buffered in memory
			return true;
		} else if (length > MAXIMUM_IN_MEMORY_SIZE) {
			return false;
		}
		// Runtime.freeMemory reports free space in the heap as currently sized, not the most the
		// heap could grow to.
		long freeMemory = Runtime.getRuntime().freeMemory();
		// okay with a 1% limit 
		long onePct = freeMemory / 100;
		return length <= onePct;
	}

	private int getLengthForInitialCompress(long length) {
		// The sample for the compression test is at most 8 KiB, and never longer than the content.
		return (int) Math.min(length, 8192);
	}

	/**
	 * Deflates a sample of up to 8 KiB from the start of the stream and returns true when the
	 * compressed-to-sample ratio is at or below MINIMUM_DELTA_COMPRESSION_RATIO. Example: 8192
	 * bytes deflating to 3000 gives 0.366, which passes a 0.5 threshold. mark and reset put the
	 * sample back, so the caller still reads the whole stream.
	 */
	private boolean shouldGZipCompressContent(UnsynchronizedBufferedInputStream in, long length)
		throws IOException {
		if (in == null) {
			throw new IllegalArgumentException(INPUT_STREAM_IS_NULL_ERROR);
		}
		if (! USE_GZIP_COMPRESSION) {
			return false; // no compression needed
		}
		
		int toRead = getLengthForInitialCompress(length);
		UnsynchronizedByteArrayOutputStream byteOut = new UnsynchronizedByteArrayOutputStream(toRead); 
		byte[] rawBuffer = new byte[toRead];
		// The read limit is two bytes more than the sample, so reset still works after exactly
		// toRead bytes.
		in.mark(toRead+2);
		for (int off = 0; off != toRead; ) {
			int read = in.read(rawBuffer, off, toRead - off);
			// The declared length promised at least this many bytes, so an early end of stream is
			// an error.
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
		double compressionRatio = ((double) gzippedLength) / toRead;
		// The same threshold as delta compression is used to decide whether deflating is worth
		// doing.
		if (compressionRatio <= MINIMUM_DELTA_COMPRESSION_RATIO) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stores one upload. Non-import uploads claim the content for the contributor first; the hint
	 * must then exist and not be deleted, while imports silently ignore a deleted hint. Existing
	 * deleted rows are purged; content already present is only read and hash-checked; otherwise
	 * the content goes to a compressing path or is stored raw. Every path consumes the whole
	 * stream and compares the computed hash with the requested one.
	 */
	private void internalStoreContent(ContentHash hash, long length, ContentHash predecessorHintHash, 
			String propertiesHash, InputStream in, IRdbRepositoryDataMediator txMediator, boolean forImport, boolean writtenClaimThisTransaction) 
			throws IOException, TeamRepositoryException {
		
		in = new LengthCheckingInputStream(in, length);
		// Every byte read from here on updates the digest, which checkHashesMatch compares after
		// the stream is fully consumed.
		DigestComputingInputStream inHashComputed = ContentHash.getDigestComputingStream(in);

		if (! forImport) {
			// The claim is written even when identical content already exists, so the contributor
			// can refer to it later.
			claimContentBeforeUpload(hash, propertiesHash, txMediator);
			writtenClaimThisTransaction = true;
		} 

		ArrayList<ContentHash> infosToFetch = new ArrayList<ContentHash>(2);
		infosToFetch.add(hash);
		if (predecessorHintHash != null) {
			infosToFetch.add(predecessorHintHash);
		}
		// One query fetches the metadata for both the new hash and the hint.
		Map<ContentHash, ContentInfo> infos = fetchContentInfos(infosToFetch, txMediator);
		ContentInfo predecessorInfo = null;
		if (predecessorHintHash != null) {
			predecessorInfo = infos.get(predecessorHintHash);
			// For uploads a missing or deleted hint is an error; imports only drop a deleted hint
			// and keep a live one.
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
			// Deleted content is stored without a predecessor, so its rows are removed with the IS
			// NULL variant, making room for the new upload under the same hash.
			deleteContentRows(hash, null, txMediator);
			cInfo = null;
		}
		// Content already stored needs no write, but the stream is still read fully so the hash
		// can be checked.
		if (cInfo != null) {
			byte[] buf = new byte[8192];
			// consume the contents and then check hash is as expected
			while (inHashComputed.read(buf) != -1);
			checkHashesMatch(hash, inHashComputed);
		} else if (length != 0L && (USE_GZIP_COMPRESSION 
				|| (useDeltaCompression(length) && (predecessorInfo != null && length >= MINIMUM_DELTA_COMPRESSION_SIZE)))) {
			// Empty content and uploads with compression impossible skip this branch. Example:
			// gzip off, delta on, with a 1 MB upload, a live hint and a 100 KB minimum goes here;
			// the same upload without a hint is stored raw.
			if (okToBufferInMemory(length)) {
				internalStoreContentMemoryBuffer(hash, length, predecessorInfo, inHashComputed, txMediator, writtenClaimThisTransaction);
			} else {
				internalStoreContentFileBuffer(hash, length, predecessorInfo, inHashComputed, txMediator, writtenClaimThisTransaction);
			}
		} else {
			// persistStream reads the digest stream while inserting, so the hash can only be
			// compared after the insert; a mismatch is reported after the rows were written in
			// this transaction.
			persistStream(inHashComputed, hash, length, length, null,  CompressionMethod.RAW, false, true, writtenClaimThisTransaction, txMediator);
			// consume the contents and then check hash is as expected
			byte[] buf = new byte[8192];
			while (inHashComputed.read(buf) != -1);
			checkHashesMatch(hash, inHashComputed);
		}			
	}

	/**
	 * Writes storedLength bytes as chunk rows numbered from 0, each at most MAX_CHUNK_SIZE and
	 * carrying the same metadata. Example: 2.5 MiB with 1 MiB chunks gives rows 0, 1 and 2 holding
	 * 1, 1 and 0.5 MiB. Delta content also gets its claim on the base once the rows are in.
	 */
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
			// The first condition makes empty content produce exactly one row with sequence 0, so
			// metadata queries on sequence 0 still find it.
			for (long pos = 0; (storedLength == 0 && pos == 0) || pos < storedLength; pos += blockSize) {
				// The last chunk is the remainder; the cast is safe because the result is never
				// larger than the int blockSize.
				int currentChunkSize = (int) Math.min(blockSize, storedLength - pos);
				try {
					ps.setString(1, hash.toString());
					ps.setInt(2, seq);
					ps.setLong(3, storedLength);
					// Column 3 holds the stored length and column 4 the expanded length; they
					// differ for deflated, delta and deletion rows.
					ps.setLong(4, realLength);
					ps.setInt(5, method.columnValue());
					if (deltaPredecessor == null) {
						ps.setNull(6, Types.CHAR);
					} else {
						ps.setString(6, deltaPredecessor.toString());
					}
					ps.setInt(7, deleted ? 1 : 0);
					// The limiting wrapper lets the driver read only this chunk's bytes, so the
					// next chunk continues from the same position in the shared stream.
					ps.setBinaryStream(8, new LengthLimitedInputStream(in, currentChunkSize), currentChunkSize);
					if (provider.executeUpdate(ps) != 1) {
						throw new TeamRepositoryException("Expected 1 row to be inserted");
					}
				} catch (SQLException e) {
					// A duplicate key on the first chunk means identical content was already
					// stored, for example by a concurrent upload, so nothing more is written and
					// no delta claim is added. A duplicate on a later chunk is an error.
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
		// After the last chunk the stream must be at its end; a leftover byte means the driver did
		// not consume exactly the lengths given.
		if (in.read() != -1) {
			String message = "Internal Error: The JDBC driver did not read all the supplied data. This is an unexpected state for this transaction. Please contact Examplesoft Support."; //$NON-NLS-1$
			getLog().error(message);
			throw new IllegalStateException(message);
		}
		// The delta claim is added only after all rows exist, so the base is claimed only for
		// stored deltas.
		if (method == CompressionMethod.DELTA) {
			addDeltaClaim(deltaPredecessor, hash, checkDeltaClaim, writtenClaimThisTransaction,
					txMediator);
		}
	}

	/**
	 * Records the child hash as a claimer of its base with type DELTA_PARENT, so the base can be
	 * found when it is deleted. Unless told to skip, it then re-reads the base and fails if the
	 * base has gone missing or been deleted. The check is skipped when checkDeltaClaim is false,
	 * or when this transaction already wrote a claim on a row-versioned database.
	 */
	private void addDeltaClaim(ContentHash deltaPredecessor,
			ContentHash claimer, boolean checkDeltaClaim, boolean writtenClaimThisTransaction,
			IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
		// Argument order: the base is the claimed hash and the child hash string is the claimer
		// id, which FIND_DELTA_CHILDREN_STMT depends on.
		claimContent(deltaPredecessor, claimer.toString(), ClaimerType.DELTA_PARENT, null, txMediator);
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


	private void claimContentBeforeUpload(ContentHash hash, String propHash,
			IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
		// The contributor's UUID string is the claimer id, and the properties hash from the upload
		// goes into the claim row.
		claimContent(hash, getAuthenticatedContributor().getItemId().getUuidValue(), ClaimerType.CONTRIBUTOR, propHash, txMediator);
	}

	
	/**
	 * Inserts one claim row using the transaction timestamp, so all claims written in one
	 * transaction share the same claimed date.
	 */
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
			Timestamp t = IRowReceiver.Locator.getRowReceiver(c, txMediator.getDependencies()).transactionTime();
			provider.setTimestampArg(ps, 4, t);
			// A null properties hash, as used for delta claims, is bound as SQL NULL.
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
    
    /**
     * Hands decoded content to an external receiver together with its expanded length; delta rows
     * are first rebuilt from their base.
     */
    private class ContentToReceiver extends AbstractContentReceiver {
        final IServerSideVersionedContentService.IVersionedContentReceiver receiver;
        public ContentToReceiver(ContentHash hash, IServerSideVersionedContentService.IVersionedContentReceiver receiver, IRdbRepositoryDataMediator contentMediator) {
            super(hash, contentMediator);
            this.receiver = receiver;
        }
        
        @Override
        public void receiveContent(ContentInfo info, InputStream in)
                throws TeamRepositoryException {
            // The superclass call records the metadata and enforces a single call for the expected
            // hash, which postProcess relies on.
            super.receiveContent(info, in);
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

    /**
     * Copies decoded content straight into a caller's stream; delta rows are rebuilt on the way
     * through uncompressToStream.
     */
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
                if (info.compressionMethod == CompressionMethod.DELTA) {
                    uncompressToStream(output, contentMediator, info, in);
                }
                else {
                    // Copies in 8 KiB blocks until the stream ends; deflated or gzipped content
                    // has already been inflated by fetchContent.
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

    /**
     * Always throws; the declared return type lets callers write "throw logAndThrow(...)" to show
     * the compiler that control stops there.
     */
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
        // Only hashes that have rows appear in the map, so callers treat a missing key as not
        // found. A capacity of size * 4 / 3 avoids rehashing at the default 0.75 load factor.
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
        // Passes the open IN statement and the hash strings to the block query helper, which
        // supplies the parameters for the IN list.
        ResultSet rs = QueryByBlocksFactory.exec(txMediator.getTxConnection(), currentStatement, null,
                params, null);
        try {
            // The parameter array is dropped as soon as the query has run.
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
                // Null in the predecessor column gives a null deltaPredecessor, which callers read
                // as no base.
                info.deltaPredecessor = ContentHash.valueOf(rs.getString(5));
                info.deleted = rs.getInt(6) != 0;
            }
            rs.close();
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
        // The digest is only final after the whole stream was read, so every caller reads to end
        // of stream first.
        if (!contentHashCode.equals(ContentHash.valueOf(inHashComputed
                .getFinalDigest()))) {
            throw new TeamRepositoryException("Hash mismatch");
        }
    }

    /**
     * Stores content of up to MAXIMUM_IN_MEMORY_SIZE from a heap array. Example with 100000 bytes,
     * deflate 60000 (0.6), a 0.5 threshold and a live predecessor: deflate alone is not good
     * enough, so a delta is tried; a 5000-byte delta is stored as DELTA, while a 55000-byte delta
     * fails the ratio and the 60000 deflated bytes are stored. Raw is the last resort.
     */
    private void internalStoreContentMemoryBuffer(final ContentHash hash,
            final long length, final ContentInfo predecessorInfo,
            final DigestComputingInputStream in,
            IRdbRepositoryDataMediator txMediator,
            final boolean writtenClaimThisTransaction) throws IOException,
            TeamRepositoryException {
        // The whole content is read into one array before any choice is made; okToBufferInMemory
        // bounds its size.
        byte[] content = new byte[(int) length];
        int read = 0;
        while (read != content.length) {
            int r = in.read(content, read, content.length - read);
            read += r;
        }
        // One more read after the exact length takes the wrapped streams to end of input before
        // the digest is compared.
        in.read();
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
            // The deflated size is compared with the expanded length; a ratio above 1 means
            // deflate made the data larger.
            double ratio = ((double) gzippedBytes.length) / length;
            // Deflated bytes are stored at once when they are smaller and a delta cannot or need
            // not beat them: delta is off, there is no predecessor, the content is below the
            // minimum, or deflate already meets the ratio.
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
        if (useDeltaCompression(length)
                && length >= MINIMUM_DELTA_COMPRESSION_SIZE && predecessorInfo != null) {
            // If the predecessor is itself a delta, its base is used instead, so every delta is
            // against content that is stored whole.
            ContentHash baseContentHash = predecessorInfo.deltaPredecessor;
            if (baseContentHash == null) {
                baseContentHash = predecessorInfo.hash;
            }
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
                // The base is fetched with allowDeleted true, so a deleted base raises
                // VersionedContentDeleted; postProcess reports a base with no rows as not found.
                fetchContent(baseContentHash, receiver, txMediator, true, false);
                receiver.postProcess();
                // The receiver is disposed right away and nulled so the finally block does not
                // dispose it a second time.
                receiver.dispose();
                receiver = null;
                long deltaLength = delta[0].getLength();
                double compressionRatio = (double) deltaLength
                        / content.length;
                // A delta is stored only if it meets the ratio, beats the deflated size when one
                // was computed, and is smaller than the content.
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
                    // The delta's resources are released in every case, including after
                    // persistStream has read from it.
                    if (delta[0] != null) {
                        delta[0].dispose();
                    }
                }
            }
        }
        // The deflated form computed earlier is used when no delta was chosen and it is still
        // smaller than the content.
        if (gzippedBytes != null && gzippedBytes.length < length) {
            UnsynchronizedByteArrayInputStream gzippedStream = new UnsynchronizedByteArrayInputStream(
                    gzippedBytes);
            persistStream(gzippedStream, hash, gzippedBytes.length, length,
                    null, CompressionMethod.DEFLATE, false, true,
                    writtenClaimThisTransaction, txMediator);
            return;
        }
        persistStream(new UnsynchronizedByteArrayInputStream(content), hash,
                length, length, null, CompressionMethod.RAW, false, true,
                writtenClaimThisTransaction, txMediator);
    }

    private File createTempContentFile() throws IOException,
            TeamRepositoryException {
        try {
            // Files get the content prefix and the tmp suffix inside compressionTempDir; callers
            // delete them.
            return File.createTempFile(
                    TEMP_CONTENT_FILE_PREFIX, "tmp", compressionTempDir); //$NON-NLS-1$
        } catch (IOException io) {
            // When the directory has vanished, the error names the configuration key instead of
            // passing on the raw IOException.
            if (!compressionTempDir.exists()) {
                throw new TeamRepositoryException(NLS.bind(Messages
                        .getString("VersionedContentService.0"), //$NON-NLS-1$
                        FILE_CONTENT_SERVICE_TEMPDIR, new Object[0]));
            } else {
                throw io;
            }
        }
    }

    /**
     * Stores content too large for the heap in a single pass over the stream, using a temp file
     * when needed. If a sample deflates well, all bytes are deflated into a file first. A delta
     * against the base is tried next, reading either the live stream, with a deflater measuring
     * its size on the side, or the inflated file. The smallest acceptable form among DELTA,
     * DEFLATE and RAW is then stored, and the temp file is always deleted.
     */
    private void internalStoreContentFileBuffer(final ContentHash hash,
            final long length, final ContentInfo predecessorInfo,
            final DigestComputingInputStream in,
            final IRdbRepositoryDataMediator txMediator,
            final boolean writtenClaimThisTransaction) throws IOException,
            TeamRepositoryException {
        File outputFile = null;
        // -1 means no deflated size is known yet; a deflated store is only considered once it has
        // a real value.
        long gzippedLen = -1;
        // true when outputFile holds deflated bytes instead of the raw content.
        boolean fileGZipped = false;
        // Starts as the digest stream and becomes the buffered wrapper when the sample test runs,
        // so later reads continue after the sampled bytes.
        InputStream contentToPersist = in;
        try {

            FileOutputStream out = null;

            try {
                if (USE_GZIP_COMPRESSION) {
                    // The buffer equals the sample size, so mark and reset in
                    // shouldGZipCompressContent stay inside it.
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
                            // Closing the deflater finishes the file; out is nulled because
                            // closing gzOut has already closed the file stream.
                            gzOut.close();
                            gzOut = null;
                            out = null;
                        }
                        // The whole content has gone through the digest, so the hash can be
                        // checked now.
                        checkHashesMatch(hash, in);
                        gzippedLen = outputFile.length();
                        fileGZipped = true;
                        double ratio = ((double) gzippedLen) / length;
                        // The same rule as the in-memory path: deflated bytes are stored at once
                        // unless a delta might do better.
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
                // Delta is attempted only when enabled for this length, a predecessor is known and
                // the content reaches the minimum size.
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
                    // No file yet means the content has not been read, so the delta computation
                    // consumes the live stream.
                    if (outputFile == null) {
                        if (USE_GZIP_COMPRESSION) {
                            
                            // Counts deflated bytes written to a discarding stream, measuring
                            // deflate size in the same pass without storing anything.
                            cOut = new LengthCountingOutputStream(
                                    NullOutputStream.INSTANCE);
                            boolean success = false;
                            gzOut = getDeflaterStream(cOut);
                            try {
                            // The tee feeds each byte read by the delta computation into the
                            // measuring deflater as well.
                            toPersistStream = new TeeInputStream(
                                    contentToPersist, new OutputStream[] { gzOut });
                            success = true;
                            } finally {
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
                        // The file holds deflated bytes, so it is read through the inflater to
                        // give the raw content to the delta computation.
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
                        // A file already present means the hash was checked, and it tells the
                        // callback not to check it again.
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
                                    // Stream input was fully consumed by the delta computation, so
                                    // end of input and the hash are checked here.
                                    if (contentFile[0] == null) {
                                        if (in.read() != -1) {
                                            throw new IllegalStateException();
                                        }
                                        checkHashesMatch(hash, in);
                                    }

                                    // Long.MAX_VALUE when no deflate size was measured, so the
                                    // comparison below never rejects the delta on that ground.
                                    long gzLen = Long.MAX_VALUE;
                                    if (gzOut != null) {
                                        // finish flushes the rest of the compressed data so the
                                        // count is complete before it is compared.
                                        gzOut.finish();
                                        gzLen = cOut.getContentSize();
                                    }
                                    long deltaLength = delta[0].getLength();
                                    double compressionRatio = (double) deltaLength
                                            / length;

                                    if (compressionRatio <= MINIMUM_DELTA_COMPRESSION_RATIO
                                            && deltaLength < length
                                            && deltaLength < gzLen) {
                                        // A null contentFile tells the code after fetchContent
                                        // that the delta won.
                                        contentFile[0] = null;
                                        newContentSource.close();
                                        newContentSource = null;
                                    } else {
                                        if (contentFile[0] == null) {
                                            // The delta lost and the content came from the stream,
                                            // so it is saved to a file to be stored raw or
                                            // deflated afterwards.
                                            contentFile[0] = newContentSource
                                                    .writeStreamToFile();
                                            newContentSource = null;
                                        } else {
                                            // The delta lost and the content is already in the
                                            // deflated file, so only the inflating source is
                                            // closed.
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
                        // Fetching the base drives the callback, which computes the delta while
                        // the base is available.
                        fetchContent(baseContentHash, receiver, txMediator,
                                true, false);

                        File notDCCompressedFile = contentFile[0];
                        if (notDCCompressedFile != null) {
                            // outputFile now names any file written by the callback, so the outer
                            // finally deletes it.
                            outputFile = notDCCompressedFile;
                        }
                        receiver.postProcess();
                        receiver.dispose();
                        receiver = null;
                        // A null file means the delta was chosen and is stored as DELTA against
                        // the base.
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
                        // The measured size becomes the deflated length used by the store decision
                        // below; the file written by the callback holds raw bytes in this case.
                        if (cOut != null) {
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
                // gzippedLen is set only when a file exists, so outputFile is never null in this
                // branch.
                if (gzippedLen != -1 && gzippedLen < length) {
                    // Use gzipped output
                    InputStream sourceStream = new FileInputStream(outputFile); 
                    try {
                        // A raw file is deflated on the fly with the same settings used to measure
                        // gzippedLen, so the bytes stored should total exactly that length, which
                        // persistStream checks.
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
                        // The stream must be fully consumed by the store; a leftover byte means
                        // the lengths disagree.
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
                    // With a file, the raw bytes are read from it, inflating first when the file
                    // was deflated; otherwise the remaining live stream is stored directly.
                    if (outputFile != null) {
                        toStore = new FileInputStream(outputFile);
                        boolean success = false;
                        try {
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
                        toStore = contentToPersist;
                    }
                    try {
                        persistStream(toStore, hash, length, length, null,
                                CompressionMethod.RAW, false, true,
                                writtenClaimThisTransaction, txMediator);
                        if (toStore.read() != -1) {
                            throw new IllegalStateException();
                        }
                    } finally {
                        if (mustClose) {
                            toStore.close();
                        }
                    }
                    if (outputFile == null) {
                        // The live stream was only fully read by persistStream, so its hash is
                        // checked after the store.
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
                // The temp file is removed on every exit, whether success, delta choice or
                // exception.
                outputFile.delete();
            }
        }
    }

    /**
     * Copies decoded content to a stream. fetchContent runs with allowDeleted true, so deleted
     * content raises VersionedContentDeleted, and postProcess turns a missing row into
     * VersionedContentNotFound.
     */
    private void doRetrieveContent(ContentHash hash, OutputStream outStream,
            IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        ContentDirectToStream callback = new ContentDirectToStream(hash,
                outStream, txMediator);
        try {
            fetchContent(hash, callback, txMediator, true, false);
            callback.postProcess();
        } finally {
            callback.dispose();
        }
    }

    /**
     * The same flow for a provider that chooses the target stream once the expanded length is
     * known.
     */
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

    /**
     * The same flow for a receiver that is handed the decoded input stream together with the
     * length.
     */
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

    /**
     * Receiver variant with no permission check; the access is still logged when a handle is
     * given.
     */
    @Override
    public void fetchContentWithReceiverTrusted(final IVersionableHandle v,
            final ContentHash hash,
            final IServerSideVersionedContentService.IVersionedContentReceiver receiver)
            throws TeamRepositoryException {
        if (receiver == null) {
            throw new IllegalArgumentException();
        }
        if (hash == null) {
            throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
        }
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
    /**
     * Takes the base content as a random-access source and applies the delta stream to it, writing
     * the rebuilt bytes to out.
     */
    private class DeltaUncompressContent extends ContentToRandomAccessContentSource {
        private final InputStream deltaStream;
        private final OutputStream out;


        public DeltaUncompressContent(ContentHash deltaPredecessorHash, InputStream deltaStream, OutputStream out) {
            // The receiver's own mediator is null; the base rows are read by fetchContent using
            // the mediator passed to that call.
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
    
    
    /**
     * Rebuilds content lazily: the receiver gets a stream that decodes the delta against the base
     * as it is read, together with the original expanded length.
     */
    private class UndeltaStreamReceiver extends ContentToRandomAccessContentSource {
        private final IServerSideVersionedContentService.IVersionedContentReceiver receiver;
        private final InputStream deltaStream;
        private final long length;

        public UndeltaStreamReceiver(ContentHash contentHash, IServerSideVersionedContentService.IVersionedContentReceiver receiver, InputStream deltaStream, long length) throws InternalRepositoryException {
            super(contentHash, null);
            if (receiver == null)
                throw new InternalRepositoryException("Receiver cannot be null"); //$NON-NLS-1$
            this.receiver = receiver;
            this.deltaStream = deltaStream;
            this.length = length;
        }
        
        @Override
        protected void handleContent(RandomAccessContentSource parentSource) throws TeamRepositoryException {
            InputStream uncompressed = ContentStorageDelta.getUncompressedStream(parentSource, deltaStream);
            receiver.receiveContent(length, uncompressed);
        }
    }

    /**
     * Receiver variant with permission check and access logging, the same checks as fetchContent.
     */
    @Override
    public void fetchContentWithReceiver(final IVersionableHandle v, final ContentHash hash, final IServerSideVersionedContentService.IVersionedContentReceiver receiver) throws TeamRepositoryException {
        if (v != null && !v.hasStateId()) {
            throw new IllegalArgumentException("Versionable handle must have state id");
        }
        if (receiver == null) {
            throw new IllegalArgumentException();
        }
        if (hash == null) {
            throw new IllegalArgumentException(CONTENT_IS_NULL_ERROR);
        }
        runInPossiblyExistingTransaction(true, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
                checkPermissions(v, hash, rdbMediator);
                logAccess(v, hash, rdbMediator);
                doRetrieveContent(hash, receiver, rdbMediator);
                return null;
            }
        });
    }

   
    /**
     * Rebuilds delta-compressed content from its delta predecessor and writes it to the given stream.
     */
    private void uncompressToStream(OutputStream out, IRdbRepositoryDataMediator contentMediator, ContentInfo contentInfo, InputStream contentStream) throws IOException, TeamRepositoryException,
        FileNotFoundException {
        // Null checks come first, then the stored method must be DELTA and the base hash must be
        // known.
        if (out == null) 
            throw new IllegalArgumentException(OUTPUT_STREAM_IS_NULL_ERROR);

        if (contentInfo.compressionMethod != CompressionMethod.DELTA) {
            throw new IllegalArgumentException("Content was not stored delta compressed"); //$NON-NLS-1$
        }
        if (contentInfo.deltaPredecessor == null) {
            throw new IllegalArgumentException("Delta parent of content is null"); //$NON-NLS-1$
        }
        DeltaUncompressContent undeltaCallback = new DeltaUncompressContent(contentInfo.deltaPredecessor, contentStream, out);
        try {
            // allowDeleted false turns a deleted base into an InternalRepositoryException, since
            // internalDeleteContent rewrites children before deleting a base, so a live delta
            // should never point at a deleted base.
            fetchContent(contentInfo.deltaPredecessor, undeltaCallback, contentMediator, false, false);
            undeltaCallback.postProcess();
        } finally {
            undeltaCallback.dispose();
        }
    }
    
    
    
    /**
     * Rebuilds delta-compressed content from its delta predecessor and hands it to the given provider.
     */
    private void uncompressToProvider(IServerSideVersionedContentService.IVersionedContentOutputStreamProvider provider, IRdbRepositoryDataMediator contentMediator, ContentInfo contentInfo, InputStream contentStream) throws IOException, TeamRepositoryException,
        FileNotFoundException {
        if (provider == null)
            throw new IllegalArgumentException();
        if (contentInfo.compressionMethod != CompressionMethod.DELTA) {
            throw new IllegalArgumentException("Content was not stored delta compressed"); //$NON-NLS-1$
        }
        if (contentInfo.deltaPredecessor == null) {
            throw new IllegalArgumentException("Delta parent of content is null"); //$NON-NLS-1$
        }
        // The provider receives the child's expanded length, not the stored delta length.
        DeltaUncompressContentToProvider undeltaCallback = new DeltaUncompressContentToProvider(contentInfo.deltaPredecessor, contentStream, provider, contentInfo.size);
        try {
            fetchContent(contentInfo.deltaPredecessor, undeltaCallback, contentMediator, false, false);
            undeltaCallback.postProcess();
        } finally {
            undeltaCallback.dispose();
        }
    }
    
    
    private void uncompressToCallback(IServerSideVersionedContentService.IVersionedContentReceiver receiver, IRdbRepositoryDataMediator contentMediator, ContentInfo info, InputStream deltaStream) throws TeamRepositoryException {
        if (info.compressionMethod != CompressionMethod.DELTA) {
            throw new IllegalArgumentException("Content was not stored delta compressed"); //$NON-NLS-1$
        }
        if (info.deltaPredecessor == null) {
            throw new IllegalArgumentException("Delta parent of content is null"); //$NON-NLS-1$
        }
        // Passes info.size so the receiver learns the length of the rebuilt content.
        UndeltaStreamReceiver undeltaCallback = new UndeltaStreamReceiver(info.deltaPredecessor, receiver, deltaStream, info.size);
        try {
            fetchContent(info.deltaPredecessor, undeltaCallback, contentMediator, false, false);
            undeltaCallback.postProcess();
        } finally {
            undeltaCallback.dispose();
        }
    }
    
    
    /**
     * Reads every chunk row of the hash in order. The first row supplies the metadata, and unless
     * fetchEvenIfDeleted is true a deleted row is refused: allowDeleted picks
     * VersionedContentDeleted over an internal error. The chunks are joined into one stream, GZIP
     * or DEFLATE rows are inflated, and raw or delta bytes pass through unchanged. With no rows
     * the receiver is never called, and its postProcess decides what that means.
     */
    private void fetchContent(ContentHash hash, AbstractContentReceiver receiver, IRdbRepositoryDataMediator txMediator, boolean allowDeleted, boolean fetchEvenIfDeleted) throws TeamRepositoryException {
        PreparedStatement ps = null;
        try {
            ps = txMediator.getTxConnection().prepareStatement(SELECT_CONTENT_STMT);
            ps.setString(1, hash.toString());
            ResultSet rs = ps.executeQuery();
            try {
                if (rs.next()) {
                    ContentInfo info = new ContentInfo();
                    info.hash = hash;
                    info.compressedSize = rs.getLong(2);
                    info.size = rs.getLong(3);
                    info.compressionMethod = CompressionMethod.getCompressionMethod(rs.getInt(4));
                    info.deltaPredecessor = ContentHash.valueOf(rs.getString(5));
                    info.deleted = rs.getInt(6) != 0;
                    if (!fetchEvenIfDeleted && info.deleted) {
                        if (allowDeleted) {
                            throw new VersionedContentDeleted(Messages.getString("VersionedContentService.4"), hash); //$NON-NLS-1$
                        }
                        else {
                            throw new InternalRepositoryException(hash.toString() + " has been deleted"); //$NON-NLS-1$
                        }
                    }
                    InputStream cin = null;
                    InputStream contentStream = rs.getBinaryStream(7);
                    try {
                        // A null BLOB column, such as a zero-length chunk, is read as an empty
                        // stream.
                        if (contentStream == null) {
                            contentStream = EmptyInputStream.instance;
                        }
                        // Later rows are fetched lazily as this stream reaches the end of each
                        // chunk; the result set stays open until the receiver is done.
                        cin = new ConcatenatedResultSetInputStream(rs, 7, contentStream);
                        if (info.compressionMethod == CompressionMethod.GZIP) {
                            cin = new GZIPInputStream(cin, 8*1024);
                        }
                        else if (info.compressionMethod == CompressionMethod.DEFLATE) {
                            cin = getInflaterStream(cin);
                        }
                        // Delta rows reach the receiver still encoded; the receiver rebuilds them
                        // against the base.
                        receiver.receiveContent(info, cin);
                        cin.close();
                        // Both references are cleared so the finally block does not close the
                        // streams again.
                        cin = contentStream = null;
                    } finally {
                        if (cin != null) {
                            try { 
                                cin.close(); 
                            } catch (IOException e) {
                                //ignore
                            }
                        }
                        else if (contentStream != null) {
                            try {
                                contentStream.close();
                            } catch (IOException e) {
                                //ignore
                            }
                        }
                    }
                }
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try { rs.close(); } catch(SQLException e) { /* swallow */ }
                }
            }
            ps.close();
            ps = null;
        } catch (IOException e) {
            throw new InternalRepositoryException(e);
        } catch (SQLException e) {
           logAndThrow(e, SELECT_CONTENT_STMT);
        } finally {
            if (ps != null) {
                try { ps.close(); } catch(SQLException e) { /* swallow */ }
            }
        }
    }
    
    
    
    private void logAccess(final IVersionableHandle v, ContentHash contentHash, final IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Access logging needs a versionable handle; content fetched without one is never logged.
        if(v == null)
         	return;
        
                
       Log log = LogFactory.getLog(SCAA_LOG_CATEGORY);
       // All lookups below run only when trace is enabled, so normal fetches do no extra queries.
       if (log.isTraceEnabled()) {
            ScmDataMediator scmMediator = new ScmDataMediator(txMediator, getService(IMappingService.class), getService(IComponentMetadataProviderManagerService.class), IReadOnlyModeProvider.FACTORY.forReadAccess());
            // Looks up the components that contain this state; the pending-changes collector lets
            // states in change sets be found as well.
            Map<UUID, Collection<IComponentHandle>> record = scmMediator.getComponentsForStates(Collections.singletonList(v), new PendingChangesCollector<IChangeSetHandle>(txMediator, IChangeSet.ITEM_TYPE, false));
            Collection<IComponentHandle> forState = record.get(v.getStateId());
            // A state in no component is not logged.
            if (forState == null || forState.isEmpty()) {
                return;
            }
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            IComponent component = (IComponent) itemService.fetchItem(forState.iterator().next(), IRepositoryItemService.COMPLETE);
            IVersionable versionable = getService(IInternalScmItemService.class).fetchStateTrusted(v, IScmItemService.COMPLETE);
            IContributor user = (IContributor) itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
            // One line per access: user id, type name, versionable name, item and state ids,
            // component name and component id, with commas and slashes escaped by convert so
            // fields can be split.
            String message = NLS.bind("SCAA:{0}/{1},{2},{3},{4}/{5},{6}", //$NON-NLS-1$ 
                    new Object[]{
                    convert(user.getUserId(), true),
                    convert(versionable.getItemType().getName(), false),
                    convert(versionable.getName(), false),
                    versionable.getItemId().getUuidValue(),
                    versionable.getStateId().getUuidValue(),
                    convert(component.getName(), false),
                    component.getItemId().getUuidValue()
            });
            log.trace(message);
        }
    }
  
    private String convert(String string, boolean checkSlash) {
        // Example: "a,b/c" becomes "a_b__c" when checkSlash is true and "a_b/c" when it is false.
        String converted = string.replace(",", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!checkSlash)
            return converted;
        return converted.replace("/", "__"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    
    /**
     * Allows access when read permission checks are off or the caller holds the admin permission.
     * Otherwise, with a handle, the fetched state must contain the hash; without one, the caller
     * must hold a claim on it, as from an upload. Failures name the caller's user id, or their
     * item id if the contributor cannot be fetched.
     */
    private void checkPermissions(IVersionableHandle v, ContentHash contentHash, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
       if (!getService(IContextManagerService.class).isReadPermissionEnabled()) {
            // Permission checking is turned off.
           return;
        }
       IPermissionService permService = getService(IPermissionService.class);
       try {
            // assertPermission throws PermissionDeniedException when the permission is missing,
            // which moves the check to the per-item tests in the catch.
            permService.assertPermission("JazzAdmins"); //$NON-NLS-1$
            return;
        } catch (PermissionDeniedException e) {
            if (v != null) {
                // fetchState applies the item service's own access checks, then the state's
                // contained content is searched for the hash.
                EObject o = (EObject) getService(IScmItemService.class).fetchState(v, IScmItemService.COMPLETE);
                Set<ContentHash> contents = new HashSet<ContentHash>();
                collectAllContent(o, contents);
                if (contents.contains(contentHash)) {
                    // item version contains this content.
                    return;
                }
            }
            else {
                if (checkContentUploaded(contentHash, txMediator)) {
                    return;
                }
            }
            // The item id is a fallback used only when fetching the contributor fails.
            String name = getAuthenticatedContributor().getItemId().toString();
            try {
                name = ((IContributor) getService(IRepositoryItemService.class).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE)).getUserId();
            } catch (Exception e1) {
                getLog().error(Messages.getString("VersionedContentService.1"), e1);                 //$NON-NLS-1$
            }
            throw new PermissionDeniedException(NLS.bind(Messages.getString("VersionedContentService.CannotAccessContent"), new Object[] { name, contentHash })); //$NON-NLS-1$
        }
    }
    
    
   
    /**
     * @return the permissions result for each element in v
     */
    private boolean[] checkPermissions(IVersionableHandle[] v, ContentHash[] hashes, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Entries default to allowed and are only turned false by the checks below.
        final boolean[] result = new boolean[v.length];
        Arrays.fill(result, true);
        if (!getService(IContextManagerService.class).isReadPermissionEnabled()) {
            // Permission checking is turned off.
            return result;
        }
        IPermissionService permService = getService(IPermissionService.class);
        try {
            permService.assertPermission("JazzAdmins"); //$NON-NLS-1$
            return result;
        } catch (PermissionDeniedException e) {
            // Sort by ids and hashes
            HashMap<UUID, HashSet<ContentHash>> toCheck = new HashMap<UUID, HashSet<ContentHash>>(v.length*4/3);
            // Also collect handles
            HashMap<UUID, IVersionableHandle> handles = new HashMap<UUID, IVersionableHandle>(v.length*4/3);
            // Groups the requested hashes by state id, with null standing for entries without a
            // handle; two different items sharing one state id is an error. Example: handles [s1,
            // s1, null] with hashes [a, b, c] give s1 to {a, b} and null to {c}.
            for (int i = v.length; i != 0; ) {
                i--;
                IVersionableHandle vh = v[i];
                UUID state = vh == null ? null : vh.getStateId();
                // Repeated states collapse into one entry, and HashMap accepts the null key used
                // for handle-less entries.
                IVersionableHandle old = handles.put(state, vh);
                HashSet<ContentHash> hashesForState;
                if (old != null) {
                    if (!old.sameItemId(vh) || old.getItemType() != vh.getItemType()) {
                        throw new IllegalArgumentException("Different items with the same state id");
                    }
                    hashesForState = toCheck.get(state);
                }
                else {
                    if (state == null) {
                        hashesForState = toCheck.get(state);
                        if (hashesForState == null) {
                            hashesForState = new HashSet<ContentHash>();
                            toCheck.put(state, hashesForState);
                        }
                    }
                    else {
                        hashesForState = new HashSet<ContentHash>();
                        toCheck.put(state, hashesForState);
                    }
                }
                hashesForState.add(hashes[i]);
            }
            // The null entry is dropped so fetchStates only gets real handles; its hashes are
            // still in toCheck under null.
            handles.remove(null);
            
            HashMap<ContentHash, HashSet<UUID>> permissionDeniedFor = new HashMap<ContentHash, HashSet<UUID>>();
            if (!handles.isEmpty()) {
                
                IVersionableHandle[] toFetch = handles.values().toArray(new IVersionableHandle[handles.size()]);
                // One batch fetch for every distinct state; a null entry in the result means the
                // state is not visible to the caller.
                IVersionable[] vs = getService(IScmItemService.class).fetchStates(toFetch, IScmItemService.COMPLETE);
                HashSet<ContentHash> contents = new HashSet<ContentHash>();
    
                for (int i = toFetch.length; i != 0;) {
                    i--;
                    IVersionable ver = vs[i];
                    UUID state = toFetch[i].getStateId();
                    HashSet<ContentHash> notFound = toCheck.get(state);
                    // An invisible state denies every hash requested for it.
                    if (ver == null) {
                        // Fail all the rest.
                        for (ContentHash hash : notFound) {
                            HashSet<UUID> states = permissionDeniedFor.get(hash);
                            if (states == null) {
                                states = new HashSet<UUID>();
                                permissionDeniedFor.put(hash, states);
                            }
                            states.add(state);
                        }
                        continue;
                    }
                    collectAllContent((EObject) ver, contents);
                    // Hashes the state contains are removed, leaving only those it does not
                    // contain, which are then denied for this state.
                    for (ContentHash h : contents) {
                        notFound.remove(h);
                    }
                    for (ContentHash hash : notFound) {
                        HashSet<UUID> states = permissionDeniedFor.get(hash);
                        if (states == null) {
                            states = new HashSet<UUID>();
                            permissionDeniedFor.put(hash, states);
                        }
                        states.add(state);
                    }
    
                    // The set is reused for every state, so it is cleared after each one.
                    contents.clear();
                }
            }
            HashSet<ContentHash> notFound = toCheck.get(null);
            if (notFound != null) {
                for (ContentHash h : notFound) {
                    // Handle-less hashes are allowed only if the caller holds a claim on them.
                    if (!checkContentUploaded(h, txMediator)) {
                        HashSet<UUID> states = permissionDeniedFor.get(h);
                        if (states == null) {
                            states = new HashSet<UUID>();
                            permissionDeniedFor.put(h, states);
                        }
                        states.add(null);
                    }
                }
            }
            for (int i = v.length; i != 0;) {
                i--;
                // A hash denied for one state is denied only at the indexes whose handle has that
                // same state. Continuing the example, if s1 holds only a and the caller uploaded
                // c, the result is [true, false, true].
                HashSet<UUID> states = permissionDeniedFor.get(hashes[i]);
                if (states != null) {
                    IVersionableHandle vh = v[i];
                    UUID state = vh == null ? null : vh.getStateId();
                    if (states.contains(state)) {
                        result[i] = false;
                    }
                }
            }
            return result;
        }
    }
  
    

    private boolean checkContentUploaded(ContentHash contentHash, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Connection conn = txMediator.getTxConnection();
        PreparedStatement ps = null;
        boolean result;
        try {
            ps = conn.prepareStatement(FIND_CONTENT_CLAIM_STMT);
            // One row is enough to prove that a claim exists.
            ps.setMaxRows(1);
            // The contributor's item id is matched against the claimer id column of the claim
            // rows.
            ps.setString(1, getAuthenticatedContributor().getItemId().toString());
            ps.setString(2, contentHash.toString());
            ResultSet rs = ps.executeQuery();
            try {
                result = rs.next();
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try { rs.close(); } catch(SQLException e) { /* swallow */ }
                }
            }            
            ps.close();
            ps = null;
        } catch (SQLException e) {
            throw logAndThrow(e, FIND_CONTENT_CLAIM_STMT);
        } finally {
            if (ps != null) {
                try { ps.close(); } catch(SQLException e) { /* swallow */ }
            }
        }
        return result;
    }
   
    
    
    
    
    /**
     * Validates the content referenced by the versionables in toSave: newly uploaded content
     * as well as content that is already stored.
     * 
     * @param toSave The versionables that are going to be saved.
     * @param scmItemService A scm item service instance
     * @param itemService A repository item service instance
     * @throws TeamRepositoryException if any. If validation fails, an IllegalArgumentException will be thrown.
     */
    public static void checkAndFinalizeContentReferences(Collection<Versionable> toSave, IScmItemService scmItemService, IRepositoryItemService itemService, IComponentMetadataProviderManagerService cmpms, IContributor loggedInContributor, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Gathers every VersionedContent inside the versionables that are about to be saved, then
        // validates new uploads and references to existing content in turn.
        ArrayList<VersionedContent> content = new ArrayList<VersionedContent>();
        for (Object o : toSave) {
            collectAllContent((EObject) o, content);
        }
        // Content with no original containing state is new and must have been uploaded by this
        // contributor with matching properties.
        validateNewlyUploadedContent(content, loggedInContributor, cmpms, txMediator);
        // Content that names an original state must really appear in that state; this step also
        // clears the original state on each such content.
        validateExistingContent(content, loggedInContributor, scmItemService, cmpms);
    }



    private static void validateNewlyUploadedContent(List<VersionedContent> content, IContributor loggedInContributor, IComponentMetadataProviderManagerService cmpms, IRdbRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Maps each new hash to the properties hashes its versionables need; an empty set means
        // any claim by the contributor is enough.
        HashMap<ContentHash, HashSet<String>> uploadedHashes = new HashMap<ContentHash, HashSet<String>>();
        for (VersionedContent c : content) {
            if (c.getOriginalContainingState() == null) {
                HashSet<String> hashes = uploadedHashes.get(c.getHash());
                if (hashes == null) {
                    hashes = new HashSet<String>();
                    uploadedHashes.put(c.getHash(), hashes);
                }
                EObject o = (EObject) c;
                // Walks up the containers to the nearest versionable, whose metadata provider
                // decides whether the content has properties.
                do {
                    if (o instanceof IVersionable) {
                        AbstractVersionableMetadataProvider provider = (AbstractVersionableMetadataProvider) cmpms.getProviderFor(o.eClass());
                        if (provider.hasProperties(c)) {
                            hashes.add(provider.getPropertiesHash(c));
                        }
                        break;
                    }
                    o = o.eContainer();
                }
                while (o != null);
                // Content with no enclosing versionable is rejected.
                if (o == null) {
                    throw new IllegalArgumentException(c + " is not inside a versionable");
                }
            }
        }

        ArrayList<String> parameters = new ArrayList<String>();
        StringBuilder stmt = new StringBuilder();
        HashMap<ContentHash, HashSet<String>> currentBatch = new HashMap<ContentHash, HashSet<String>>();
        // Validate the uploaded hashes batch by batch.
        while(!uploadedHashes.isEmpty()) {
            parameters.clear();
            stmt.setLength(0);
            currentBatch.clear();
            // Fills stmt, parameters and currentBatch for this pass; the three were cleared just
            // above so nothing from the previous pass remains.
            buildNextQueryForUploadedContentValidation(uploadedHashes, loggedInContributor, stmt,
                    parameters, currentBatch, cmpms);
            validateUploadedContentBatch(loggedInContributor, stmt.toString(), parameters,
                    currentBatch, txMediator);
        }
    }

	

	/**
	 * Runs one batch query and removes each returned (content hash, properties hash) pair from the
	 * batch map. An entry with an empty set is removed by any returned row for its hash. Whatever
	 * is left afterwards was not claimed by this contributor, and a PermissionDeniedException
	 * names the first such hash.
	 */
	private static void validateUploadedContentBatch(
			IContributor loggedInContributor, String query,
			List<String> parameters, Map<ContentHash, HashSet<String>> hashMap,
			IRdbRepositoryDataMediator txMediator)
			throws TeamRepositoryException
	{
		Connection conn = txMediator.getTxConnection();
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(query);
			int i = 1;
			for (String s : parameters)
			{
				ps.setString(i, s);
				i++;
			}
			ResultSet rs = ps.executeQuery();
			try
			{
				while (rs.next())
				{
					ContentHash contentHash = ContentHash.valueOf(rs
							.getString(1));
					String hash = rs.getString(2);
					HashSet<String> hashes = hashMap.get(contentHash);
					if (hashes != null)
					{
						// Removing a value from an empty set changes nothing, but the set is
						// empty, so the entry is removed and a hash with no properties needs just
						// one matching row.
						hashes.remove(hash);
						if (hashes.isEmpty())
						{
							hashMap.remove(contentHash);
						}
					}
				}
				rs.close();
				rs = null;
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (SQLException ex)
					{
					}
				}
			}
			ps.close();
			ps = null;
		}
		catch (SQLException e)
		{
			// Retrieve all SQLExceptions as strings for logging.
			String msg = DbUtil.sqlExceptionString(e);

			// The failing SQL text goes into the message because this static method cannot use the
			// instance's logAndThrow.
			throw new InternalRepositoryException(
					"SQLException(s) while processing statement: " + query
							+ "; " + msg, e);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (SQLException e)
				{
					// If we have failed to close, there is nothing we can do
					// about it.
				}
			}
		}
		if (!hashMap.isEmpty())
		{
			// Did not find a match for some of the uploaded content, throw
			// exception
			throw new PermissionDeniedException(NLS.bind(
					Messages.getString("VersionedContentService.CannotAccessContent" ), //$NON-NLS-1$
					new Object[]
					{ loggedInContributor.getUserId(),
							hashMap.keySet().iterator().next().toString() }));
		}
	}

	/**
	 * Builds one batch query: SELECT hash, props FROM claims WHERE claimer = ? AND ((hash = ? AND
	 * props IN (?, ?)) OR (hash = ?)). Parameters count toward the block size: adding properties
	 * stops once the count reaches it, and adding hashes stops once it passes blockSize - 2.
	 * Consumed properties are removed from uploadedHashes and fully consumed entries are dropped,
	 * so any rest goes to the next batch.
	 */
	private static void buildNextQueryForUploadedContentValidation(
			Map<ContentHash, HashSet<String>> uploadedHashes,
			IContributor loggedInContributor,
			StringBuilder stmt,
			List<String> parameters,
			Map<ContentHash, HashSet<String>> currentBatch,
			IComponentMetadataProviderManagerService cmpms)
			throws TeamRepositoryException
	{
		Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		Table claimTable = s.getTable("CONTENT_CLAIMER"); //$NON-NLS-1$
		String claimedContentHashCol = claimTable
				.getColumnName("CLAIMED_CONTENT_HASH"); //$NON-NLS-1$
		String claimerId = claimTable.getColumnName("CLAIMER_ID"); //$NON-NLS-1$
		String hashCol = claimTable.getColumnName("PROPERTIES_HASH"); //$NON-NLS-1$
		// The provider's block size caps the number of bind parameters in one statement.
		int blockSize = cmpms.getDbProvider().getBlockSize();
		stmt.append("SELECT "); //$NON-NLS-1$
		stmt.append(claimedContentHashCol);
		stmt.append(", "); //$NON-NLS-1$
		stmt.append(hashCol);
		stmt.append(" FROM "); //$NON-NLS-1$
		stmt.append(claimTable.getQualifiedName());
		stmt.append(" WHERE "); //$NON-NLS-1$
		stmt.append(claimerId);
		stmt.append(" = ? AND ("); //$NON-NLS-1$
		boolean first = true;
		parameters.add(loggedInContributor.getItemId().getUuidValue());
		// Counts bind parameters so far, starting with the contributor id.
		int currentSize = 1;
		Iterator<Map.Entry<ContentHash, HashSet<String>>> it = uploadedHashes
				.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<ContentHash, HashSet<String>> e = it.next();
			if (!first)
			{
				stmt.append(" OR ("); //$NON-NLS-1$
			}
			else
			{
				first = false;
				stmt.append("("); //$NON-NLS-1$
			}
			stmt.append(claimedContentHashCol);
			stmt.append(" = ?"); //$NON-NLS-1$
			ContentHash contentHash = e.getKey();
			parameters.add(contentHash.toString());
			currentSize++;
			HashSet<String> propHashesToLookFor = new HashSet<String>();
			// The batch map gets a new set holding only the properties queried in this statement,
			// so a partly consumed entry is checked only for these values now.
			currentBatch.put(contentHash, propHashesToLookFor);
			Set<String> propHashes = e.getValue();
			if (!propHashes.isEmpty())
			{
				stmt.append(" AND "); //$NON-NLS-1$
				stmt.append(hashCol);
				stmt.append(" IN ("); //$NON-NLS-1$
				boolean firstHash = true;
				Iterator<String> it2 = propHashes.iterator();
				while (it2.hasNext())
				{
					if (firstHash)
					{
						stmt.append("?"); //$NON-NLS-1$
						firstHash = false;
					}
					else
					{
						stmt.append(", ?"); //$NON-NLS-1$
					}
					String propHash = it2.next();
					parameters.add(propHash);
					propHashesToLookFor.add(propHash);
					currentSize++;
					it2.remove();
					// Example with a block size of 5: contributor, hash A, then p1, p2, p3 brings
					// the count to 5 and stops; if A had a fourth property, it stays for the next
					// batch.
					if (currentSize >= blockSize)
					{
						break;
					}
				}
				stmt.append("))"); //$NON-NLS-1$
				// Only an entry whose properties were all queried leaves uploadedHashes.
				if (propHashes.isEmpty())
				{
					it.remove();
				}
			}
			else
			{
				stmt.append(")"); //$NON-NLS-1$
				it.remove();
			}
			// Stops before another hash and at least one property would push past the block size.
			if (currentSize > blockSize - 2)
			{
				break;
			}
		}
		stmt.append(")"); //$NON-NLS-1$
	}

	

	/**
	 * Fetches every distinct original state in batches and requires each referring content to
	 * appear in its original state with the same hash and size, and with equal properties when the
	 * target has properties. Invisible states and content not found give
	 * PermissionDeniedException. Content found with other properties gives a
	 * TeamRepositoryException.
	 */
	private static void validateExistingContent(List<VersionedContent> content, IContributor loggedInContributor, IScmItemService scmItemService, IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException
	{
		HashMap<UUID,IVersionableHandle> stateHandles = new HashMap<UUID,IVersionableHandle>();
		for (VersionedContent c : content)
		{
			IVersionableHandle original = c.getOriginalContainingState();
			if (original != null)
			{
				if (original.getItemId() == null)
				{
					throw new IllegalArgumentException();
				}
				if (original.getStateId() == null)
				{
					throw new IllegalArgumentException();
				}
				// Keyed by state id, so each state is fetched once however many contents name it.
				stateHandles.put(original.getStateId(), original);
			}
		}
		List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>(stateHandles.values());
		stateHandles = null;
		int size = handles.size();
		int left = size;
		int from = 0;
		Map<UUID,IVersionable> stateMap = new HashMap<UUID, IVersionable>(size * 4 / 3); //our original states
		while (left != 0)
		{
			// Fetches at most 2048 handles per call. Example: 5000 handles give batches of 2048,
			// 2048 and 904.
			int toFetch = Math.min(2048, left);
			IVersionable[] states = scmItemService.fetchStates(handles.subList(from, from + toFetch).toArray(new IVersionableHandle[toFetch]), IScmItemService.COMPLETE);
			//any visible versionables
			for (IVersionable v : states)
			{
				// A null result means the state is not visible, which is handled later as
				// permission denied for the content that names it.
				if (v != null)
				{
					stateMap.put(v.getStateId(), v);
				}
			}
			left -= toFetch;
			from += toFetch;
		}
		handles = null;
		ArrayList<VersionedContent> stateContent = new ArrayList<VersionedContent>();
		//now that we have all the states, go through the content, and see if it is contained by any of them.
		nextContent: for (VersionedContent c : content)
		{
			IVersionableHandle originalState = c.getOriginalContainingState();
			if (originalState != null)
			{
				// The original state is cleared before validation, so it is gone from the content
				// even when a later check throws.
				c.unsetOriginalContainingState();
				IVersionable v = stateMap.get(originalState.getStateId());
				if (v == null)
				{
					//could not get given preceeding state
					throw new PermissionDeniedException(NLS.bind(
							Messages.getString("VersionedContentService.CannotAccessContent" ), //$NON-NLS-1$
							new Object[]
							{ loggedInContributor.getUserId(), c.getHash()}));
				}
				EObject o = (EObject) c;
				//find the IVersionable it is in and get it's hash and it's metadata
				do
				{
					if (o instanceof IVersionable)
					{
						// Providers are looked up for the target versionable and for the original
						// state separately, since the two can have different classes.
						AbstractVersionableMetadataProvider targetProvider = (AbstractVersionableMetadataProvider) cmpms.getProviderFor(o.eClass());
						AbstractVersionableMetadataProvider srcProvider = (AbstractVersionableMetadataProvider) cmpms.getProviderFor(((EObject)v).eClass());
						String targetHash = null;
						if (targetProvider.hasProperties(c))
						{
							targetHash = targetProvider.getPropertiesHash(c);
						}
						stateContent.clear();
						collectAllContent((EObject)v,stateContent);
						boolean seenContent = false;
						boolean claimAllowed = false;
						for (VersionedContent sc : stateContent)
						{
							// Both hash and size must match; the same hash with a different size
							// is not accepted.
							if (sc.getHash().equals(c.getHash()) && sc.getSize() == c.getSize())
							{
								seenContent = true;
								// Without target properties, matching hash and size is enough.
								if (targetHash == null)
								{
									claimAllowed = true;
									break;
								}
								else if (srcProvider.hasProperties(sc))
								{
									String hash = srcProvider.getPropertiesHash(sc);
									if (targetHash.equals(hash))
									{
										claimAllowed = true;
										break;
									}
								}
							}
						}
						if (claimAllowed)
						{
							//next content;
							continue nextContent;
						}
						// The content exists in the original state but not with these properties,
						// which is reported apart from a permission failure.
						if (seenContent)
						{
							throw new TeamRepositoryException("The provided predecessor doesn't reference content with the same properties");
						}
						//let them know they cannot access it
						throw new PermissionDeniedException(NLS.bind(
								Messages.getString("VersionedContentService.CannotAccessContent" ), //$NON-NLS-1$
								new Object[]
								{ loggedInContributor.getUserId(), c.getHash()}));						
					}
					o = o.eContainer();
				} while (o != null);
				//not inside a versionable
				throw new IllegalArgumentException(c + " is not inside a versionable"); //$NON-NLS-1$
			}
		}		
	}
	/**
	 * Depth-first walk over persistent containment references, including inherited ones. Each
	 * VersionedContent found is added and not searched further; any other contained object is
	 * searched in turn. Unset references and null list elements are skipped.
	 */
	private static void collectAllContent(EObject currentChild, List<VersionedContent> containedContent)
    {
        List<EReference> features = currentChild.eClass().getEAllReferences();  // Include inherited features
        List<?> values = null;
        for (int i = 0; i < features.size(); i++)
        {
            EReference reference = features.get(i);
            if (!ItemUtil.isPersistent(currentChild.eClass(), reference)){
                continue;
            }
            // Skip transient containment references and unset references.
            boolean isContainment = reference.isContainment(); 
            if (isContainment && currentChild.eIsSet(reference))
            {
                Object value = currentChild.eGet(reference);
                if (reference.isMany())
                {
                    values = (List<?>) value;
                    for (int j = 0; j < values.size(); j++)
                    {
                        Object child = values.get(j);
                        if (child != null)
                        {
                        	if (child instanceof VersionedContent)
                        	{
                        		containedContent.add((VersionedContent)child);
                        	}
                        	else
                        	{
                        		collectAllContent((EObject)child, containedContent);
                        	}
                        }
                    }
                }
                else
                {
                	if (value instanceof VersionedContent)
                	{
                		containedContent.add((VersionedContent)value);
                	}
                	else
                	{
                		collectAllContent((EObject)value, containedContent);
                	}
                }
            }
        }
    }

	/**
	 * Claims every content inside a versionable for its state. The same hash at two sizes is an
	 * error. One insert statement and one verification query are built, then an
	 * InsertContentClaimRow per distinct hash is handed to the row receiver for the connection.
	 */
	public static void claimContent(Versionable item, boolean validateClaim,
			IComponentMetadataProviderManagerService cmpms, Connection conn)
			throws TeamRepositoryException {
		EObject eitem = (EObject)item;
		Map<ContentHash, Long> contentToClaim = new HashMap<ContentHash, Long>();
		ArrayList<VersionedContent> containedContent = new ArrayList<VersionedContent>();
		collectAllContent(eitem,containedContent);
		for (VersionedContent vc : containedContent) {
			// put returns the previous size, which must equal the new one for a repeated hash.
			Long oldSize = contentToClaim.put(vc.getHash(), vc.getSize());
			if (oldSize != null && oldSize.longValue() != vc.getSize()) {
				throw new TeamRepositoryException("Wrong size specified");
			}
		}
		// A versionable with no content needs no statements.
		if (contentToClaim.isEmpty()) {
			return;
		}
		Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		Table claimTable = s.getTable("CONTENT_CLAIMER"); //$NON-NLS-1$
		StringBuilder insertStmt = new StringBuilder();
		insertStmt.append("INSERT INTO "); //$NON-NLS-1$
		insertStmt.append(claimTable.getQualifiedName());
		insertStmt.append("("); //$NON-NLS-1$
		insertStmt.append(claimTable.getColumnName("CLAIMER_ID")); //$NON-NLS-1$
		insertStmt.append(", "); //$NON-NLS-1$
		insertStmt.append(claimTable.getColumnName("CLAIMER_TYPE")); //$NON-NLS-1$
		insertStmt.append(", "); //$NON-NLS-1$
		insertStmt
				.append(claimTable.getColumnName("CLAIMED_CONTENT_HASH")); //$NON-NLS-1$
		insertStmt.append(", "); //$NON-NLS-1$
		insertStmt.append(claimTable.getColumnName("CLAIMED_DATE")); //$NON-NLS-1$
		// Only four columns: claims made here carry no properties hash.
		insertStmt.append(") VALUES (?, ?, ?, ?)"); //$NON-NLS-1$

		StringBuilder queryStmt = new StringBuilder();
		Table contentTable = s.getTable("CONTENT"); //$NON-NLS-1$
		queryStmt.append("SELECT "); //$NON-NLS-1$
		queryStmt
				.append(contentTable.getColumnName("HASH_CODE")); //$NON-NLS-1$
		queryStmt.append(", "); //$NON-NLS-1$
		queryStmt.append(contentTable
				.getColumnName("EXPANDED_SIZE")); //$NON-NLS-1$
		queryStmt.append(" FROM "); //$NON-NLS-1$
		queryStmt.append(contentTable.getQualifiedName());
		queryStmt.append(" WHERE "); //$NON-NLS-1$
		queryStmt.append(contentTable.getColumnName("SEQUENCE")); //$NON-NLS-1$
		queryStmt.append(" = 0 AND "); //$NON-NLS-1$
		queryStmt
				.append(contentTable.getColumnName("HASH_CODE")); //$NON-NLS-1$
		// The verification query ends after IN; the hash list is supplied when the last row
		// validates.
		queryStmt.append(" IN "); //$NON-NLS-1$
		for (Map.Entry<ContentHash, Long> content : contentToClaim.entrySet()) {
			claimContent(item, content.getKey(), content.getValue().longValue(),
					insertStmt.toString(), queryStmt.toString(), validateClaim,
					cmpms, conn);
		}
	}
	
	/**
	 * Collects the hashes of all of the contained VersionedContent.
	 */
	private static void collectAllContent(EObject currentChild, Set<ContentHash> containedContent)
    {
        // Same walk as the list version, collecting only hashes into a set; permission checks use
        // it.
        List<EReference> features = currentChild.eClass().getEAllReferences();  // Include inherited features
        List<?> values = null;
        for (int i = 0; i < features.size(); i++)
        {
            EReference reference = features.get(i);
            if (!ItemUtil.isPersistent(currentChild.eClass(), reference)){
                continue;
            }
            // Skip transient containment references and unset references.
            boolean isContainment = reference.isContainment(); 
            if (isContainment && currentChild.eIsSet(reference))
            {
                Object value = currentChild.eGet(reference);
                if (reference.isMany())
                {
                    values = (List<?>) value;
                    for (int j = 0; j < values.size(); j++)
                    {
                        Object child = values.get(j);
                        if (child != null)
                        {
                        	if (child instanceof VersionedContent)
                        	{
                        		containedContent.add(((VersionedContent)child).getHash());
                        	}
                        	else
                        	{
                        		collectAllContent((EObject)child, containedContent);
                        	}
                        }
                    }
                }
                else
                {
                	if (value instanceof VersionedContent)
                	{
                		containedContent.add(((VersionedContent)value).getHash());
                	}
                	else
                	{
                		collectAllContent((EObject)value, containedContent);
                	}
                }
            }
        }
    }

	private static void claimContent(Versionable item, ContentHash contentHash,
			long expandedSize, String insertStmt, String queryStmt,
			boolean validateClaim,
			IComponentMetadataProviderManagerService cmpms, Connection conn)
			throws TeamRepositoryException {
		// The row receiver supplies the transaction time, so all claims in one transaction share
		// the same timestamp.
		IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn,
				cmpms.getMediatorDependencies());

		InsertContentClaimRow row = new InsertContentClaimRow(item,
				contentHash, expandedSize, insertStmt, queryStmt,
				validateClaim, receiver.transactionTime(),
				cmpms.getDbProvider(), conn, receiver);

		// The receiver performs the insert; the row's validateResult may then verify the whole
		// batch.
		receiver.receiveInsert(row);
	}

	/**
	 * Import store within an existing or new write transaction. forImport true skips the
	 * contributor claim and tolerates a deleted hint, and the claim-written flag comes from the
	 * caller.
	 */
	public void storeContentInTransaction(ContentHash hash, long length,
			ContentHash predecessorHintHash, final InputStream in,
			final boolean writtenClaimThisTransaction)
			throws TeamRepositoryException
	{
		IReadOnlyModeService readOnlyService = getService(IReadOnlyModeService.class);
		IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(readOnlyService)
				.assertWritesAllowed();
		if (in == null)
		{
			throw new IllegalArgumentException(
					INPUT_STREAM_IS_NULL_ERROR);
		}
		if (length < 0)
		{
			throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
		}
		if (hash == null)
		{
			throw new IllegalArgumentException();
		}
		// The same argument checks and size limit as storeContent.
		if (length > MAX_CONTENT_SIZE)
		{
			throw new TeamRepositoryException(NLS.bind(
					Messages.getString("VersionedContentService.ContentTooLarge" ), Long.valueOf(length), //$NON-NLS-1$
					new Object[]
					{ Long.valueOf(MAX_CONTENT_SIZE) }));
		}
		runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>()
		{

			public Object run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException
			{
				try
                {
	                // No properties hash is passed, since import writes no contributor claim.
	                internalStoreContent(hash, length, predecessorHintHash, null,
	                		in, (IRdbRepositoryDataMediator) txMediator, true, writtenClaimThisTransaction);
						return null;
	                
                }
                catch (IOException e)
                {
	                throw new TeamRepositoryException(e);
                }
			}
		});
    }

	/**
	 * Import store for content that belongs to a versionable being saved. The versionable's
	 * provider can wrap the stream to validate properties during import, and hash, size and hint
	 * come from the VersionedContent.
	 */
	public void storeContentForItemInTransaction(final VersionedContent vc,
			IVersionable v, InputStream in, final boolean writtenClaimThisTransaction) throws TeamRepositoryException
	{
		IReadOnlyModeService readOnlyService = getService(IReadOnlyModeService.class);
		IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(readOnlyService)
				.assertWritesAllowed();
		// checkValidTransaction is called with 4 before any validation; the argument's meaning is
		// defined by the transaction service.
		getInternalTransactionService().checkValidTransaction(4);
		if (vc.getSize() < 0)
		{
			throw new IllegalArgumentException(LENGTH_IS_NEGATIVE_ERROR);
		}
		if (vc.getHash() == null)
		{
			throw new IllegalArgumentException();
		}
		
		if (vc.getSize() > MAX_CONTENT_SIZE)
		{
			throw new TeamRepositoryException(NLS.bind(
					Messages.getString("VersionedContentService.ContentTooLarge" ), //$NON-NLS-1$
					Long.valueOf(vc.getSize()), new Object[]
					{ Long.valueOf(MAX_CONTENT_SIZE) }));
		}
		
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		AbstractVersionableMetadataProvider targetProvider = (AbstractVersionableMetadataProvider) cmpms.getProviderFor(((EObject)v).eClass());
		try {
		    // The wrapper is added only when the provider reports properties for this content.
		    if (targetProvider.hasProperties(vc)) {
		        in = targetProvider.wrapWithValidatingInputStreamForImport(in, vc);
		    }
		} catch (IOException e) {
		    throw new TeamRepositoryException(e);
		}

		final InputStream contentStream = in;
		
		runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>()
		{
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
			{
				try
				{
					internalStoreContent(vc.getHash(), vc.getSize(), vc.getPredecessorHintHash(), null, contentStream, (IRdbRepositoryDataMediator) txMediator, true, writtenClaimThisTransaction);
					return null;
				}
				catch (IOException e)
				{
					throw new TeamRepositoryException(e);
				}
			}
		});
	}

	
    /**
     * Stores rows exactly as given, for migration. DELTA needs a base other than itself, a stored
     * length smaller than the real length, and no deleted flag. Other methods must have no base,
     * and RAW that is not deleted needs equal lengths. checkDeltaClaim is false, yet DELTA rows
     * still get their base claim through persistStream.
     */
    public void storeContentForMigration(final ContentHash hash, final long storedLength,
            final long realLength, final ContentHash deltaPredecessor,
            final CompressionMethod method, final boolean deleted,
            final InputStream contentStream) throws TeamRepositoryException
    {
        if (hash == null)
        {
            throw new IllegalArgumentException();
        }
        if (realLength < 0 || storedLength < 0)
        {
            throw new IllegalArgumentException();
        }
        if (method == CompressionMethod.DELTA)
        {
            if (deltaPredecessor == null || deltaPredecessor.equals(hash))
            {
                throw new IllegalArgumentException();
            }
            // A delta at least as large as its content is rejected.
            if (storedLength >= realLength)
            {
                throw new IllegalArgumentException();
            }
            if (deleted)
            {
               //delta contents cannot be undeleted 
                throw new IllegalArgumentException(); 
            }
        }
        else
        {
            if (deltaPredecessor != null)
            {
                throw new IllegalArgumentException();
            }
            // Deleted rows hold a deletion record whose stored length differs from the real
            // content length, so the equality rule applies only to non-deleted RAW rows.
            if (!deleted && (method == CompressionMethod.RAW && realLength != storedLength))
            {
                throw new IllegalArgumentException();
            }
        }
        runInPossiblyExistingTransaction(false, new IRepositoryRunnable<Object>()
        {

            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                try
                {
                    persistStream(contentStream, hash, storedLength, realLength, deltaPredecessor, method, deleted, false, false, (IRdbRepositoryDataMediator)txMediator);
                    return null;
                }
                catch (IOException e)
                {
                    throw new TeamRepositoryException(e);
                }
            }
        });
    }
	
	/**
	 * Per-thread batch state for claim validation: pending insert count, hash to expected size,
	 * the receiver that owns the batch, and its transaction status.
	 */
	private static class InsertRowsInfo
	{

		public int count;

		public Map<ContentHash, Long> hashes;

		public IRowReceiver receiver;

		public ITransactionStatus txStatus;
	}

    /**
     * One claim insert for a versionable state. With validateClaim, setParameters counts each row
     * into a thread-local batch and validateResult counts it back out; when the count returns to
     * zero, one query checks that every claimed hash has content rows whose expanded size matches.
     * If the receiver binds every row before validating, that check runs once per batch.
     */
    private static class InsertContentClaimRow extends AbstractRow {

        /**
         * Thread-local, so concurrent requests on different threads keep separate batches.
         */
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
            // The claimer id is the state id, so a handle without one cannot be claimed.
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
                // The claimer id is the state's UUID and the type is VERSIONABLE_STATE, which the
                // multiple-claimer queries filter on.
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
            // A new batch starts when none exists, when a different receiver owns it, or when its
            // transaction has finished, so batch state never carries over between transactions.
            if (i == null || i.receiver != myReceiver || i.txStatus.isDone()) {
                i = new InsertRowsInfo();
                i.hashes = new HashMap<ContentHash,Long>();
                i.receiver = myReceiver;
                i.txStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
                // Validation must see a live transaction, because the check runs after the inserts
                // on the same connection.
                if (i.txStatus == null || i.txStatus.isDone())
                    throw createIRE("Cannot run outside a transaction");
                info.set(i);
            }
            ++i.count;
            Long prev = i.hashes.put(contentHash, expandedSize);
            // prev is a Long and expandedSize a long, so != compares numeric values after unboxing
            // rather than object identity.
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
            // A missing batch or one owned by another receiver means validateResult arrived
            // without a matching setParameters.
            if (i == null || i.txStatus.isDone() || i.receiver != myReceiver)
                throw createIRE("Insert without info where it came from");
            --i.count;
            if (i.count != 0)
                return;  // not the last one
            // The batch is removed before querying, so the next transaction on this thread starts
            // clean even if the check fails.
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
                // One query, split into blocks by the helper, for every hash in the batch.
                rs = QueryByBlocksFactory.exec(conn, queryStmt, null, params, null);
            } catch (InternalRepositoryException e) {
                throw createIRE(e);
            }
            try {
                params = null;  // avoid keeping these around longer than needed
                while (rs.next()) {
                    ContentHash h = ContentHash.valueOf(rs.getString(1));
                    Long prev = hashes.remove(h);
                    // A hash returned that was never requested points to an inconsistent query.
                    if (prev == null)
                        throw createIRE("Received result " + h + " that wasn't asked for");
                    // Again a Long against a long, so the sizes are compared numerically.
                    if (prev != rs.getLong(2)) 
                        throw createTRE("Wrong size specified");
                }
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
            // Remaining hashes had no content row at sequence 0, so the claim names content that
            // was never stored.
            if (!hashes.isEmpty())
                throw createTRE("Failed to claim contents " + hashes.toString());
        }
    }

    /**
     * Presents the content column of every row in the result set as one continuous stream. It
     * starts with the first row's BLOB stream and, at the end of each chunk, closes it and moves
     * the result set forward. It never closes the result set, which belongs to fetchContent.
     */
    private class ConcatenatedResultSetInputStream extends InputStream {

        final ResultSet rs; final int contentPosition;
        InputStream wrappedStream;
        /**
         * Set once the last row is used up or the stream is closed; every read then returns end of
         * stream.
         */
        boolean finished;

        public ConcatenatedResultSetInputStream(ResultSet rs, int contentPosition, InputStream initialStream) {
            this.rs = rs;
            this.contentPosition = contentPosition;
            this.wrappedStream = initialStream;
        }

        public int read() throws IOException {
            if (finished)
                return -1;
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
                // Moving the result set forward here is what makes the chunk rows stream in
                // sequence order.
                if (!rs.next()) {
                    finished = true;
                    return false;
                }
                wrappedStream = rs.getBinaryStream(contentPosition);
                // A null BLOB for an empty chunk is read as an empty stream and the loop moves
                // past it.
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
                // A read of zero bytes, as happens when len is 0, is returned as is and does not
                // move to the next chunk.
                int result = wrappedStream.read(b, off, len);
                if (result != -1)
                    return result;
            } while (advance());
            return -1;
        }

        public long skip(long n) throws IOException {
            if (finished)
                return 0L;
            else if (n <= 0L)
                return 0L;
            long skipped = 0L;
            do {
                // skip can return 0 before the end, so a single read decides whether this chunk is
                // finished or one byte can be taken.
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
            // Reports only the current chunk's count; more bytes can follow in later rows.
            return wrappedStream.available();
        }

        public void close() throws IOException {
            if (!finished) {
                // Closing marks the stream finished so later reads return -1 without touching the
                // result set.
                wrappedStream.close();
                finished = true;
            }
        }
    }

    /**
     * Rebuilds delta content for a provider. The provider is asked for a stream with the expanded
     * length and may return null, as the GET path does for HEAD and 304, in which case the delta
     * is not applied.
     */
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
                if (out != null)
                    ContentStorageDelta.apply(parentSource, deltaStream, out);
            } catch (IOException ioexc) {
                throw new InternalRepositoryException(ioexc);
            }
        }
    }

    /**
     * Superclass for classes that receive fetched content and figure out what to do with it.
     */
    private static abstract class AbstractContentReceiver {
        /**
         * Receivers follow one protocol: fetchContent calls receiveContent at most once, then the
         * owner calls postProcess, then dispose in a finally block.
         */
        protected final ContentHash contentToFetch;
        /**
         * Stays null when no row was found, which postProcess reports as not found.
         */
        protected ContentInfo fetchedInfo;
        /**
         * May be null for delta receivers; the base rows are then read with the mediator passed to
         * fetchContent.
         */
        protected final IRdbRepositoryDataMediator contentMediator;
        public AbstractContentReceiver(ContentHash contentHash, IRdbRepositoryDataMediator contentMediator) {
            if (contentHash == null)
                throw new IllegalArgumentException();
            this.contentToFetch = contentHash;
            this.contentMediator = contentMediator;
        }
        public void postProcess() throws VersionedContentNotFound, InternalRepositoryException {
            if (fetchedInfo == null)
                throw new VersionedContentNotFound(Messages.getString("VersionedContentService.ContentNotFound"), contentToFetch); //$NON-NLS-1$
        }
        public void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            // A second call, or a call for another hash, points to a fault in the fetch code and
            // is reported as internal.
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
                // Delta rows go through uncompressToProvider so the provider still receives the
                // expanded length.
                if (info.compressionMethod == CompressionMethod.DELTA) {
                    uncompressToProvider(provider, this.contentMediator, info, in);
                } else {
                    OutputStream out = this.provider.getOutputStreamForContent(info.size);
                    // A null stream from the provider means the bytes are not wanted, so the input
                    // is left unread.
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
        /**
         * The source built from the fetched content; dispose closes it.
         */
        protected RandomAccessContentSource racs;

        public ContentToRandomAccessContentSource(ContentHash contentHash, IRdbRepositoryDataMediator contentMediator) {
            super(contentHash, contentMediator);
        }

        protected abstract void handleContent(RandomAccessContentSource source) throws TeamRepositoryException;

        /**
         * final so every subclass gets the same buffering: content within okToBufferInMemory
         * becomes a byte array, larger content an InputStreamContentSource under
         * compressionTempDir, and deltas are rebuilt first. The exact expanded length is enforced
         * before handleContent runs.
         */
        public final void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            super.receiveContent(info, in);
            final long origSize = info.size;
            if (okToBufferInMemory(origSize)) {
                byte[] bytes;
                try {
                    if (info.compressionMethod != CompressionMethod.DELTA) {
                        // The int cast is safe because okToBufferInMemory accepted this size.
                        bytes = new byte[(int)origSize];
                        int pos = 0, read;
                        while (pos != bytes.length) {
                            read = in.read(bytes, pos, bytes.length - pos);
                            if (read == -1)
                                throw new InternalRepositoryException("Expecting " + origSize + " bytes but got " + pos);
                            pos += read;
                        }
                        // One extra read must hit end of stream, so content longer than recorded
                        // is caught.
                        if (in.read() != -1)
                            throw new InternalRepositoryException("Expecting " + origSize + " bytes but got more");
                    } else {
                        UnsynchronizedByteArrayOutputStream bytesOut = new UnsynchronizedByteArrayOutputStream();
                        uncompressToStream(bytesOut, this.contentMediator, info, in);
                        bytes = bytesOut.toByteArray();
                        // A rebuilt delta must match the recorded expanded size exactly.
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
                        // Large deltas are rebuilt as a stream by uncompressToCallback, and the
                        // stream is turned into a source inside the callback while the base is
                        // still available.
                        uncompressToCallback(new IServerSideVersionedContentService.IVersionedContentReceiver() {
                            public void receiveContent(long length, InputStream in) throws TeamRepositoryException {
                                try {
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
         * Closing the source releases whatever it holds, such as heap or temp-file storage.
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
    
        /**
         * Holds the status built in receiveContent or postProcess; getContentStatus returns it.
         */
        private ContentStatusResponse r;
    
        public ContentStatusGeneratorReceiver(ContentHash hash, IRdbRepositoryDataMediator contentMediator) {
            super(hash, contentMediator);
        }
    
        /**
         * Deleted rows hold the record written by storeDeletionRecord: an int character count,
         * that many UTF-16 characters of the contributor id, then the deletion time in
         * milliseconds. fetchContent has already inflated the record if it was deflated.
         */
        public void receiveContent(ContentInfo info, InputStream in) throws TeamRepositoryException {
            super.receiveContent(info, in);
            try {
                if (info.deleted) {
                    DataInputStream dataIn = new DataInputStream(new UnsynchronizedBufferedInputStream(in));
                    final char[] chars = new char[dataIn.readInt()];
                    for (int i = 0; i != chars.length; ++i)
                        chars[i] = dataIn.readChar();
                    final UUID contributorId = UUID.valueOf(String.valueOf(chars));
                    // A contributor handle without a state id, built from the decoded id.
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
    
        /**
         * Overrides the base behaviour so a missing row gives NOT_FOUND instead of throwing
         * VersionedContentNotFound.
         */
        @Override
        public void postProcess() throws VersionedContentNotFound,
                InternalRepositoryException {
            if (fetchedInfo == null)
                r = new ContentStatusResponse(IVersionedContentService.ContentStatus.NOT_FOUND, null, null);
        }
    
        public void dispose() {
            // nothing
        }
    
    }
}
