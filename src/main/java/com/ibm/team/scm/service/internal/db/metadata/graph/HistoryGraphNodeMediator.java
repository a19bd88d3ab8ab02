/*
 * Reads and writes history graph nodes: rows that tie a hash to a change set, an optional change
 * set state, an ancestor hash, a rank and a UUID. Nodes it reads or saves go into a transactional
 * cache keyed by hash. The constructor builds all SQL once from schema and mapping metadata and
 * stores it by provider simple name. DB2, Oracle and SQL Server get recursive
 * common-table-expression variants; Derby and unknown-kind providers get single-node variants.
 * Ancestor walks follow ancestor hashes from a start node until a null ancestor, either one node
 * per query or in recursive blocks capped at 2048 levels. retrieveGraphNodesAffecting serves
 * cached nodes first, then a database walk that keeps only nodes whose change sets touch the given
 * items; retrieveLatestStateForAllItemsIn folds the change sets met on a walk into one state per
 * item.
 */
package com.ibm.team.scm.service.internal.db.metadata.graph;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringKeySerializer;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.BatchingRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.IErrorLogWrapper;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.db.util.InListValueTempTableManager;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;
import com.ibm.team.scm.service.internal.LatestStateForAllItemsInResult;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.caches.GenericTransactionalCacheProvider;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.caches.TransactionalCacheWrapper;
import com.ibm.team.scm.service.internal.compare.BaselineWrapper;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.MediatorUtil;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.db.metadata.StatementIterator;
import com.ibm.team.scm.service.internal.db.metadata.config.IConfigurationMediatorService;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class HistoryGraphNodeMediator {
    
    /**
     * Insert with six placeholders in the column order of COLUMNS_PATTERN: change set, change set
     * state, hash, ancestor hash, rank, UUID. The anonymous row in save binds indices 1 to 6 in
     * exactly this order.
     */
    private final String INSERT;

    /**
     * Loads one node by its UUID column rather than its hash; the row reader in
     * getHistoryGraphNodes(UUID, Connection) treats a second matching row as a corrupted table.
     */
    private final String SELECT;

    
    /**
     * Selects a single node by its hash
     */
    private final String SELECT_ITERATOR_GENERIC;
    
    /**
     * Query based on a recursive common table expression to select nodes from the product of predecessor
     */
    private final String SELECT_ITERATOR_RECURSIVE_DB2;
    
    /**
     * Query based on a recursive common table expression to select nodes from the product of predecessor
     */
    private final String SELECT_ITERATOR_RECURSIVE_ORACLE;

    /**
     * Query based on a recursive common table expression to select nodes from the product of predecessor
     */
    private final String SELECT_ITERATOR_RECURSIVE_SQLSERVER;
    
    /**
     * Part of the query used to select nodes using the recursive mode
     */
    private final String NODES_RECURSION_ORACLE_SQLSERVER;

    /**
     * Part of the query used to select nodes using the recursive mode
     */
    private final String NODES_RECURSION_DB2;
    
    /**
     * Statement texts for the items-affecting walk, under three kinds of key. The provider simple
     * name holds the in-list prefix, which ends at IN. That name plus SUFFIX holds the text that
     * follows the placeholder list. That name plus TEMP_TABLE holds the complete temp-table form,
     * whose {0} takes the table name.
     */
    private final Map<String, String> nodesAffectingQueries = new HashMap<String, String>();

    /**
     * Baseline-walk statements keyed only by provider simple name; Derby and unknown-kind
     * providers map to a single-node query, DB2, Oracle and SQL Server to a recursive one.
     */
    private final Map<String, String> nodeBaselinesQueries = new HashMap<String, String>();

    /**
     * Supplies the schema, the DB provider used for string conversion and duplicate-key detection,
     * and the mediator dependencies handed to the row receiver in save.
     */
    private final IComponentMetadataProviderManagerService cmpms;

    /**
     * Transactional cache keyed by node hash; readers fill it with putIfAbsent or replaceInTxn,
     * and save consults it before inserting and may invalidate its entry after a duplicate key.
     */
    private final ITransactionalCache<String, HistoryGraphNode, Connection> cache;

    private static final Log logger = LogFactory.getLog(HistoryGraphNodeMediator.class);
    
    // columns used to bulid queries
    private final String HISTORY_GRAPH_NODES_HASH_COL;
    /**
     * Physical column names resolved from the HISTORY_GRAPH_NODE table of the scm schema, so every
     * statement here follows the names the schema defines.
     */
    private final String HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL;
    private final String HISTORY_GRAPH_NODES_CHANGE_SET_STATE_ID_COL;
    private final String HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL;
    private final String HISTORY_GRAPH_NODES_RANK_COL;
    private final String HISTORY_GRAPH_NODES_UUID_COL;
    /**
     * One-based index of nodes.DEPTH in the recursive items-affecting queries: the six
     * COLUMNS_PATTERN columns occupy indices 1 to 6 and the depth is appended as the seventh.
     */
    private static final int DEPTH_COL_IDX = 7;
    /**
     * Table, parent key column and item id column of a change set's changes, derived from the
     * ChangeSet mapping so the affecting queries can test which items a change set touches.
     */
    private final String CHANGES_TABLE;
    private final String CHANGE_PARENT_ID_COL;
    private final String HISTORY_GRAPH_NODES_TABLE;
    private final String ITEM_ITEM_ID_COL;
    /**
     * Column list with a %1$s prefix before each column, formatted with an empty prefix for plain
     * statements and with hgn. for joins; its order fixes the indices 1 to 6 that the node row
     * readers use.
     */
    private final String COLUMNS_PATTERN;

    // queries
    private final String SELECT_CHANGES_AFFECTING;
    /**
     * Temp-table form of SELECT_CHANGES_AFFECTING: {0} becomes the temp table name, joined on its
     * INPUT_ARG_COL column, and {1} the change set placeholders.
     */
    private final String SELECT_CHANGES_AFFECTING_TEMP_TABLE;

    /**
     * Key suffixes appended to a provider simple name to address, in nodesAffectingQueries, the
     * closing text that follows the placeholder list (SUFFIX) and the full temp-table statement
     * (TEMP_TABLE).
     */
    private static final String SUFFIX = " SUFFIX"; //$NON-NLS-1$
    private static final String TEMP_TABLE = " TEMP TABLE"; //$NON-NLS-1$

    /**
     * Policy backing the cache; getExistingGraphNodes also calls its computeValues directly to
     * obtain nodes for a collection of hashes.
     */
    private final HistoryGraphNodePolicy policy;
    
    /**
     * Builds every SQL text once from the scm schema and the mapping service and wires up the
     * cache. Later calls only pick a text by provider and bind parameters. The counter, operation
     * and properties services are used only to create the cache and its policy.
     */
    @SuppressWarnings({ "restriction", "unchecked" })
    public HistoryGraphNodeMediator(IComponentMetadataProviderManagerService cmpms,
                                    IMappingService mappingService,
                                    ICounterService counterService,
                                    IDistributedOperationService operationService,
                                    ICachePropertiesService propertiesService) throws TeamRepositoryException {
        
        this.cmpms = cmpms;
        // The history graph node table and columns come from the scm component schema; the changes
        // and baseline names are resolved later through the mapping service.
        Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
        
        // schema constants
        final Table historyGraphNodes = s.getTable("HISTORY_GRAPH_NODE"); //$NON-NLS-1$
        // Qualified table name, used in every statement below, including both sides of the
        // recursive joins.
        this.HISTORY_GRAPH_NODES_TABLE = historyGraphNodes.getQualifiedName();
        this.HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL = historyGraphNodes.getColumnName("CHANGE_SET"); //$NON-NLS-1$
        this.HISTORY_GRAPH_NODES_CHANGE_SET_STATE_ID_COL = historyGraphNodes.getColumnName("CHANGE_SET_STATE"); //$NON-NLS-1$
        this.HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL = historyGraphNodes.getColumnName("ANCESTOR_HASH"); //$NON-NLS-1$
        this.HISTORY_GRAPH_NODES_HASH_COL = historyGraphNodes.getColumnName("HASH"); //$NON-NLS-1$
        this.HISTORY_GRAPH_NODES_RANK_COL = historyGraphNodes.getColumnName("RANK"); //$NON-NLS-1$
        this.HISTORY_GRAPH_NODES_UUID_COL = historyGraphNodes.getColumnName("UUID"); //$NON-NLS-1$
        
        // One builder is reused for all statements; each block resets it with setLength(0) before
        // appending, except where a text deliberately extends the previous one, as the SQL Server
        // iterator text does.
        StringBuilder query = new StringBuilder();

        // columns shared by all used queries of this table
        query.setLength(0);
        // Every %1$s refers to the same format argument, so a single String.format call prefixes
        // all six columns alike, for example hgn.<column> in joined queries.
        query.append("%1$s") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL)
             .append(", ") //$NON-NLS-1$
             .append("%1$s") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_CHANGE_SET_STATE_ID_COL)
             .append(", ") //$NON-NLS-1$
             .append("%1$s") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("%1$s") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("%1$s") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_RANK_COL)
             .append(", ") //$NON-NLS-1$
             .append("%1$s") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_UUID_COL)
             .append(" "); //$NON-NLS-1$
        
        this.COLUMNS_PATTERN = query.toString();
        // Unprefixed column list used by INSERT, SELECT and the generic iterator query.
        String GRAPH_NODE_COLUMNS = String.format(this.COLUMNS_PATTERN, ""); //$NON-NLS-1$
        
        
        // INSERT
        query.setLength(0);
        // INSERT names its columns explicitly, so only this list's order has to match the binding
        // order in save.
        query.append("INSERT INTO ") //$NON-NLS-1$
             .append(this.HISTORY_GRAPH_NODES_TABLE)
             .append(" (") //$NON-NLS-1$
             .append(GRAPH_NODE_COLUMNS)
             .append(") VALUES (?, ?, ?, ?, ?, ?)"); //$NON-NLS-1$
        
        this.INSERT = query.toString();
        
        // init caches
        this.policy = new HistoryGraphNodePolicy(this.cmpms, counterService, "com.ibm.team.scm.history.graph.node.cache"); //$NON-NLS-1$
        // Hashes are serialised with StringKeySerializer and nodes with
        // HistoryGraphNodeValueSerializer for the map behind the provider; policy and provider
        // share the same cache name.
        this.cache = new TransactionalCacheWrapper<>(
                new GenericTransactionalCacheProvider<>(this.policy,
                        operationService, "com.ibm.team.scm.history.graph.node.cache", //$NON-NLS-1$
                        (IDistributedMap.Serializer) new StringKeySerializer(), new HistoryGraphNodeValueSerializer()), propertiesService);

        // SELECT
        query.setLength(0);
        // Lookup by UUID, served through fetch(Connection, UUID); it does not consult the cache
        // first.
        query.append("SELECT ") //$NON-NLS-1$
             .append(GRAPH_NODE_COLUMNS)
             .append(" FROM ") //$NON-NLS-1$
             .append(this.HISTORY_GRAPH_NODES_TABLE)
             .append(" WHERE ") //$NON-NLS-1$
             .append(this.HISTORY_GRAPH_NODES_UUID_COL) 
             .append(" = ?"); //$NON-NLS-1$
        
        this.SELECT = query.toString();
        
        // SELECT for generic iterator
        query.setLength(0);
        // Selects the rows whose hash matches; the generic walk reads one node per query, so N
        // ancestors cost up to N queries, fewer where the cache already holds a node.
        query.append("SELECT ") //$NON-NLS-1$
             .append(GRAPH_NODE_COLUMNS)
             .append(" FROM ") //$NON-NLS-1$
             .append(this.HISTORY_GRAPH_NODES_TABLE)
             .append(" WHERE ") //$NON-NLS-1$
             .append(this.HISTORY_GRAPH_NODES_HASH_COL) 
             .append(" = ?"); //$NON-NLS-1$
        
        this.SELECT_ITERATOR_GENERIC = query.toString();
        
        // SELECT_ITERATOR_RECURSIVE based on common table expressions
        
        /*
         * In ORACLE and SQL Server they can be used like:
         * 
         * WITH CTE (HASH, ANCESTOR_HASH, DEPTH) 
         * AS (
         * SELECT HASH, ANCESTOR_HASH, 1 AS DEPTH 
         *   FROM SCM_HISTORY_GRAPH
         *   WHERE HASH = 'X'
         * UNION ALL     
         * SELECT next.HASH, next.ANCESTOR_HASH, c.DEPTH + 1
         *   FROM CTE c JOIN SCM_HISTORY_GRAPH next
         *                 ON c.ANCESTOR_HASH = next.HASH  
         *   WHERE c.DEPTH < X
         * )
         * 
         * SELECT HASH, CHANGE_SET, CHANGE_SET_STATE ANCESTOR_HASH, RANK FROM CTE ORDER BY DEPTH ASC;
         * 
         * In DB2 they have to be rewritten using a new WITH like:
         * 
         * WITH CTE (HASH, ANCESTOR_HASH, DEPTH) 
         * AS (
         * SELECT HASH, ANCESTOR_HASH, 1 AS DEPTH 
         *   FROM SCM_HISTORY_GRAPH
         *   WHERE HASH = 'X'
         * UNION ALL    
         * SELECT next.HASH, next.ANCESTOR_HASH, c.DEPTH + 1
         *   FROM CTE c, SCM_HISTORY_GRAPH next
         *   WHERE c.ANCESTOR_HASH = next.HASH  AND c.DEPTH < X
         * )
         * 
         * SELECT HASH, CHANGE_SET, CHANGE_SET_STATE ANCESTOR_HASH, RANK FROM CTE ORDER BY DEPTH ASC;
         * 
         */
        
        // Oracle
        query.setLength(0);
        // Parameter 1 is the start hash, anchored at depth 1; parameter 2 bounds the recursion
        // because a row extends only while DEPTH < ?, so a bound of 3 yields the start node, its
        // ancestor and that ancestor's ancestor, at most three rows.
        query.append("WITH CTE (") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", DEPTH)") //$NON-NLS-1$
             .append(" AS (") //$NON-NLS-1$
             .append(" SELECT ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", 1 AS DEPTH") //$NON-NLS-1$
             .append(" FROM ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" WHERE ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" = ?") //$NON-NLS-1$
             .append(" UNION ALL") //$NON-NLS-1$
             .append(" SELECT ") //$NON-NLS-1$
             .append("next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("c.DEPTH + 1") //$NON-NLS-1$
             .append(" FROM CTE c JOIN ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" next ON ") //$NON-NLS-1$
             .append(" c.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(" = next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" WHERE c.DEPTH < ?") //$NON-NLS-1$
             .append(")"); //$NON-NLS-1$
        
        // The CTE carries only hash, ancestor hash and depth, so it is joined back to the table
        // for all six columns. Ordering by depth returns the start node first and then its
        // ancestors in chain order. The iterator relies on that order when it moves currentHash to
        // each row's ancestor.
        query.append(" SELECT ") //$NON-NLS-1$
        	 .append(String.format(this.COLUMNS_PATTERN, "hgn.")) //$NON-NLS-1$
             .append(" FROM CTE nodes JOIN ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" hgn ") //$NON-NLS-1$
             .append(" ON nodes.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" = hgn.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" ORDER BY nodes.DEPTH ASC"); //$NON-NLS-1$
        
        // Taken before the SQL Server option is appended: the builder is not reset, so the SQL
        // Server text is this Oracle text followed by the option.
        this.SELECT_ITERATOR_RECURSIVE_ORACLE = query.toString();
        
        // SQL Server additionally needs an explicit recursion limit
        query.append(" OPTION(MAXRECURSION ") //$NON-NLS-1$ 
        	 .append(2048)
             .append(") ");  //$NON-NLS-1$
        
        // MAXRECURSION 2048 fits the cap of 2048 that setParameters puts on the depth bound; with
        // the anchor at depth 1, a bound of 2048 needs 2047 recursive steps.
        this.SELECT_ITERATOR_RECURSIVE_SQLSERVER = query.toString();
        
        // DB2 uses a comma join in the recursive part
        
        query.setLength(0);
        // Same two parameters as the Oracle text, start hash then depth bound, so setParameters
        // binds all three recursive variants identically.
        query.append("WITH CTE (") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", DEPTH)") //$NON-NLS-1$
             .append(" AS (") //$NON-NLS-1$
             .append(" SELECT ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", 1 AS DEPTH") //$NON-NLS-1$
             .append(" FROM ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" WHERE ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" = ?") //$NON-NLS-1$
             .append(" UNION ALL") //$NON-NLS-1$
             .append(" SELECT ") //$NON-NLS-1$
             .append("next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("c.DEPTH + 1") //$NON-NLS-1$
             .append(" FROM CTE c , ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" next WHERE ") //$NON-NLS-1$
             .append(" c.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(" = next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" AND c.DEPTH < ?") //$NON-NLS-1$
             .append(")"); //$NON-NLS-1$
        
        query.append(" SELECT ") //$NON-NLS-1$
             .append(String.format(this.COLUMNS_PATTERN, "hgn.")) //$NON-NLS-1$
             .append(" FROM CTE nodes JOIN ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" hgn ") //$NON-NLS-1$
             .append(" ON nodes.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" = hgn.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" ORDER BY nodes.DEPTH ASC"); //$NON-NLS-1$
        
        this.SELECT_ITERATOR_RECURSIVE_DB2 = query.toString();
        
        ScmPackage pkg = ScmPackage.eINSTANCE;
        RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
        
        // PREPARE THE queries to select the change sets that affect the item
        // that uses a temptable as input 
        
        EClass csetCls = pkg.getChangeSet();
	    ItemType csetType = ItemUtil.itemTypeFor(csetCls);
        // Item id column of a change within a change set, resolved along the path changes, item,
        // itemId.
        this.ITEM_ITEM_ID_COL = mappingService.getColumnDbNameForPath
        (
            csetType, new EStructuralFeature[] { 
                      pkg.getChangeSet_Changes(), pkg.getChange_Item(),
                      rpkg.getItemHandle_ItemId()
            }
        );
        
        this.CHANGES_TABLE = mappingService.
                                getMapForPath(csetType, new EStructuralFeature[] { pkg.getChangeSet_Changes() })
                                .getTableMap()
                                .getQualifiedName();
                                
        // The changes are stored in a child table of the change set; its parent key column holds
        // the owning change set id, which the queries below compare with the node's change set
        // column.
        this.CHANGE_PARENT_ID_COL = (
                				(ChildTableMap) (mappingService.getMapForPath(csetType, 
                                                new EStructuralFeature[] { pkg.getChangeSet_Changes() })
                                                .getTableMap())
                			).getParentKeyColumn()
                			 .getDbName();        

        query.setLength(0);
        // DISTINCT because several changes of one change set can touch listed items while each
        // change set id is wanted once; getChangesAffectingQuery fills {0} with the item list and
        // {1} with change set placeholders.
        query.append("SELECT DISTINCT c.") //$NON-NLS-1$
             .append(this.CHANGE_PARENT_ID_COL)
             .append(" FROM ") //$NON-NLS-1$
             .append(this.CHANGES_TABLE)
             .append(" c ") //$NON-NLS-1$
             .append(" WHERE c.") //$NON-NLS-1$
             .append(this.ITEM_ITEM_ID_COL)
             .append(" in ({0}) ") //$NON-NLS-1$
             .append(" AND c.") //$NON-NLS-1$
             .append(this.CHANGE_PARENT_ID_COL)
             .append(" in ({1}) "); //$NON-NLS-1$

        this.SELECT_CHANGES_AFFECTING = query.toString();
        
        query.setLength(0);
        query.append("SELECT DISTINCT c.") //$NON-NLS-1$
             .append(this.CHANGE_PARENT_ID_COL)
             .append(" FROM ") //$NON-NLS-1$
             .append(this.CHANGES_TABLE)
             .append(" c ") //$NON-NLS-1$
             .append(" JOIN {0} t ON c.") //$NON-NLS-1$
             .append(this.ITEM_ITEM_ID_COL)
             .append(" = t.") //$NON-NLS-1$
             .append("INPUT_ARG_COL") //$NON-NLS-1$
             .append(" WHERE c.") //$NON-NLS-1$
             .append(this.CHANGE_PARENT_ID_COL)
             .append(" in ({1}) "); //$NON-NLS-1$

        this.SELECT_CHANGES_AFFECTING_TEMP_TABLE = query.toString();

        // PREPARE THE queries to select the nodes affecting a set of items
        // while the hash is always an input parameter, the items are passed
        // either with an in list or with a temp table
        
        String SELECT_IF_AFFECTING;
        
        query.setLength(0);
        // Single-node prefix shared by the Derby and unknown-kind statements: it tests only the
        // node with the given hash, so its only fixed placeholder is that hash, and it leaves
        // EXISTS open for an IN list or a temp-table join.
        query.append("SELECT ") //$NON-NLS-1$
             .append(String.format(this.COLUMNS_PATTERN, "hgn.")) //$NON-NLS-1$
             .append("FROM ") //$NON-NLS-1$
             .append(this.HISTORY_GRAPH_NODES_TABLE)
             .append(" hgn ") //$NON-NLS-1$
             .append("WHERE hgn.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" = ? ") //$NON-NLS-1$
             .append("AND EXISTS (");  //$NON-NLS-1$
             
        SELECT_IF_AFFECTING = query.toString();
        
        String SELECT_IF_AFFECTING_IN;
        
        // the MySQL input list is like:
        // SELECT ...
		// FROM SCM_HISTORY_GRAPH hgn
		// WHERE hgn.HASH = ?
		// AND EXISTS (
		//  SELECT 1
		//  FROM SCM_REPO_CHANGESET_CHANGES c
		// 	WHERE c.CHANGE_CHANGESET = hgn.CHANGE_SET_ID
		//  AND c.CHANGE_ITEM IN (?, ?)
		// )
        
        query.setLength(0);
        // Correlated with the outer hgn alias; the text ends at IN so the parenthesised
        // placeholder list can be appended per call, since its length depends on the number of
        // items.
        query.append("SELECT 1 FROM ") //$NON-NLS-1$
             .append(this.CHANGES_TABLE)
             .append(" c") //$NON-NLS-1$
             .append(" WHERE c.") //$NON-NLS-1$
             .append(this.CHANGE_PARENT_ID_COL)
             .append(" = hgn.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL)
             .append(" AND c.") //$NON-NLS-1$
             .append(this.ITEM_ITEM_ID_COL)
             .append(" IN "); //$NON-NLS-1$
        
        SELECT_IF_AFFECTING_IN = query.toString();
        
        String SELECT_IF_AFFECTING_TEMP_TABLE;
        
        query.setLength(0);
        // Starts from the same prefix; the temp-table form is completed here, EXISTS included,
        // because the item count does not change its text.
        query.append(SELECT_IF_AFFECTING);
        
        // The {0} slot is filled with the temp table name by getNodesAffectingQuery.
        query.append("SELECT 1 FROM ") //$NON-NLS-1$
             .append(this.CHANGES_TABLE)
             .append(" c") //$NON-NLS-1$
             .append(" JOIN {0} t ON c.") //$NON-NLS-1$
             .append(this.ITEM_ITEM_ID_COL)
             .append(" = t.") //$NON-NLS-1$
             .append("INPUT_ARG_COL") //$NON-NLS-1$
             .append(" WHERE c.") //$NON-NLS-1$
             .append(this.CHANGE_PARENT_ID_COL)
             .append(" = hgn.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL);

        // Closes the EXISTS opened by the shared prefix.
        query.append(")"); //$NON-NLS-1$
        
        // Complete temp-table statement for Derby and unknown kinds; the node hash is its only
        // placeholder.
        SELECT_IF_AFFECTING_TEMP_TABLE = query.toString(); 

        // add select statements that support temp tables or in lists
        // Derby
        this.nodesAffectingQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DERBY),
                                       new StringBuilder(SELECT_IF_AFFECTING).append(SELECT_IF_AFFECTING_IN).toString());

        // providers of unknown kind
        this.nodesAffectingQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_UNKNOWN),
                                       new StringBuilder(SELECT_IF_AFFECTING).append(SELECT_IF_AFFECTING_IN).toString());

        // The Derby and unknown-kind suffix only closes the EXISTS, because these statements have no
        // depth conditions.
        this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DERBY)).append(SUFFIX).toString(), ")");  //$NON-NLS-1$
        this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_UNKNOWN)).append(SUFFIX).toString(), ")");  //$NON-NLS-1$

        // Temp-table variants need no SUFFIX entry; the whole statement is stored under the
        // TEMP_TABLE key.
        this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DERBY)).append(TEMP_TABLE).toString(), SELECT_IF_AFFECTING_TEMP_TABLE);
        this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_UNKNOWN)).append(TEMP_TABLE).toString(), SELECT_IF_AFFECTING_TEMP_TABLE);
      
        // RECURSIVE driven predicates
        
        String exists_temp_table;
        
        query.setLength(0);
        // EXISTS body for the recursive temp-table forms; it correlates on hgn, the table alias of
        // the outer select that joins the CTE back to the table.
        query.append("SELECT 1 from ") //$NON-NLS-1$
        	 .append(this.CHANGES_TABLE)
        	 .append(" changes ") //$NON-NLS-1$
        	 .append("JOIN {0} t ON changes.") //$NON-NLS-1$
        	 .append(this.ITEM_ITEM_ID_COL)
        	 .append(" = t.") //$NON-NLS-1$
        	 .append("INPUT_ARG_COL") //$NON-NLS-1$
        	 .append(" WHERE changes.") //$NON-NLS-1$
        	 .append(this.CHANGE_PARENT_ID_COL)
        	 .append(" = hgn.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL);
      	 
        exists_temp_table = query.toString();
        
        String exists_in;
        
        query.setLength(0);
        // In-list EXISTS body for the recursive forms, again ending at IN so the placeholder list
        // and the closing text can follow.
        query.append("SELECT 1 FROM ") //$NON-NLS-1$
        	 .append(this.CHANGES_TABLE)
        	 .append(" changes ") //$NON-NLS-1$
        	 .append("WHERE changes.") //$NON-NLS-1$
             .append(this.CHANGE_PARENT_ID_COL)
             .append(" = hgn.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL)
             .append(" AND changes.") //$NON-NLS-1$
	         .append(this.ITEM_ITEM_ID_COL)
	         .append(" IN "); //$NON-NLS-1$
      	 
        exists_in = query.toString();
        
        query.setLength(0);
        // Recursive prefix for the affecting and baseline walks. Unlike the iterator CTE, the
        // anchor sits at depth 0, so a bound of B yields depths 0 to B, which is B + 1 nodes. The
        // start hash is parameter 1 and the bound parameter 2.
        query.append("WITH CTE (") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", DEPTH)") //$NON-NLS-1$
             .append(" AS (") //$NON-NLS-1$
             .append(" SELECT ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", 0 AS DEPTH") //$NON-NLS-1$
             .append(" FROM ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" WHERE ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" = ?") //$NON-NLS-1$
             .append(" UNION ALL") //$NON-NLS-1$
             .append(" SELECT ") //$NON-NLS-1$
             .append("next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("c.DEPTH + 1") //$NON-NLS-1$
             .append(" FROM CTE c JOIN ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" next ON ") //$NON-NLS-1$
             .append(" c.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(" = next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" WHERE c.DEPTH < ?") //$NON-NLS-1$
             .append(")"); //$NON-NLS-1$
        	
        // Also returned by getRecursiveStatement for Oracle and SQL Server, so a caller can append
        // its own outer SELECT to this CTE.
        this.NODES_RECURSION_ORACLE_SQLSERVER = query.toString();
        
        // SQL Server
    	query.setLength(0);
    	// Adds nodes.DEPTH after the six columns, making it column DEPTH_COL_IDX, which the paging
    	// logic of retrieveGraphNodesAffecting reads.
    	query.append(this.NODES_RECURSION_ORACLE_SQLSERVER)
    		 .append(" SELECT ") //$NON-NLS-1$
             .append(String.format(this.COLUMNS_PATTERN, "hgn.")) //$NON-NLS-1$
        	 .append(", nodes.DEPTH FROM CTE nodes") //$NON-NLS-1$
        	 .append(" JOIN ") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_TABLE) 
        	 .append(" hgn ") //$NON-NLS-1$
        	 .append(" ON nodes.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_HASH_COL) 
        	 .append(" = hgn.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_HASH_COL);
    	
     	// Saved before any WHERE is added so the temp-table form below can reuse the same head.
     	String affectingSQL = query.toString();

     	// A node is kept when it lies under the page depth and its change set touches an item, or
     	// when it sits exactly at the page depth whatever its changes. That second kind of row
     	// marks the page boundary from which the next block restarts. Placeholder order: start
     	// hash, CTE bound, DEPTH < ?, item ids, DEPTH = ?.
     	query.append(" WHERE ( nodes.DEPTH < ? AND EXISTS (") //$NON-NLS-1$
     		 .append(exists_in);
     	
     	this.nodesAffectingQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_SQLSERVER),
     							       query.toString());

     	query.setLength(0);
     	// The two parentheses close the EXISTS and the first condition group after the IN list.
     	// MAXRECURSION is 2049 because executeBlock binds a CTE bound of desiredMax + 1, and
     	// desiredMax is at most 2048.
     	query.append(")) OR nodes.DEPTH = ?") //$NON-NLS-1$
     		 .append(" ORDER BY nodes.DEPTH ASC OPTION(MAXRECURSION ") //$NON-NLS-1$ 
    		 .append(2049)
    		 .append(")");  //$NON-NLS-1$
     			        	 
     	this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_SQLSERVER)).append(SUFFIX).toString(),
     								   query.toString());
     	
     	query.setLength(0);
     	query.append(affectingSQL);
     	// Temp-table form built on the saved head; its placeholders are only the start hash, the
     	// CTE bound and the two depth values, since the items come from the joined table.
     	query.append(" WHERE (nodes.DEPTH < ? AND EXISTS (") //$NON-NLS-1$
     		 .append(exists_temp_table)
     		 .append(")) OR nodes.DEPTH = ?") //$NON-NLS-1$
     		 .append(" ORDER BY nodes.DEPTH ASC OPTION(MAXRECURSION ") //$NON-NLS-1$ 
    		 .append(2049)
    		 .append(")");  //$NON-NLS-1$
     	
     	this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_SQLSERVER)).append(TEMP_TABLE).toString(),
     								   query.toString());
    	
        // Oracle
     	query.setLength(0);
    	// Same head as the SQL Server one; the Oracle texts below carry no recursion option.
    	query.append(this.NODES_RECURSION_ORACLE_SQLSERVER)
    		 .append(" SELECT ") //$NON-NLS-1$
             .append(String.format(this.COLUMNS_PATTERN, "hgn.")) //$NON-NLS-1$
    		 .append(", nodes.DEPTH FROM CTE nodes") //$NON-NLS-1$
        	 .append(" JOIN ") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_TABLE) 
        	 .append(" hgn ") //$NON-NLS-1$
        	 .append(" ON nodes.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_HASH_COL) 
        	 .append(" = hgn.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_HASH_COL);
    	
    	String affectingOracle = query.toString();

     	query.append(" WHERE (nodes.DEPTH < ? AND EXISTS (") //$NON-NLS-1$
     		 .append(exists_in);
     	
     	// Oracle in-list prefix, identical in shape to the SQL Server one; its SUFFIX entry closes
     	// the conditions and orders by depth.
     	this.nodesAffectingQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_ORACLE),
     								   query.toString());
     	
     	this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_ORACLE)).append(SUFFIX).toString(),
 								       ")) OR nodes.DEPTH = ? ORDER BY nodes.DEPTH ASC"); // sufficient to close the query //$NON-NLS-1$

     	query.setLength(0);
     	query.append(affectingOracle);
     	// Oracle temp-table form, with the same conditions as the SQL Server one and ending at
     	// ORDER BY.
     	query.append(" WHERE (nodes.DEPTH < ? AND EXISTS (") //$NON-NLS-1$
     		 .append(exists_temp_table)
     		 .append(")) OR nodes.DEPTH = ?") //$NON-NLS-1$ 
     		 .append(" ORDER BY nodes.DEPTH ASC");
     	
     	this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_ORACLE)).append(TEMP_TABLE).toString(), 
     						           query.toString());
     	
        // DB2
    	query.setLength(0);
    	// DB2 prefix with the same depth-0 anchor and the same two parameters as the Oracle and
    	// SQL Server prefix, only using the comma join, so executeBlock binds all three kinds in
    	// one order.
    	query.append("WITH CTE (") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", DEPTH)") //$NON-NLS-1$
             .append(" AS (") //$NON-NLS-1$
             .append(" SELECT ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", 0 AS DEPTH") //$NON-NLS-1$
             .append(" FROM ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" WHERE ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" = ?") //$NON-NLS-1$
             .append(" UNION ALL") //$NON-NLS-1$
             .append(" SELECT ") //$NON-NLS-1$
             .append("next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(", ") //$NON-NLS-1$
             .append("c.DEPTH + 1") //$NON-NLS-1$
             .append(" FROM CTE c , ") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_TABLE)
             .append(" next WHERE ") //$NON-NLS-1$
             .append(" c.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL)
             .append(" = next.") //$NON-NLS-1$
             .append(HISTORY_GRAPH_NODES_HASH_COL)
             .append(" AND c.DEPTH < ? ") //$NON-NLS-1$
             .append(")"); //$NON-NLS-1$
        	
        // Returned by getRecursiveStatement for DB2.
        this.NODES_RECURSION_DB2 = query.toString();
        
        query.setLength(0);
        query.append(this.NODES_RECURSION_DB2)
         	 .append(" SELECT ") //$NON-NLS-1$
             .append(String.format(this.COLUMNS_PATTERN, "hgn.")) //$NON-NLS-1$
             .append(", nodes.DEPTH ") //$NON-NLS-1$
        	 .append(" FROM CTE nodes JOIN ") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_TABLE) 
        	 .append(" hgn ") //$NON-NLS-1$
        	 .append(" ON nodes.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_HASH_COL) 
        	 .append(" = hgn.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_HASH_COL);
    	
     	String affectingDB2 = query.toString();

     	query.append(" WHERE (nodes.DEPTH < ? AND EXISTS (") //$NON-NLS-1$
     		 .append(exists_in);
     	
     	this.nodesAffectingQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DB2),
     								   query.toString());
     	
     	this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DB2)).append(SUFFIX).toString(),
 								       ")) OR nodes.DEPTH = ? ORDER BY nodes.DEPTH ASC"); // sufficient to close the query //$NON-NLS-1$

     	query.setLength(0);
     	query.append(affectingDB2);
     	query.append(" WHERE (nodes.DEPTH < ? AND EXISTS (") //$NON-NLS-1$
     		 .append(exists_temp_table)
     		 .append(")) OR nodes.DEPTH = ? ORDER BY nodes.DEPTH ASC");
     	
     	// DB2 temp-table form; like the other kinds it binds start hash, CTE bound and both depth
     	// values, with no item placeholders.
     	this.nodesAffectingQueries.put(new StringBuilder(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DB2)).append(TEMP_TABLE).toString(), 
     						           query.toString());

     	// table and column information for baselines
     	
        ItemType baselineType = ItemUtil.itemTypeFor(pkg.getBaseline());
        // Baseline table plus the columns for its history graph node reference, its item id and
        // its creation date, resolved through the mapping service like the changes columns.
        String BASELINE_TABLE = mappingService.getTableMapFor(baselineType).getQualifiedName();
        String BASELINE_HISTORY_GRAPH_NODE = mappingService.getColumnDbNameForPath
        													(
        														baselineType, new EStructuralFeature[] {
            													pkg.getBaseline_HistoryGraphNode()
        														}
        													);
        
        String BASELINE_ID_COL = mappingService.getColumnDbNameForPath
        													(
        														baselineType, new EStructuralFeature[] { 
        														rpkg.getItemHandle_ItemId()
        														}
        													);
        String BASELINE_CREATION_DATE = mappingService.getColumnDbNameForPath
    													(
    														baselineType, new EStructuralFeature[] {
    														pkg.getBaseline_CreationDate()
    														}
    													);
        
    	query.setLength(0);
    	// Outer select shared by the recursive baseline texts. The LEFT OUTER JOIN keeps nodes
    	// without a baseline as rows with a null baseline column, so every node still reports its
    	// ancestor. Ordering by depth, then creation date, gives a node's baselines oldest first
    	// before its ancestor's.
    	query.append(" SELECT ") //$NON-NLS-1$
    		 .append("nodes.").append(HISTORY_GRAPH_NODES_HASH_COL) //$NON-NLS-1$
    		 .append(", ") //$NON-NLS-1$
    		 .append("nodes.").append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL) //$NON-NLS-1$
    		 .append(", b.").append(BASELINE_ID_COL) //$NON-NLS-1$
        	 .append(" FROM CTE nodes") //$NON-NLS-1$
        	 .append(" LEFT OUTER JOIN ") //$NON-NLS-1$
        	 .append(BASELINE_TABLE)
        	 .append(" b ") //$NON-NLS-1$
        	 .append(" ON nodes.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_HASH_COL)
        	 .append(" = b.") //$NON-NLS-1$
        	 .append(BASELINE_HISTORY_GRAPH_NODE)
        	 .append(" ORDER BY nodes.DEPTH ASC, b.").append(BASELINE_CREATION_DATE).append(" ASC"); //$NON-NLS-1$
     	
     	// Reads nodes straight from the CTE, so only hash, ancestor hash and baseline id are
     	// returned, without joining the node table back.
     	String baselineStatement = query.toString();
     	
     	query.setLength(0);
     	// The SQL Server baseline text gets MAXRECURSION 2048. That is enough for a bound of at
     	// most 2048, since a depth-0 anchor with bound 2048 recurses 2048 times.
     	query.append(this.NODES_RECURSION_ORACLE_SQLSERVER)
     		 .append(baselineStatement)
     		 .append(" OPTION(MAXRECURSION ") //$NON-NLS-1$ 
        	 .append(2048)
             .append(") ");  //$NON-NLS-1$
     				           
     	this.nodeBaselinesQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_SQLSERVER),
     								  query.toString());
     	
     	// Oracle and DB2 baseline texts differ only in their prefix and carry no recursion option.
     	this.nodeBaselinesQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_ORACLE),
     								  new StringBuilder(this.NODES_RECURSION_ORACLE_SQLSERVER).append(baselineStatement).toString());
     	
     	this.nodeBaselinesQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DB2),
     								  new StringBuilder(this.NODES_RECURSION_DB2).append(baselineStatement).toString());
     	
    	query.setLength(0);
    	// Single-node form for Derby and unknown providers: the node with the given hash joined to
    	// its baselines, oldest first; the iterator then issues one query per ancestor.
    	query.append("SELECT ") //$NON-NLS-1$
    		 .append("hgn.").append(HISTORY_GRAPH_NODES_HASH_COL) //$NON-NLS-1$
    		 .append(", ") //$NON-NLS-1$
    		 .append("hgn.").append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL) //$NON-NLS-1$
    		 .append(", b.").append(BASELINE_ID_COL) //$NON-NLS-1$
        	 .append(" FROM ") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_TABLE).append(" hgn ") //$NON-NLS-1$
        	 .append(" LEFT OUTER JOIN ") //$NON-NLS-1$
        	 .append(BASELINE_TABLE)
        	 .append(" b ") //$NON-NLS-1$
        	 .append(" ON hgn.") //$NON-NLS-1$
        	 .append(HISTORY_GRAPH_NODES_HASH_COL)
        	 .append(" = b.") //$NON-NLS-1$
        	 .append(BASELINE_HISTORY_GRAPH_NODE)
     		 .append(" WHERE hgn.").append(HISTORY_GRAPH_NODES_HASH_COL).append(" = ? ") //$NON-NLS-1$
     		 .append(" ORDER BY b.").append(BASELINE_CREATION_DATE).append(" ASC"); //$NON-NLS-1$
     	
     	String SELECT_NODE_BASELINES = query.toString();
     	
        // Derby
       	this.nodeBaselinesQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DERBY),
				     		   		  SELECT_NODE_BASELINES);

        // providers of unknown kind
       	this.nodeBaselinesQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_UNKNOWN),
				   		  			  SELECT_NODE_BASELINES);

    }

    /**
     * Builds the statement returning which of the given change sets contain a change to any given
     * item. Without a temp table manager each item gets a placeholder, so 2 items and 3 change
     * sets give IN (?,?) and IN (?,?,?). With a manager, {0} becomes its table name and only
     * change set placeholders remain. Values must be bound items first, then change sets, the
     * order the placeholders appear.
     */
    String getChangesAffectingQuery(List<UUID> nodeChangeSets, Collection<UUID> items, InListValueTempTableManager tableManager) {
        
        String query = tableManager != null ? this.SELECT_CHANGES_AFFECTING_TEMP_TABLE : this.SELECT_CHANGES_AFFECTING;
        
        String itemParameters = null;
        
        if (tableManager == null) {
        	StringBuilder itemBuilder = new StringBuilder();
        	
        	for (int i = 0; i < items.size(); ++i) {
        		if (i > 0) {
        			itemBuilder.append(','); 
        		}
        		itemBuilder.append('?');
        	}
        	itemParameters = itemBuilder.toString();
        } else {
        	// Only the first source registered in the manager is read; its table name replaces
        	// {0}.
        	IInListValueSource source = (IInListValueSource) tableManager.tables().keySet().iterator().next();
        	itemParameters = tableManager.get(source);
        }
        
        StringBuilder nodeParameters = new StringBuilder();
        
        // add the change sets
        for (int i = 0; i < nodeChangeSets.size(); ++i) {
            if (i > 0) {
                nodeParameters.append(',');
            }
            
            nodeParameters.append('?');
        }
        
        return NLS.bind(query, itemParameters, new Object[] {nodeParameters});
    }

    /**
     * Returns the CTE prefix for DB2 or for Oracle and SQL Server, and null for any other kind, so
     * a caller has to handle providers without a recursive form.
     */
    public String getRecursiveStatement(int kind) {
        
    	String result = null;
    	
        // 1: DB2, 4: Oracle, 5: SQL Server
        if (DBProviderUtil.KIND_DB2 == kind) {
            result = this.NODES_RECURSION_DB2;
        } else if (DBProviderUtil.KIND_ORACLE == kind || DBProviderUtil.KIND_SQLSERVER == kind) {
            result = this.NODES_RECURSION_ORACLE_SQLSERVER;
        }

        return result;
    }

    /**
     * Cache-only lookup by hash in the current transaction; it never queries the database, so null
     * means not cached rather than not stored, and a cache entry whose future holds no value yet
     * also yields null.
     */
    public HistoryGraphNode getIfPresent(String hash, Connection txConnection) throws TeamRepositoryException {

    	final ITransactionStatus txnStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();

    	// ask the cache
        IFutureValue<HistoryGraphNode> value = this.cache.getIfPresent(hash, txnStatus);

        if (value != null) {
            HistoryGraphNode currentNode = value.getIfSet();
            if (currentNode != null) {
                return currentNode;
            }
        }

        // not in cache
        return null;
    }

    /**
     * Fetches nodes by hash through MediatorUtil.getFromCache, then rebuilds a list in the order
     * of keys; a key missing from the returned map yields null at its position and a repeated key
     * yields its node twice.
     */
    private List<HistoryGraphNode> getHistoryGraphNodes(Collection<String> keys, final Connection txConnection)
            throws TeamRepositoryException {

        final Map<String, HistoryGraphNode> result = MediatorUtil.getFromCache(this.cache, keys, txConnection);

        // fix list ordering
        List<HistoryGraphNode> temp = new ArrayList<HistoryGraphNode>(keys.size());

        for (String hash : keys) {
            temp.add(result.get(hash));
        }

        return temp;
    }
    
    /**
     * Loads a node by UUID with one query, caches it under its hash and returns null when no row
     * matches.
     */
    private HistoryGraphNode getHistoryGraphNodes(final UUID uuid, final Connection connection) throws TeamRepositoryException {

        StatementHandler<HistoryGraphNode> handler = new StatementHandler<HistoryGraphNode>(SELECT) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, uuid.getUuidValue());
            }

            @Override
            public HistoryGraphNode processResultSet(ResultSet rs) throws SQLException, TeamRepositoryException {
                
            	IDbProvider dbProvider = cmpms.getDbProvider();
                
            	// Column indices follow COLUMNS_PATTERN: 1 change set, 2 change set state, 3 hash,
            	// 4 ancestor hash, 5 rank, 6 UUID.
            	if (rs.next()) {

                    UUID changeSetUuid = UUID.valueOf(rs.getString(1));
                    
                    // The change set state column may be null, so it is converted to a UUID only
                    // when present.
                    String currrentUuid = rs.getString(2);

                    UUID changeSetStateUuid = null;
                    
                    if (currrentUuid != null) {
                    	changeSetStateUuid = UUID.valueOf(currrentUuid);
                    }
                    
                    // Hashes go through convertOutputStringData, the counterpart of the
                    // convertInputStringData applied when they are bound.
                    String hash = dbProvider.convertOutputStringData(rs.getString(3));
                    
                    String ancestorHash = dbProvider.convertOutputStringData(rs.getString(4));
                    
                    long rank = rs.getLong(5);
                    
                    UUID historyGraphNodeId = UUID.valueOf(rs.getString(6));
                    
                    HistoryGraphNode result = new HistoryGraphNode(historyGraphNodeId, hash, changeSetUuid, changeSetStateUuid, ancestorHash, rank);

                    // putIfAbsent keeps an entry already cached under this hash.
                    HistoryGraphNodeMediator.this.cache.putIfAbsent(result.getHashIdentifier(), result);
                    
                    // A second row for one UUID is reported as a corrupted table, after the first
                    // node has already been cached.
                    if (rs.next()) {
                        throw new TeamRepositoryException(Messages.getString("HistoryGraphNodeMediator.CorruptedTable")); //$NON-NLS-1$
                    }
                    
                    return result;
                }
                
            	return null;
            }
        };

        return handler.runWithConnection(connection);
    }

    /**
     * Result order follows hashes, with null where no node was obtained.
     */
    public List<HistoryGraphNode> fetch(Connection connection, List<String> hashes) throws TeamRepositoryException {
        return this.getHistoryGraphNodes(hashes, connection);
    }    
    
    public HistoryGraphNode fetch(Connection connection, UUID uuid) throws TeamRepositoryException {
        return this.getHistoryGraphNodes(uuid, connection);
    }    
    
    /**
     * Inserts a node unless the transaction's cache already holds an equal node under its hash. A
     * cached node with the same hash but unequal content fails with an IllegalStateException
     * wrapped in TeamRepositoryException. Otherwise the node goes into the transaction's cache
     * view and the row is handed to the row receiver as an unbatched insert.
     */
    public void save(Connection conn, final HistoryGraphNode node) throws TeamRepositoryException {
     
        final ITransactionStatus txnStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();

        // shortcircuit the insert if we can 
        IFutureValue<HistoryGraphNode> value = this.cache.getIfPresent(node.getHashIdentifier(), txnStatus);

        if (value != null) {
            HistoryGraphNode currentNode = value.getIfSet();
            if (currentNode != null) {
                if (!currentNode.equals(node))
                    throw new TeamRepositoryException(new IllegalStateException(Messages.getString("HistoryGraphNodeMediator.HistoryGraphNodeNotEquals"))); //$NON-NLS-1$
                
                // nothing else needs to be done
                return;
            }
        }
     
        // set in cache txn state
        this.cache.replaceInTxn(node.getHashIdentifier(), node, txnStatus);
        
        // The cache entry is written before the insert so lookups in this transaction see the
        // node; on a duplicate key handleExecuteException invalidates it again.
        IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, this.cmpms.getMediatorDependencies());

        receiver.receiveInsert(new AbstractRow((EObject) null) {

            // Set only when the statement implements IErrorLogWrapper, so its error log mode can
            // be restored after execution or failure.
            IErrorLogWrapper errLogWrapper;
            // Error log mode in force before setParameters switched it off.
            boolean previousValue;
            
            public String getSQL() {
                return HistoryGraphNodeMediator.this.INSERT;
            }
            
            @Override 
            public boolean doNotBatch(){
            	// Asks the receiver not to batch this insert, so its result and any exception
            	// concern this single row.
            	return true;
            }
            
            @Override
            public void handleExecuteException(SQLException ex, IRowReceiver reciever) throws TeamRepositoryException {
                
                // The mode saved in setParameters is put back before the failure is classified.
                if (this.errLogWrapper != null) {
                	// reset the value of error log mode
                	this.errLogWrapper.setErrorLogMode(this.previousValue);
                }

                // A duplicate-key error is absorbed: the row is already stored, so only this
                // transaction's cache entry is dropped; any other SQL error goes to the inherited
                // handler.
                if (!DBProviderUtil.isDuplicateKeyError(HistoryGraphNodeMediator.this.cmpms.getDbProvider(), ex)) {
                    // re-raise the exception: it's not what we expect
                    super.handleExecuteException(ex, reciever);
                } else {
                    // invalidate because TX may have been called prior to inserting the 
                    // row, hence the new one is in the cache.
                    HistoryGraphNodeMediator.this.cache.invalidateInTxn(node.getHashIdentifier(), txnStatus);
                }
            }
            
            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
            	
            	IDbProvider dbProvider = HistoryGraphNodeMediator.this.cmpms.getDbProvider();
            	
                // Bind order matches INSERT: change set, change set state or SQL null, hash,
                // ancestor hash, rank, UUID.
                setString(ps, "changeset id", 1, node.getChangeSetId().getUuidValue());
                
                UUID changeSetStateID = node.getChangeSetStateId();
                
                if (changeSetStateID == null) {
                    setString(ps, "change set state id", 2, null);
                } else {
                    setString(ps, "change set state id", 2, changeSetStateID.getUuidValue());
                }
                
                // Hash strings pass through the provider's input conversion; every reader here
                // applies convertOutputStringData to the same columns.
                setString(ps, "hash identifier", 3, dbProvider.convertInputStringData(node.getHashIdentifier()));
                
                setString(ps, "ancestor hash", 4, dbProvider.convertInputStringData(node.getAncestorHash()));
               
                setLong(ps, "rank", 5, node.getRank());
                
                setString(ps, "uuid", 6, node.getId().getUuidValue());                
             
                // change the value of error log mode
                if (ps instanceof IErrorLogWrapper) {
                	this.errLogWrapper = (IErrorLogWrapper) ps;

                	this.previousValue = this.errLogWrapper.getErrorLogMode();
                	this.errLogWrapper.setErrorLogMode(false);
                }
            }
            
            // Binds a long, turning a SQLException into an InternalRepositoryException that names
            // the parameter.
            protected void setLong (PreparedStatement ps, String parameterName, int parameterIndex, long v) throws InternalRepositoryException {
                try {
                    ps.setLong(parameterIndex, v);
                }
                catch (SQLException e) {
                	throwSettingParameterException(ps, parameterName, e);
                }
            }
            
            // Always ends in an exception: failing to get the connection is reported as such;
            // otherwise createIRE builds one from the message, SQL and connection, and a
            // TeamRepositoryException raised there is rewrapped as InternalRepositoryException.
            private void throwSettingParameterException(PreparedStatement ps, String parameterName, SQLException e) throws InternalRepositoryException {
                Connection connection;
                try {
                        connection = ps.getConnection();
                } catch (SQLException e1) {
                        throw new InternalRepositoryException(Messages.getString("Mediator.NoConnection"), e1); //$NON-NLS-1$
                }
                try {
                        throw BatchingRowReceiver.createIRE(NLS.bind(Messages.getString("Mediator.CannotSetParameter"), parameterName, new Object[0]), //$NON-NLS-1$
                                getSQL(), this, connection, e);
                } catch (TeamRepositoryException e1) {
                        throw new InternalRepositoryException(e1);
                }
            }
            
            // Exactly one inserted row is required; any other count fails after the error log mode
            // has been restored.
            @Override
            public void validateResult(int result) throws TeamRepositoryException {
                // reset to previous value
                if (this.errLogWrapper != null) {
                	this.errLogWrapper.setErrorLogMode(this.previousValue);
                }
                
                if (result != 1) {
                    throw new InternalRepositoryException(Messages.getString("HistoryGraphNodeMediator.NewRowNotInserted")); //$NON-NLS-1$
                }
            }
                    
        });
    }

    /**
     * Iterates from the node with the given hash through its ancestors until a node has no
     * ancestor hash. On DB2, Oracle and SQL Server each query fetches a block of the chain through
     * the recursive CTE; on other kinds each query returns one node. Before every new query the
     * cache is tried for the next hash, so a cached node costs no query.
     */
    public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(Connection connection, final String hash) throws TeamRepositoryException {
        
    	IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        
    	// Defaults to the single-node query; the recursive kinds replace it below and set
    	// isRecursive so setParameters also binds the depth bound.
    	String statement = this.SELECT_ITERATOR_GENERIC;
        
    	final boolean isRecursive;
        
    	int kind = DBProviderUtil.getKind(dbProvider);
        
        if (DBProviderUtil.isDB2(kind)) {
            isRecursive = true;
            
            statement = this.SELECT_ITERATOR_RECURSIVE_DB2;
            
        } else if (DBProviderUtil.KIND_ORACLE == kind) {
            // Oracle
            isRecursive = true;
            
            statement = this.SELECT_ITERATOR_RECURSIVE_ORACLE;
        
        } else if (DBProviderUtil.KIND_SQLSERVER == kind) {
            // SQL Server
            isRecursive = true;
            
            statement = this.SELECT_ITERATOR_RECURSIVE_SQLSERVER;
        
        } else {
            isRecursive = false;
        }
        
        return new StatementIterator<HistoryGraphNode>(connection, statement, HistoryGraphNodeMediator.logger) {
            
            // Node taken from the cache by resolveNext; processNextElement returns it instead of
            // reading the result set and then clears it.
            @SuppressWarnings("synthetic-access")
            HistoryGraphNode current = null;

            // Hash of the next node to fetch; starts at the given hash and moves to each returned
            // node's ancestor.
            String currentHash = hash;
            
            @Override
            protected void setParameters(PreparedStatement statement, int desiredMax) throws SQLException {
                
                statement.setString(1, dbProvider.convertInputStringData(this.currentHash));
                
                // The bound is the number of rows a block may return: 50 gives the start node and
                // its next 49 ancestors. Values under 0 or over 2048 become 2048, the SQL Server
                // recursion limit of this text.
                if (isRecursive) {
                	// cap the recursion depth
                	if(desiredMax < 0 || desiredMax > 2048)
                		desiredMax = 2048;
                	
                	statement.setInt(2, desiredMax);
                }
            }
            
            @SuppressWarnings("synthetic-access")
            @Override
            protected byte resolveNext(ResultSet rs, int desiredMax) throws SQLException, TeamRepositoryException {
                
                // Rows left in the current block are served first; once the block is used up its
                // result set is closed and the next node is looked up by currentHash.
                if (rs != null) {
                    if (rs.next()) {
                        return HAS_NEXT;
                    }
                    
                    closeResultSets();
                    
                    rs = null;
                }
                
                // try the cache first
                current = MediatorUtil.getIfPresent(HistoryGraphNodeMediator.this.cache, this.currentHash);
                
                if (current != null) {
                    return HAS_NEXT;
                }

                // Cache miss: a new block starts at currentHash, and an empty result ends the walk
                // with DONE.
                rs = executeIteratorQuery(desiredMax);
                
                if (rs.next()) {
                    return HAS_NEXT;
                }
                
                return DONE;
            }
              
            @SuppressWarnings("synthetic-access")
            @Override
            protected HistoryGraphNode processNextElement(ResultSet resultSet) throws SQLException, TeamRepositoryException {

                HistoryGraphNode result = null;
                
                if (current != null) {
                    result = current;
                    
                    current = null;
                } else {
                	
                	// Rebuilds the node from the current row, in the COLUMNS_PATTERN layout.
                	UUID changeSetUuid = UUID.valueOf(resultSet.getString(1));
                    
                    String currrentUuid = resultSet.getString(2);

                    UUID changeSetStateUuid = null;
                    
                    if (currrentUuid != null) {
                    	changeSetStateUuid = UUID.valueOf(currrentUuid);
                    }
                    
                    String hash = dbProvider.convertOutputStringData(resultSet.getString(3));
                    
                    String ancestor = dbProvider.convertOutputStringData(resultSet.getString(4));
                    
                    UUID historyGraphNodeId = UUID.valueOf(resultSet.getString(6));
                    
                    result = new HistoryGraphNode(historyGraphNodeId, hash, changeSetUuid, changeSetStateUuid, ancestor, resultSet.getLong(5));

                    // shortcircuit inserting and just shove this in the cache in case we haven't 
                    // stumbed on it yet, if it's already there we don't care, as the DB will be the same
                    // for this node.
                    ITransactionStatus txnStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
                    // replaceInTxn, rather than putIfAbsent, sets the node just read in this
                    // transaction's cache view.
                    HistoryGraphNodeMediator.this.cache.replaceInTxn(result.getHashIdentifier(), result, txnStatus);
                }
                
                // move on
                this.currentHash = result.getAncestorHash();
                
                // A null ancestor hash marks the root of the chain, so the iterator stops without
                // another query.
                if (this.currentHash == null) {
                    setState(DONE);
                }

                return result;
            }
        };
    }

    /**
     * Walks from the node with the given hash through its ancestors and yields only baselines
     * attached to those nodes. Nodes come nearest first and, per node, baselines oldest first. A
     * provider whose simple name has no entry falls back to the unknown-kind single-node query.
     * Only DB2, Oracle and SQL Server use the recursive form with a depth bound.
     */
    public Merger.ScmIterator<BaselineWrapper> getNodeBaselineIterator(Connection connection, final String hash) throws TeamRepositoryException {

    	final boolean recursion;
        
        IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        
        String dbSimpleName = DBProviderUtil.getSimpleName(dbProvider);
        
        if (!this.nodeBaselinesQueries.containsKey(dbSimpleName)) {
        	dbSimpleName = DBProviderUtil.getSimpleName(DBProviderUtil.KIND_UNKNOWN);
        	
        	recursion = false;
        } else {
            // Recursion is on for every kind with a stored statement except Derby and unknown.
            int kind = DBProviderUtil.getKind(dbProvider);
            
            // Derby and providers of unknown kind have no recursive query
        	recursion = kind != DBProviderUtil.KIND_DERBY && kind != DBProviderUtil.KIND_UNKNOWN;
        }

        String statement = this.nodeBaselinesQueries.get(dbSimpleName); 
        	
        return new StatementIterator<BaselineWrapper>(connection, statement, HistoryGraphNodeMediator.logger) {

        	// Start hash of the next query; resolveNext and processNextElement keep it at the
        	// ancestor of the last node read.
        	protected String nodeHash = hash;
			
        	@SuppressWarnings("synthetic-access")
            @Override
            protected void setParameters(PreparedStatement statement, int desiredMax) throws SQLException {

                statement.setString(1, dbProvider.convertInputStringData(this.nodeHash));
                
                // Capped at 2048 like the node iterator; with the anchor at depth 0, a bound of
                // 2048 covers 2049 nodes in 2048 recursive steps, within the SQL Server option of
                // that text.
                if (recursion) {
                	// cap the recursion depth
                	if(desiredMax < 0 || desiredMax > 2048)
                		desiredMax = 2048;
                	
                	statement.setInt(2, desiredMax);
                }
           }
			
           @SuppressWarnings("synthetic-access")
           @Override
           protected byte resolveNext(ResultSet rs, int desiredMax) throws SQLException, TeamRepositoryException {
				
				// Loops until a row with a baseline turns up or the chain ends. Rows with a null
				// baseline column only advance nodeHash to their ancestor. A used-up block leads
				// to a fresh query from that ancestor.
				while (true) {
                    
                    if (rs != null) {
                    	
            			while (rs.next()) {

            				// the second column holds the ancestor hash of the node
                    		this.nodeHash = dbProvider.convertOutputStringData(rs.getString(2));
                            
                            if (rs.getString(3) != null) {                            	
                                return HAS_NEXT;
                                
                            }
                        }

                        closeResultSets();
                        
                        rs = null;
                    }

                    // no more ancestors
                    if (this.nodeHash == null) {                        
                        return DONE;
                    }

                    rs = executeIteratorQuery(desiredMax);
                }
            }
			
			@SuppressWarnings("synthetic-access")
            @Override
			protected BaselineWrapper processNextElement(ResultSet resultSet) throws SQLException, TeamRepositoryException {

				// Column 1 is the node hash, 2 its ancestor hash and 3 the baseline item id, which
				// resolveNext has already found to be non-null.
				String hash = dbProvider.convertOutputStringData((resultSet.getString(1)));
                String baselineUuid;

        		// create the next unfinished block
        		this.nodeHash = dbProvider.convertOutputStringData(resultSet.getString(2));
        		baselineUuid = resultSet.getString(3);
                
                BaselineWrapper result = new BaselineWrapper(UUID.valueOf(baselineUuid), hash, -1L);
                
                // for simple queries, close the resultSet and the prepared statement
                // here versus 'close' of the iterator
                if( !recursion){
                	// nodeHash already holds the ancestor, so the next resolveNext starts the
                	// following single-node query from there.
                	closeResultSets();
                }
                                
                return result;
            }
        };
     }

    // 1000 -> cutpoint to decide to store in an in list or a temp table
    private InListValueTempTableManager createTableManager(IDbProvider provider, IVersionableHandle[] versionables) {
    	
    	// Fewer than 1000 versionables stay an in-list with one placeholder each, so 999 items
    	// give 999 placeholders; 1000 or more go to a temp table filled from their item ids.
    	if(versionables.length < 1000) {
    		return null;
    	}
    	
    	final BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
    	
    	// The value source reads item ids lazily from this iterator, so it can be consumed only
    	// once.
    	final Iterator<IVersionableHandle> iterator = Arrays.asList(versionables).iterator();
		IPredicate _inLargeList = model.changes().item().itemId()._inLargeList(new IInListValueSource<UUID>() {

            public UUID next() throws TeamRepositoryException {
                return iterator.next().getItemId();
            }

            public boolean hasNext() throws TeamRepositoryException {
                return iterator.hasNext();
            }
        });
		// The manager is built from a change set item query filtered by that large in-list; its
		// tables map later supplies the table name bound into {0}.
		final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(_inLargeList);
		return new InListValueTempTableManager((AstQuery) query, provider);
    }
    
    /**
     * Picks the items-affecting statement for the provider, using the unknown-kind texts when its
     * simple name is not stored. With a temp table manager, the TEMP_TABLE text gets the table
     * name bound into {0}. Otherwise the prefix, one placeholder per item in parentheses and the
     * SUFFIX text are joined, so 3 items give IN (?,?,?) followed by the closing text.
     */
    private String getNodesAffectingQuery(IDbProvider dbProvider, boolean recursion, Object inList) {
        
    	String kind = DBProviderUtil.getSimpleName(dbProvider);
        
        if (!this.nodesAffectingQueries.containsKey(kind)) {
            kind = DBProviderUtil.getSimpleName(DBProviderUtil.KIND_UNKNOWN);
        }

        Object[] params = null;
        
        if (inList instanceof InListValueTempTableManager) {
			InListValueTempTableManager tempManager = (InListValueTempTableManager)inList;
        	IInListValueSource source = (IInListValueSource) tempManager.tables().keySet().iterator().next();
            String query = this.nodesAffectingQueries.get(new StringBuilder(kind).append(TEMP_TABLE).toString());

        	params = recursion? new Object[] { tempManager.get(source) } : new Object[] { tempManager.get(source) };
            
            return NLS.bind(query, params, new Object[0]);
        }

        // in list
        String queryBeforeParmList = this.nodesAffectingQueries.get(kind);
        String queryAfterParmList = this.nodesAffectingQueries.get(new StringBuilder(kind).append(SUFFIX).toString());
        
        IVersionableHandle[] itemHandles = (IVersionableHandle[])inList;

        StringBuilder query = new StringBuilder(queryBeforeParmList);
        
        query.append('(');

        for (int i = 0; i < itemHandles.length; ++i) {
            if (i > 0) {
                query.append(',');
            }
            
            query.append('?');
        }
        
        query.append(')');
        
        // append the rest of the statement
        query.append(queryAfterParmList);
        
        return query.toString();
    }
    
    /**
     * Returns nodes from the given hash backwards whose change sets change at least one of the
     * given items. A CachedNodesAffectingIterator serves first; the database iterator then
     * continues from the hash it reports. DB2, Oracle and SQL Server use the recursive paged
     * statements; other kinds run a single-node EXISTS query per ancestor from
     * getHistoryGraphNodeIterator. For 1000 items or more, a temp table built here holds the item
     * ids.
     */
    public Merger.ScmPagedIterator<HistoryGraphNode> retrieveGraphNodesAffecting(Connection conn, final String hgnHash, IVersionableHandle[] itemHandles, final IRepositoryDataMediator mediator) throws TeamRepositoryException {
        
    	final IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        
        final boolean recursion;
        
        int dbKind = DBProviderUtil.getKind(dbProvider);
        
        // 4: Oracle, 5: SQL Server
        if (DBProviderUtil.isDB2(dbKind) || DBProviderUtil.KIND_ORACLE == dbKind || DBProviderUtil.KIND_SQLSERVER == dbKind) {
            recursion = true;
        } else {
            recursion = false;
        }
                
        final InListValueTempTableManager tableManager = createTableManager(dbProvider, itemHandles);
        
        // The temp table has to exist before any statement joining it is prepared.
        if(tableManager != null) {
        	tableManager.build(conn);
        }
                
        // The cache-side iterator is created over the same connection, hash, items and temp table
        // manager as the database side.
        final CachedNodesAffectingIterator cacheIterator = new CachedNodesAffectingIterator(this, conn, hgnHash, itemHandles, tableManager, mediator);
        
        // Empty SQL texts are passed because executeBlock below prepares the real statement itself
        // on first use.
        final Merger.ScmPagedIterator<HistoryGraphNode> dbIterator = new StatementIterator<HistoryGraphNode>(conn, "", "", //$NON-NLS-1$ //$NON-NLS-2$
                HistoryGraphNodeMediator.logger) {
            
            // Ancestor iterator used only in non-recursive mode; each node it returns gets its own
            // EXISTS query.
            @SuppressWarnings("unchecked")
			private Merger.ScmIterator<HistoryGraphNode> iterator = null;
			
            // Page depth of the current block, the desiredMax last bound; rows at this depth are
            // boundaries, not results.
            private long maxRecursion = 2048L;
            
            // Start hash for the next executeBlock; null until the cache iterator supplies one.
            protected String nodeHash = null;
            
            // boolean flag used to know if the next call to rs.next should be
            // avoided and the resultset has been already checked
            private boolean rsIsPageBoundary = false;
            
            // Prepares the statement once, since its text does not depend on hash or depth, then
            // rebinds every parameter each call. With desiredMax 100 and two in-list items the
            // values are: hash, 101 as CTE bound, 100 for DEPTH < ?, two item ids, 100 for DEPTH =
            // ?. The block then holds affecting nodes at depths 0 to 99 plus the depth-100
            // boundary node.
            @Override
            protected ResultSet executeBlock(int desiredMax) throws SQLException, TeamRepositoryException {
                
            	// get at least one element
            	if (desiredMax <= 0 || desiredMax > 2048) {
                    // Values of 0 or below or above 2048 become 2048, so a block spans at least
                    // one depth level and the CTE bound desiredMax + 1 never exceeds the SQL
                    // Server option of 2049.
                    desiredMax = 2048;
                }
            	
                if (this.preparedStatement == null) {
                    // The temp table manager is passed when present, otherwise the item handles,
                    // which getNodesAffectingQuery uses to pick the form and count placeholders.
                    String query = getNodesAffectingQuery(dbProvider, recursion, tableManager != null? tableManager : itemHandles);
                    this.preparedStatement = conn.prepareStatement(query);
                }

                int idx = 1;
                
                // hash within the context
                this.preparedStatement.setString(idx++, dbProvider.convertInputStringData(this.nodeHash));
                
                if (recursion) {
                	// set the parameter for the depth limit
                	maxRecursion = desiredMax;
                	
                    this.preparedStatement.setLong(idx++, desiredMax + 1);
                    
                    // for the condition DEPTH < max
                    this.preparedStatement.setLong(idx++, desiredMax);
                }
                
                // Item ids are bound only in the in-list form; the temp-table form joins the table
                // and has no item placeholders.
                if (tableManager == null) {
                	for (int i = 0; i < itemHandles.length; ++i) {
                		this.preparedStatement.setString(idx++, itemHandles[i].getItemId().getUuidValue());
                	}
                }
                
                if (recursion) {
                	// for the condition OR DEPTH = max
                    this.preparedStatement.setLong(idx++, desiredMax);
                }

                return this.preparedStatement.executeQuery();
            }

            // Finds the next result row or ends the walk. In recursive mode, with no result set, a
            // block starts from nodeHash, or from the cache iterator's next hash when nodeHash is
            // null. In the other mode the first call attaches an ancestor iterator at the cache
            // iterator's next hash.
            @SuppressWarnings("synthetic-access")
            @Override
            protected byte resolveNext(ResultSet rs, int desiredMax) throws SQLException, TeamRepositoryException {
                
            	if(recursion && rs == null) {
                    
            		// 1. if we are iterating recursively, we have the ancestor hash of
                    // the previous node hash (all nodes may be filtered out). If it's null, take the next from the cache iterator.
                    
                    if (this.nodeHash == null) {
                    	
                        this.nodeHash = cacheIterator.getNextHash();
                        
                        if (this.nodeHash == null) {                        
                            return DONE;
                        }
                    }
                    
                    rs = executeIteratorQuery(desiredMax);
                    
                } else if (!recursion && this.iterator == null) {
                
                	// 2. otherwise we examine the next value
                	this.nodeHash = cacheIterator.getNextHash();
                    
                    if (this.nodeHash == null) {                        
                        return DONE;
                    }
                    
                    // attach a new iterator
                    this.iterator = getHistoryGraphNodeIterator(conn, this.nodeHash);
                }

                if (recursion) {
                	
                	// If pageHasNext stopped on a boundary row, the cursor already sits on it, so
                	// that row is used without advancing.
                	boolean hasNext = this.rsIsPageBoundary? this.rsIsPageBoundary: rs.next();
                	
        			// No row means the chain ended inside this block; the result set is freed, and
        			// since hasNext stays false the loop below is skipped and DONE follows.
        			if (!hasNext) {
                        closeResultSets();
                    } else {
                		// the next function will return the column that we need
                		long candidateDepth = rs.getLong(DEPTH_COL_IDX);
                    	
                		// don't consider elements at next page
                		if (candidateDepth < maxRecursion) {
                            return HAS_NEXT;
                		}
                	}
                	
                    // continue the recursion from the last node of the block
               		while (hasNext) {
                        
                        // get the next
                        this.nodeHash = dbProvider.convertOutputStringData(rs.getString(3));
                        
                        // FIXME: close should also drop temp tables
                        closeResultSets();
                    
                        // execute a new block. It will return an unfinished block for recursive mode
                        rs = executeIteratorQuery(desiredMax);
                        
                        // Each new block starts at the boundary node at depth 0, so that node is
                        // itself tested against the items. If the first row is again at the page
                        // depth, nothing in the new block affected the items and the loop moves to
                        // the next boundary. With page depth 3, unaffecting nodes at depths 0 to 2
                        // leave only the depth-3 row.
                        hasNext = rs.next();
                        
                        // column depth, the maximum depth of the node is pageSize (if the maximum depth is page size,
                        // all the pages will generate a predecessor).
                        if (hasNext && 
                        	rs.getLong(DEPTH_COL_IDX) < maxRecursion){
                        		// for iterations elements at next page don't matter
                        		this.rsIsPageBoundary = false;
                        		return HAS_NEXT;
                        } 
                    }
                	
                    // Reached when a block, first or restarted, has no further row.
                    return DONE;
                	
                } else {
                    // Non-recursive mode: each ancestor from the attached iterator is checked with
                    // one single-node query, and the first node whose check returns a row is
                    // reported.
                    while (this.iterator.hasNext(desiredMax)) {

                    	// nodeHash becomes this ancestor's own hash, so the EXISTS query checks
                    	// exactly that node.
                    	HistoryGraphNode node = this.iterator.next(desiredMax);
                        
                    	// process the node hash
                        this.nodeHash = node.getHashIdentifier();
                        
                        // execute the query
                        rs = executeIteratorQuery(desiredMax);
                        
                        if (rs.next()) {
                            return HAS_NEXT;
                        }
                        
                        // fetch the next
                        closeResultSets();
                    }

                    // The ancestor iterator is exhausted: the root was passed without another
                    // affecting node.
                    return DONE;
                }
            }

            @Override
            public boolean pageHasNext(int desiredMax) throws TeamRepositoryException {
    
            	// A row already resolved but not yet consumed counts as present on this page.
            	if (getState() == HAS_NEXT) {
            		return true;
            	}
            	
            	if (!recursion) {
                    
            		// get through the hasNext function
                    return hasNext(desiredMax);
                }
            	
            	// Recursive mode: a page is one block, so the answer comes from the open result
            	// set without starting a new query.
            	ResultSet rs = getInnerResultSet();
            	
            	// no query executed yet
            	if (rs == null) {
            		return hasNext(desiredMax);
            	}

            	// we are still at the end of the page. The behavior of this iterator is the following
            	// at the end of the page (pageHasNext) it returns false, to ask then listing
            	// methods for a new page
            	if (this.rsIsPageBoundary) {
            		return false;
            	}
            	
            	try {
            		// A row under the page depth is a result. A row at the page depth stays under
            		// the cursor and is flagged, so the following hasNext continues from it in
            		// resolveNext. No row means the walk is over.
            		boolean hasNext = rs.next();
					if ( hasNext &&
	    				 rs.getLong(DEPTH_COL_IDX) < this.maxRecursion) {
						setState(HAS_NEXT);
						
						return true;
					}
					
					if(hasNext) {
						this.rsIsPageBoundary = true;
	            		return false;
					}
					
					// free resources
                	closeResultSets();
                	
                	// DONE is set here because the last block has no row left.
                	setState(DONE);
                	
                	return false;
				} catch (SQLException e) {
					// SQL failures are logged and rethrown as InternalRepositoryException, since
					// this method declares only TeamRepositoryException.
					log(LogMessageUtil.getSQLEMessage(), e);
                    
                    throw new InternalRepositoryException(e);
				}
            }
            
            // Builds the node from the six leading columns, ignoring the depth column, and caches
            // it with putIfAbsent.
            @SuppressWarnings("synthetic-access")
            @Override
            protected HistoryGraphNode processNextElement(ResultSet resultSet) throws SQLException, TeamRepositoryException {
               
            	UUID changeSetUuid = UUID.valueOf(resultSet.getString(1));
                
                String currrentUuid = resultSet.getString(2);

                UUID changeSetStateUuid = null;
                
                if (currrentUuid != null) {
                	changeSetStateUuid = UUID.valueOf(currrentUuid);
                }
                
                String hash = dbProvider.convertOutputStringData(resultSet.getString(3));
                
                String ancestorHash = dbProvider.convertOutputStringData(resultSet.getString(4));
                
                long rank = resultSet.getLong(5);
                
                UUID historyGraphNodeId = UUID.valueOf(resultSet.getString(6));
                
                HistoryGraphNode result = new HistoryGraphNode(historyGraphNodeId, hash, changeSetUuid, changeSetStateUuid, ancestorHash, rank);

                // shortcircuit inserting and just shove this in the cache in case we haven't 
                // stumbed on it yet, if it's already there we don't care, as the DB will be the same
                // for this node.
                HistoryGraphNodeMediator.this.cache.putIfAbsent(result.getHashIdentifier(), result);
                
                // Recursive mode keeps nodeHash at the ancestor of the node returned and stops at
                // the root; the non-recursive result set holds one row and is closed at once.
                if (recursion) {
                	
                	// move on
                	this.nodeHash = result.getAncestorHash(); 
                
                	if (this.nodeHash == null) {
                        setState(DONE);
                    }
                } else {
                	// for the generic case, close the resultset here
                	closeResultSets();
                }

                return result;
            }
            
            // Drops the temp table first, logging instead of throwing so the statement and the
            // ancestor iterator still get closed; the ancestor iterator is closed even if
            // super.close throws.
            @Override
            public void close() throws TeamRepositoryException {
                
                if (tableManager != null) {
                    try {
                        tableManager.drop(conn);
                    } catch (Exception e) {
                        log("", e); //$NON-NLS-1$
                    }
                }
                
                try {
                    super.close();
                } finally {
                    if (this.iterator != null) {
                        this.iterator.close();
                    }
                }
            }
        };
        
        // Chains the two sides: cached nodes first, then the database walk.
        return new Merger.ScmPagedIterator<HistoryGraphNode>() {

        	private CachedNodesAffectingIterator cache = cacheIterator;
        	
        	private Merger.ScmPagedIterator<HistoryGraphNode> db = dbIterator;

        	@Override
        	public boolean hasNext(int desiredMax) throws TeamRepositoryException {
        		// consume from the cache
        		if (cache != null) {
        			// Once the cache side has no more nodes it is closed and released, and every
        			// later call goes to the database side.
        			if (cache.hasNext(desiredMax)) {
        				return true;
        			}

        			cache.close();
        			cache = null;
        		}

        		return db.hasNext(desiredMax);
        	}

        	@Override
        	public HistoryGraphNode next(int desiredMax) throws TeamRepositoryException {
        		
        		if (cache != null) {
        			if (cache.hasNext(desiredMax)) {
        				return cache.next(desiredMax);
        			}

        			cache.close();
        			cache = null;
        		}

        		return db.next(desiredMax);
        	}

        	@Override
        	public void close() throws TeamRepositoryException {
        		// Closes whichever cache side is still held, then the database side, which also
        		// drops the temp table.
        		if (cache != null) {
        			cache.close();
        		}
        		db.close();
        	}

        	@Override
        	public boolean pageHasNext(int desiredMax) throws TeamRepositoryException {
        		// While the cache side is still held, paging is answered by it alone; the database
        		// side's paging applies only after hasNext or next has released the cache side.
        		if (cache != null) {
        			return cache.pageHasNext(desiredMax);
        		}
        		
        		return db.pageHasNext(desiredMax);
        	}

        };
    }
    
    /**
     * Collects one state per item changed on the walk back from hgnHash, stopping at the first
     * node that is a configuration's primary node. That node's change set is not collected. Its
     * configuration id is returned with the states, which then cover only the change sets walked
     * before it.
     */
    public LatestStateForAllItemsInResult retrieveLatestStateForAllItemsIn(
			IConfigurationMediatorService configurationMediatorService,
			IRepositoryDataMediator mediator,
			Connection conn, 
			String hgnHash, 
			boolean includeDeleted) throws TeamRepositoryException
	{ 

		final List<IItemHandle> handles = new ArrayList<IItemHandle>();

		// try to detect the configuration a node belongs to
    	UUID configurationId = null;

    	Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
    	
    	Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(conn, hgnHash);
    	
    	try {
    		// 2048 per call matches the depth cap of the node iterator.
    		while (iterator.hasNext(2048)) {
 			
    			HistoryGraphNode node = iterator.next(2048);

	    		// try to detect config
	    		Configuration configuration = configurationMediatorService.selectConfigurationPrimaryForHistoryGraphNode(conn, node.getHashIdentifier());
	    	
	    		if (configuration != null) {
	    			configurationId = configuration.getItemId();

	    			// if the node belongs to a configuration, stop collecting change sets
	    			break;
	    		}
 
	    		// Handles are added in walk order, the start node first.
	    		handles.add(node.getChangeSetHandle());
    		}
    	} finally {
    		iterator.close();
    	}
    	
    	// The first-state-wins folding below gives each item the state from the change set nearest
    	// the start node only if fetchItems returns items in the order of handles.
    	List<Item> fetchedItems = mediator.fetchItems(handles);
    	
    	for (Item item: fetchedItems) {
			ChangeSet cs = (ChangeSet)item;
			
			calculateLatestStates(cs, result);
		}

		// Deleted items, marked by a handle without a state id, are dropped only when no
		// configuration was found; with a configuration they stay in the result.
		if (!includeDeleted && configurationId == null) {
			// drop deleted items
        	Iterator<IVersionableHandle> it = result.values().iterator();
        	
        	while (it.hasNext()) {
        		if (it.next().getStateId() == null) {
        			it.remove();
        		}
        	}
		}

		// The configuration id is null when the walk reached the root without meeting a
		// configuration's primary node.
		return new LatestStateForAllItemsInResult(result.values().toArray(
						new IVersionableHandle[result.size()]), configurationId);
	}
	
	/**
	 * Folds the states of the change set into the result map, keeping the first
	 * state seen for each item.
	 */
	private void calculateLatestStates(ChangeSet cs, Map<UUID, IVersionableHandle> result) {
		
		Map<UUID, IChange> changes = ConfigUtil.changeSetToMap(cs);

		for (IChange change: changes.values()) {
			// Keyed by item id, so a later change set cannot overwrite a state already recorded by
			// an earlier one in the walk.
			UUID itemId = change.item().getItemId();
			
			// just one state per item
			if (!result.containsKey(itemId)) {
				// A change without an after state is recorded as a handle with a null state id,
				// which retrieveLatestStateForAllItemsIn treats as a deletion.
				IVersionableHandle afterState = change.afterState();
				
				if (afterState == null) {
					result.put(itemId, (IVersionableHandle) change.item().getItemType().createItemHandle(itemId, null));
				} else if (afterState != null) {
					result.put(itemId, afterState);
				}
			}
		}
	}
	
    /**
     * Obtains nodes for the given hashes through the policy's computeValues and writes each one
     * into the transaction's cache view. Hashes for which the callback gets null are left out. The
     * list can therefore be shorter than hashes, and it follows callback order, not hash order.
     */
    public List<HistoryGraphNode> getExistingGraphNodes(Collection<String> hashes, final Connection connection) throws TeamRepositoryException {
        
    	final List<HistoryGraphNode> results = new ArrayList<HistoryGraphNode>(hashes.size());
        
        this.policy.computeValues(hashes, connection, new TransactionalCache.ComputeCallback<String, HistoryGraphNode>() {
            
            public void put(String key, HistoryGraphNode value) throws TeamRepositoryException {
                if (value != null) {
                    results.add(value);
                    
                    // correctly put the value in the cache
                    cache.replaceInTxn(key, value, RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
                }
            }
        });
        
        return results;
    }

    /**
     * Retrieves the list of graph nodes referencing changeSets.
     * 
     * @return the references graph nodes.
     */
    public List<HistoryGraphNode> retrieveGraphNodesReferencingChangeSets(Connection conn, List<IChangeSetHandle> changeSets) throws TeamRepositoryException {
        
        // Finds every node whose change set column is one of the given change sets and caches each
        // with putIfAbsent, keeping any entry already present.
        final IDbProvider dbProvider = this.cmpms.getDbProvider();
        
        String[] rawChangeSetsItemIds = new String[changeSets.size()];

        for (int i = 0; i < changeSets.size(); ++i) {
            IChangeSetHandle handle = changeSets.get(i);
            rawChangeSetsItemIds[i] = handle.getItemId().getUuidValue();
        }
        
        // The text stops after IN; StatementHandler gets the empty closing text here and the raw
        // ids through queryByBlocks to complete the placeholder list.
        String selectChangesBeforeParamList = 
              new StringBuilder("SELECT ") //$NON-NLS-1$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_CHANGE_SET_STATE_ID_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_HASH_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_RANK_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_UUID_COL).append("  FROM ") //$NON-NLS-1$ //$NON-NLS-2$
             .append(this.HISTORY_GRAPH_NODES_TABLE).append(" hgn").append(" WHERE hgn.") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             .append(this.HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL).append(" IN ").toString(); //$NON-NLS-1$
        
        StatementHandler<List<HistoryGraphNode>> handler = new StatementHandler<List<HistoryGraphNode>>(selectChangesBeforeParamList, "") { //$NON-NLS-1$

            @Override
            public List<HistoryGraphNode> processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
                
            	List<HistoryGraphNode> resultList = new ArrayList<HistoryGraphNode>();

                UUID changeSetUuid;
                UUID changeSetStateUuid;
                
                // Same six-column layout as COLUMNS_PATTERN, with the state converted only when
                // the column is not null.
                while (resultSet.next()) {

                    changeSetUuid = UUID.valueOf(resultSet.getString(1));
                    
                    String currrentUuid = resultSet.getString(2);
                    
                    changeSetStateUuid = null;
                    
                    if (currrentUuid != null) {
                    	changeSetStateUuid = UUID.valueOf(currrentUuid);
                    }
                    
                    String hash = dbProvider.convertOutputStringData(resultSet.getString(3));
                    
                    String ancestorHash = dbProvider.convertOutputStringData(resultSet.getString(4));
                    
                    long rank = resultSet.getLong(5);
                    
                    UUID historyGraphNodeId = UUID.valueOf(resultSet.getString(6));
                    
                    HistoryGraphNode result = new HistoryGraphNode(historyGraphNodeId, hash, changeSetUuid, changeSetStateUuid, ancestorHash, rank);

                    // shortcircuit inserting and just shove this in the cache in case we haven't 
                    // stumbled on it yet, if it's already there we don't care, as the DB will be the same
                    // for this node.
                    HistoryGraphNodeMediator.this.cache.putIfAbsent(result.getHashIdentifier(), result);

                    resultList.add(result);
                }

                return resultList;
            }
        };
        
        return handler.queryByBlocks(conn, new Object[0], rawChangeSetsItemIds);
    }
    
    /**
     * Retrieves the list of graph nodes referencing closed change sets.
     * 
     * @return the references graph nodes.
     */
    public List<HistoryGraphNode> retrieveGraphNodesReferencingClosedChangeSets(Connection conn, List<IChangeSetHandle> changeSets) throws TeamRepositoryException {
        
        // Like retrieveGraphNodesReferencingChangeSets but limited to nodes whose change set state
        // is null. The state column is not selected, so the other columns shift to indices 1 to 5,
        // and every node is built with a null state.
        final IDbProvider dbProvider = this.cmpms.getDbProvider();
        
        String[] rawChangeSetsItemIds = new String[changeSets.size()];

        for (int i = 0; i < changeSets.size(); ++i) {
            IChangeSetHandle handle = changeSets.get(i);
            rawChangeSetsItemIds[i] = handle.getItemId().getUuidValue();
        }
        
        String selectChangesBeforeParamList = 
              new StringBuilder("SELECT ") //$NON-NLS-1$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_HASH_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_RANK_COL).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
             .append("hgn.").append(this.HISTORY_GRAPH_NODES_UUID_COL).append("  FROM ") //$NON-NLS-1$ //$NON-NLS-2$
             .append(this.HISTORY_GRAPH_NODES_TABLE).append(" hgn").append(" WHERE hgn.") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             .append(this.HISTORY_GRAPH_NODES_CHANGE_SET_STATE_ID_COL).append(" IS NULL AND hgn.") //$NON-NLS-1$ //$NON-NLS-2$ 
             .append(this.HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL).append(" IN ").toString(); //$NON-NLS-1$
        
        StatementHandler<List<HistoryGraphNode>> handler = new StatementHandler<List<HistoryGraphNode>>(selectChangesBeforeParamList, "") { //$NON-NLS-1$

            @Override
            public List<HistoryGraphNode> processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
                
            	List<HistoryGraphNode> resultList = new ArrayList<HistoryGraphNode>();

                UUID changeSetUuid;
                
                while (resultSet.next()) {

                    changeSetUuid = UUID.valueOf(resultSet.getString(1));
                    
                    // Hash is column 2 here, not 3, because this select leaves out the state
                    // column.
                    String hash = dbProvider.convertOutputStringData(resultSet.getString(2));
                    
                    String ancestorHash = dbProvider.convertOutputStringData(resultSet.getString(3));
                    
                    long rank = resultSet.getLong(4);
                    
                    UUID historyGraphNodeId = UUID.valueOf(resultSet.getString(5));
                    
                    HistoryGraphNode result = new HistoryGraphNode(historyGraphNodeId, hash, changeSetUuid, null, ancestorHash, rank);

                    // putIfAbsent keeps any node already cached under this hash.
                    HistoryGraphNodeMediator.this.cache.putIfAbsent(result.getHashIdentifier(), result);

                    resultList.add(result);
                }

                return resultList;
            }
        };
        
        return handler.queryByBlocks(conn, new Object[0], rawChangeSetsItemIds);
    }
}
