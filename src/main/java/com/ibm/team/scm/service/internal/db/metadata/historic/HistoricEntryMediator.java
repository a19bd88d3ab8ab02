/*
 * Reads and writes rows of the SCM HISTORIC_ENTRY table, where each row records one history entry
 * of a component in a workspace. The constructor builds every SQL string once from the schema's
 * column names. The public methods then either bind parameters into those strings or first append
 * filters, an ordering and a database-specific row limit. Most reads go through the inner
 * HistoricEntryHandler, whose row decoding relies on each select listing the same twelve columns
 * in the order that save binds them. findFirstEntryFromNode instead uses per-database statements
 * that walk the history graph, either recursively in SQL or one node at a time in Java.
 */
package com.ibm.team.scm.service.internal.db.metadata.historic;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.BatchingRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeMediator;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * After construction an instance holds only strings and a map filled in the constructor, and each
 * query method builds its own handler per call.
 */
public class HistoricEntryMediator {
    /**
     * Orders entries by ascending index. Two entries with the same index compare as equal, so a
     * TreeSet built with this comparator keeps only the first of them. The difference of the two
     * longs is narrowed to int before it is returned.
     */
    public static Comparator HISTORY_ENTRY_COMPARATOR = new Comparator<HistoricEntry>() {
        @Override
        public int compare(HistoricEntry o1, HistoricEntry o2) {
            return (int) (o1.getIndex() - o2.getIndex());
        }
    };

    /**
     * Row-limit templates used by limitSimpleQuery, whose NLS.bind call replaces {0} with the
     * limit. The FETCH FIRST form is appended, the TOP form replaces the leading SELECT, and the
     * ROWNUM form follows a wrapped subquery.
     */
    private final String FETCH_FIRST_N_ROWS = " FETCH FIRST {0} ROWS ONLY";
    private final String SELECT_TOP_N = "SELECT TOP {0} ";
    private final String WHERE_ROWNUM = " WHERE ROWNUM <= {0} ";

    /**
     * Marker words written into SELECT_BASES_FOR_BASIS_HASH and replaced in
     * getHistoricBasisForHash by one ? per value, because the length of each IN list is only known
     * at call time.
     */
    private final String WORKSPACE_IN = "WORKSPACE_IN";
    private final String BASIS_HASH_IN = "BASIS_HASH_IN";

    /**
     * Built once in the constructor. All of them except INSERT and SELECT_LAST_OPERATIONS list the
     * twelve columns in the exact order that HistoricEntryHandler.processNextElement reads by
     * position, so a column added to one list must be added to all of them at the same position.
     */
    private final String INSERT;
    private final String BASIC_SELECT;
    private final String SELECT;
    private final String SELECT_BASES;
    private final String SELECT_BASES_WITH_NODE_HASH;
    private final String SELECT_BASES_FOR_BASIS_HASH;
    private final String SELECT_BASES_WITH_REMOVALS;
    private final String SELECT_BASES_WITHOUT_REMOVALS;
    private final String SELECT_BASIS;
    private final String SELECT_REMOVED_COMPONENTS;
    private final String SELECT_LAST_OPERATIONS;
    /**
     * Supplies the schema, the database provider, the mediator dependencies and the SCM metadata
     * provider. The database provider is fetched again at each use rather than being stored.
     */
    private final IComponentMetadataProviderManagerService cmpms;

    private static final Log logger = LogFactory.getLog(HistoricEntryMediator.class);

    /**
     * Only the column names that query methods append to at call time are kept as fields; the
     * others are locals that exist only while the constructor builds the statements.
     */
    private final String HISTORIC_ENTRY_INDEX_ID_COL;
    private final String HISTORIC_ENTRY_BASIS_COUNT_COL;
    private final String HISTORIC_ENTRY_WORKSPACE_ID_COL;
    private final String HISTORIC_ENTRY_COMPONENT_ID_COL;
    private final String HISTORIC_ENTRY_GRAPH_NODE_ID_COL;
    private final String HISTORIC_ENTRY_OPERATION_COL;

    /**
     * Holds the findFirstEntryFromNode statements, keyed by DBProviderUtil's simple name for a
     * database kind. The constructor fills it for DB2, Oracle, SQL Server, Derby and the unknown
     * kind.
     */
    private final Map<String, String> firstEntryQueries = new HashMap<String, String>();

    /**
     * Column and table names come from the "com.ibm.team.scm" schema, so the SQL follows whatever
     * physical names that schema maps to. The graph-walking statements need the history graph node
     * mediator, which is looked up through the same service.
     */
    public HistoricEntryMediator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) throws TeamRepositoryException {
        this.cmpms = cmpms;

        Schema s = cmpms.getSchema("com.ibm.team.scm");
        Table historicEntryTable = s.getTable("HISTORIC_ENTRY");

        String HISTORIC_ENTRY_TABLE = historicEntryTable.getQualifiedName();
        HISTORIC_ENTRY_WORKSPACE_ID_COL = historicEntryTable.getColumnName("WORKSPACE_ID");
        HISTORIC_ENTRY_COMPONENT_ID_COL = historicEntryTable.getColumnName("COMPONENT_ID");
        HISTORIC_ENTRY_INDEX_ID_COL = historicEntryTable.getColumnName("HISTORY_ENTRY_INDEX");
        HISTORIC_ENTRY_GRAPH_NODE_ID_COL = historicEntryTable.getColumnName("GRAPH_NODE_ID");
        final String HISTORIC_ENTRY_BASIS_ID_COL = historicEntryTable.getColumnName("BASIS_ID");
        HISTORIC_ENTRY_BASIS_COUNT_COL = historicEntryTable.getColumnName("BASIS_COUNT");
        final String HISTORIC_ENTRY_CONTRIBUTOR_ID_COL = historicEntryTable.getColumnName("CONTRIBUTOR_ID");
        final String HISTORIC_ENTRY_DATE_ID_COL = historicEntryTable.getColumnName("HISTORY_ENTRY_DATE");
        HISTORIC_ENTRY_OPERATION_COL = historicEntryTable.getColumnName("OPERATION");
        final String HISTORIC_ENTRY_PARTS_COL = historicEntryTable.getColumnName("HISTORY_ENTRY_PARTS");
        final String HISTORIC_ENTRY_BASIS_HASH_COL = historicEntryTable.getColumnName("BASIS_NODE_HASH");
        final String HISTORIC_ENTRY_BASIS_RANK_COL = historicEntryTable.getColumnName("BASIS_NODE_RANK");

        // The column order here fixes the parameter indexes 1 to 12 that save binds, so the two
        // must change together.
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ").append(HISTORIC_ENTRY_TABLE).append(" (");
        query.append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_INDEX_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_DATE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_HASH_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_RANK_COL).append(", ");
        query.append(HISTORIC_ENTRY_OPERATION_COL).append(", ");
        query.append(HISTORIC_ENTRY_PARTS_COL);
        query.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        INSERT = query.toString();

        query.setLength(0);
        query.append("SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_INDEX_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_DATE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_HASH_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_RANK_COL).append(", ");
        query.append(HISTORIC_ENTRY_OPERATION_COL).append(", ");
        query.append(HISTORIC_ENTRY_PARTS_COL).append(" FROM ").append(HISTORIC_ENTRY_TABLE);
        BASIC_SELECT = query.toString();

        // Workspace and component are always placeholders 1 and 2. Every method that extends
        // SELECT relies on this when it binds its own value as parameter 3.
        query.setLength(0);
        query.append(BASIC_SELECT);
        query.append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString());
        SELECT = query.toString();

        // Keeps only rows with a basis id. processNextElement decodes exactly those rows as
        // HistoricBasisEntry.
        query.setLength(0);
        query.append(BASIC_SELECT);
        query.append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" IS NOT NULL").toString());
        SELECT_BASES = query.toString();

        // The parentheses keep the OR inside the basis test. Without them, removal rows from every
        // workspace and component would match. The REMOVE_COMPONENT ordinal is written into the
        // SQL as a literal.
        query.setLength(0);
        query.append(SELECT);
        query.append(new StringBuilder(" AND (").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" IS NOT NULL ").toString());
        query.append(new StringBuilder(" OR ").append(HISTORIC_ENTRY_OPERATION_COL).append(" = ").append(HistoricEntry.OperationKind.REMOVE_COMPONENT.ordinal()).append(") ").toString());
        SELECT_BASES_WITH_REMOVALS = query.toString();

        query.setLength(0);
        query.append(SELECT);
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" IS NOT NULL ").toString());
        SELECT_BASES_WITHOUT_REMOVALS = query.toString();

        // Selects on a non-null basis node hash rather than a basis id. save writes that hash only
        // for HistoricBasisEntry rows.
        query.setLength(0);
        query.append("SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_INDEX_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_DATE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_HASH_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_RANK_COL).append(", ");
        query.append(HISTORIC_ENTRY_OPERATION_COL).append(", ");
        query.append(HISTORIC_ENTRY_PARTS_COL);
        query.append(new StringBuilder(" FROM ").append(HISTORIC_ENTRY_TABLE).toString());
        query.append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_HASH_COL).append(" IS NOT NULL").toString());
        SELECT_BASES_WITH_NODE_HASH = query.toString();

        query.setLength(0);
        query.append("SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_INDEX_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_DATE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_HASH_COL).append(", ");
        query.append(HISTORIC_ENTRY_BASIS_RANK_COL).append(", ");
        query.append(HISTORIC_ENTRY_OPERATION_COL).append(", ");
        query.append(HISTORIC_ENTRY_PARTS_COL);
        query.append(new StringBuilder(" FROM ").append(HISTORIC_ENTRY_TABLE).toString());
        // The IN lists are left as marker words here because their length varies per call.
        // Component stays a single ? between the two lists, which fixes the binding order used in
        // getHistoricBasisForHash.
        query.append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" IN (").toString());
        query.append(WORKSPACE_IN).append(") ");
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_HASH_COL).append(" IN (").toString());
        query.append(BASIS_HASH_IN).append(") ");
        SELECT_BASES_FOR_BASIS_HASH = query.toString();

        // Ascending index order means processResultSet, which reads only the first row, returns
        // the oldest entry that names the baseline.
        query.setLength(0);
        query.append(BASIC_SELECT);
        query.append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC").toString());
        SELECT_BASIS = query.toString();

        // The derived table i finds the highest index for each component within one workspace. The
        // join keeps only that newest row, and the final WHERE keeps it only if its operation is
        // REMOVE_COMPONENT. For example, if a component's entries in the workspace are indexes 4
        // and 7 and entry 7 is a removal, row 7 is returned. If a later entry 8 records any other
        // operation, the component is not returned. The only placeholder is the workspace id
        // inside the subquery.
        query.setLength(0);
        query.append("SELECT ").append(new StringBuilder("h.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_INDEX_ID_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_CONTRIBUTOR_ID_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_DATE_ID_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_ID_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_COUNT_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_HASH_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_BASIS_RANK_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_OPERATION_COL).toString()).append(", ");
        query.append(new StringBuilder("h.").append(HISTORIC_ENTRY_PARTS_COL).toString());
        query.append(" FROM ").append(new StringBuilder(String.valueOf(HISTORIC_ENTRY_TABLE)).append(" h ").toString());

        query.append(" JOIN ( SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(", ").append(new StringBuilder("MAX(").append(HISTORIC_ENTRY_INDEX_ID_COL).append(") AS max_index FROM ").toString());
        query.append(HISTORIC_ENTRY_TABLE);
        query.append(new StringBuilder(" WHERE ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ?").toString());
        query.append(new StringBuilder(" GROUP BY ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString());
        query.append(" ) i");
        query.append(new StringBuilder(" ON h.").append(HISTORIC_ENTRY_INDEX_ID_COL).append("= i.max_index").toString());
        query.append(new StringBuilder(" AND h.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = i.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).toString());
        query.append(new StringBuilder(" AND h.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = i.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).toString());

        query.append(new StringBuilder(" WHERE h.").append(HISTORIC_ENTRY_OPERATION_COL).append(" = ").append(HistoricEntry.OperationKind.REMOVE_COMPONENT.ordinal()).toString());
        SELECT_REMOVED_COMPONENTS = query.toString();

        query.setLength(0);
        // Has no limit, so it returns every entry of the component across all workspaces, ordered
        // by index so the newest entry of each workspace comes last.
        query.append("SELECT ").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(", ");
        query.append(HISTORIC_ENTRY_OPERATION_COL);
        query.append(" FROM ").append(HISTORIC_ENTRY_TABLE);
        query.append(" WHERE ").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ?");
        query.append(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC");
        SELECT_LAST_OPERATIONS = query.toString();

        // Fetches one recursive SQL prefix per database kind from the history graph node mediator.
        // The SELECTs appended below join a table named CTE, so each prefix has to define it.
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider2 = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm");
        final String DB2_RECURSION = scmVerticalMetadataProvider2.getHistoryGraphNodeMediator().getRecursiveStatement(DBProviderUtil.KIND_DB2);
        final String ORACLE_RECURSION = scmVerticalMetadataProvider2.getHistoryGraphNodeMediator().getRecursiveStatement(DBProviderUtil.KIND_ORACLE);
        final String SQL_RECURSION = scmVerticalMetadataProvider2.getHistoryGraphNodeMediator().getRecursiveStatement(DBProviderUtil.KIND_SQLSERVER);
        Table historyGraphNodes = s.getTable("HISTORY_GRAPH_NODE");
        final String HISTORY_GRAPH_NODES_HASH_COL = historyGraphNodes.getColumnName("HASH");

        // Returns the index and graph node of the newest entry, by highest index, for the
        // workspace and component whose graph node is among the rows of CTE. The prefix's own
        // placeholders come first. findFirstEntryFromNode binds them as start hash and rank, then
        // binds workspace and component.
        query.setLength(0);
        query.append(DB2_RECURSION);
        query.append(" SELECT he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(", he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(" FROM ");
        query.append(HISTORIC_ENTRY_TABLE).append(" he JOIN CTE nodes ");
        query.append(" ON he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL);
        query.append(" = nodes.").append(HISTORY_GRAPH_NODES_HASH_COL);
        query.append(" WHERE he.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ? ");
        query.append(" AND he.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ? ");
        query.append(" ORDER BY he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC");
        query.append(" FETCH FIRST 1 ROWS ONLY");
        firstEntryQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DB2), query.toString());

        // same as above but at the end we wrap it into a SELECT.. WHERE ROWNUM = 1
        query.setLength(0);
        query.append("SELECT * FROM ( ").append(ORACLE_RECURSION);
        query.append(" SELECT he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(", he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(" FROM ");
        query.append(HISTORIC_ENTRY_TABLE).append(" he JOIN CTE nodes ");
        query.append(" ON he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL);
        query.append(" = nodes.").append(HISTORY_GRAPH_NODES_HASH_COL);
        query.append(" WHERE he.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ? ");
        query.append(" AND he.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ? ");
        query.append(" ORDER BY he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC");
        query.append(") WHERE ROWNUM = 1 ");
        firstEntryQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_ORACLE), query.toString());

        // same as above but limited with TOP 1 and without a recursion limit (OPTION(MAXRECURSION 0))
        query.setLength(0);
        query.append(SQL_RECURSION);
        query.append(" SELECT TOP 1 he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(", he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(" FROM ");
        query.append(HISTORIC_ENTRY_TABLE).append(" he JOIN CTE nodes ");
        query.append(" ON he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL);
        query.append(" = nodes.").append(HISTORY_GRAPH_NODES_HASH_COL);
        query.append(" WHERE he.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ? ");
        query.append(" AND he.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ? ");
        query.append(" ORDER BY he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC");
        query.append(" OPTION(MAXRECURSION 0)");
        firstEntryQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_SQLSERVER), query.toString());

        // non-recursive form: looks up a single graph node per execution
        query.setLength(0);
        // Placeholders are graph node hash, workspace and component. This is the same sequence
        // findFirstEntryFromNode binds when it skips the rank.
        query.append("SELECT he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(", he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(" FROM ");
        query.append(HISTORIC_ENTRY_TABLE).append(" he");
        query.append(" WHERE he.").append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL).append(" = ? ");
        query.append(" AND he.").append(HISTORIC_ENTRY_WORKSPACE_ID_COL).append(" = ? ");
        query.append(" AND he.").append(HISTORIC_ENTRY_COMPONENT_ID_COL).append(" = ? ");
        query.append(" ORDER BY he.").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC");
        query.append(" FETCH FIRST 1 ROWS ONLY");
        // Derby and the unknown kind share the non-recursive statement, and findFirstEntryFromNode
        // treats exactly these two kinds as non-recursive.
        firstEntryQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_DERBY), query.toString());
        firstEntryQueries.put(DBProviderUtil.getSimpleName(DBProviderUtil.KIND_UNKNOWN), query.toString());
    }

    /**
     * Hands a single insert row for the entry to the row receiver located for this connection. The
     * row supplies the INSERT text and binds all twelve values in column order.
     */
    public void save(Connection conn, final HistoricEntry entry) throws TeamRepositoryException {
        final IDbProvider dbProvider = cmpms.getDbProvider();
        IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, cmpms.getMediatorDependencies());
        // The row carries no EObject; its SQL and its parameters come entirely from the overrides
        // below.
        receiver.receiveInsert(new AbstractRow((EObject) null) {
            public String getSQL() {
                return INSERT;
            }

            // Overrides the inherited setLong so that a driver failure is reported with the
            // parameter's readable name and the statement text.
            protected void setLong(PreparedStatement ps, String parameterName, int parameterIndex, long v) throws InternalRepositoryException {
                try {
                    ps.setLong(parameterIndex, v);
                } catch (SQLException e) {
                    throwSettingParameterException(ps, parameterName, e);
                }

            }

            // Never returns normally. If even the connection cannot be read, it throws with the
            // no-connection message. Otherwise it throws the exception built by createIRE. Any
            // TeamRepositoryException raised on that path is wrapped as
            // InternalRepositoryException to fit the declared exception type.
            private void throwSettingParameterException(PreparedStatement ps, String parameterName, SQLException e) throws InternalRepositoryException {
                Connection connection;
                try {
                    connection = ps.getConnection();
                } catch (SQLException e1) {
                    throw new InternalRepositoryException(Messages.getString("Mediator.NoConnection"), e1);
                }

                try {
                    throw BatchingRowReceiver.createIRE(NLS.bind(Messages.getString("Mediator.CannotSetParameter"), parameterName, new Object[0]), getSQL(), this, connection, e);
                } catch (TeamRepositoryException e1) {
                    throw new InternalRepositoryException(e1);
                }
            }

            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                setString(ps, "workspace id", 1, entry.getWorkspaceId().getUuidValue());
                setString(ps, "component id", 2, entry.getComponentId().getUuidValue());
                // Hashes pass through convertInputStringData on the way in, and processNextElement
                // applies convertOutputStringData on the way out. Both directions must stay paired
                // for stored hashes to compare and read back correctly.
                setString(ps, "graph node id", 3, dbProvider.convertInputStringData(entry.getGraphNodeId()));
                setLong(ps, "index value", 4, entry.getIndex());
                setString(ps, "contributor id", 5, entry.getContributorId().getUuidValue());
                setLong(ps, "date value", 6, entry.getDate());
                // A null basis id is stored as SQL NULL. On read, that NULL is what makes
                // processNextElement build a plain HistoricEntry instead of a HistoricBasisEntry.
                if (entry.getBasisId() == null) {
                    setString(ps, "basis id", 7, null);
                } else {
                    setString(ps, "basis id", 7, entry.getBasisId().getUuidValue());
                }
                setLong(ps, "basis count", 8, entry.getBasisCount());
                // Only HistoricBasisEntry has a basis hash and rank. Other entries store NULL and
                // 0, so SELECT_BASES_WITH_NODE_HASH never returns them.
                if (entry instanceof HistoricBasisEntry) {
                    setString(ps, "basis hash", 9, dbProvider.convertInputStringData(((HistoricBasisEntry) entry).getBasisHash()));
                    setLong(ps, "basis rank", 10, ((HistoricBasisEntry) entry).getBasisRank());
                } else {
                    setString(ps, "basis hash", 9, null);
                    setLong(ps, "basis rank", 10, 0L);
                }
                // The operation is stored as its enum ordinal. Queries compare ordinals, and reads
                // convert them back with toKind, so the order of the OperationKind constants is
                // part of the stored format.
                setInt(ps, "operation", 11, entry.getOperation().ordinal());
                // The entry's parts are serialized into the blob column. processNextElement
                // restores them with HistoryEntryPartsSerializer.deserialize after it builds the
                // entry.
                setBlob(ps, "entry parts", 12, HistoryEntryPartsSerializer.serialize(entry));
            }
        });
    }

    /**
     * Yields, for one workspace, the newest entry of each component whose latest operation is
     * REMOVE_COMPONENT. The workspace id is the query's only parameter.
     */
    public Merger.ScmIterator<HistoricEntry> getRemovedComponentsIterator(Connection connection, final UUID workspaceId) throws TeamRepositoryException {
        HistoricEntryHandler handler = new HistoricEntryHandler(SELECT_REMOVED_COMPONENTS) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
            }
        };
        return handler.getIterator(connection);
    }

    /**
     * Walks entries by basis count from startingCount with no row limit. With includeRemovals,
     * removal rows also appear, and those with a null basis id decode as plain HistoricEntry.
     * Example: startingCount 5 ASCENDING gives basis count >= 5 in ascending order, while
     * DESCENDING gives <= 5 newest first.
     */
    public Merger.ScmIterator<HistoricEntry> getHistoricBasisIterator(Connection connection, final UUID workspaceId, final UUID componentId, final long startingCount, IScmDataMediator.Direction direction, boolean includeRemovals)
            throws TeamRepositoryException {
        StringBuilder query = includeRemovals ? new StringBuilder(SELECT_BASES_WITH_REMOVALS) : new StringBuilder(SELECT_BASES_WITHOUT_REMOVALS);
        switch (direction) {
            case ASCENDING:
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(" >= ?").toString());
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(" ASC").toString());
                break;
            case DESCENDING:
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(" <= ?").toString());
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_BASIS_COUNT_COL).append(" DESC").toString());
        }
        HistoricEntryHandler handler = new HistoricEntryHandler(query.toString()) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                statement.setLong(3, startingCount);
            }
        };
        return handler.getIterator(connection);
    }

    /**
     * Walks entries by index from startingIndex, with basesOnly restricting rows to those with a
     * basis id. Example: startingIndex 10, DESCENDING, maxResults 5000 yields rows with index <=
     * 10, highest first, at most 2048 of them.
     */
    public Merger.ScmIterator<HistoricEntry> getHistoricEntryIterator(Connection connection, final UUID workspaceId, final UUID componentId, final long startingIndex, IScmDataMediator.Direction direction, boolean basesOnly, int maxResults)
            throws TeamRepositoryException {
        StringBuilder query = new StringBuilder(basesOnly ? SELECT_BASES : SELECT);
        switch (direction) {
            case ASCENDING:
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" >= ?").toString());
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC").toString());
                break;
            case DESCENDING:
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" <= ?").toString());
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC").toString());
        }
        // Only caps from above, so 2048 is the most rows one call returns. A zero or negative
        // maxResults passes into the limit clause unchanged.
        maxResults = maxResults > 2048 ? 2048 : maxResults;
        String sql = limitSimpleQuery(query.toString(), maxResults);
        HistoricEntryHandler handler = new HistoricEntryHandler(sql) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                statement.setLong(3, startingIndex);
            }
        };
        return handler.getIterator(connection);
    }

    /**
     * Same walk as the overload above, but filtered by operation kind instead of by basis.
     */
    public Merger.ScmIterator<HistoricEntry> getHistoricEntryIterator(Connection connection, final UUID workspaceId, final UUID componentId, final long startingIndex, IScmDataMediator.Direction direction, Set<HistoricEntry.OperationKind> kinds,
            int maxResults)
            throws TeamRepositoryException {
        StringBuilder query = new StringBuilder(SELECT);
        // A null or empty kinds set adds no operation filter, so every kind is returned. Otherwise
        // each kind's ordinal is inlined, giving for two kinds " AND <operation> IN (a, b) ".
        if (kinds != null && kinds.size() > 0) {
            query.append(" AND ").append(HISTORIC_ENTRY_OPERATION_COL).append(" IN (");
            for (Iterator iterator = kinds.iterator(); iterator.hasNext();) {
                HistoricEntry.OperationKind kind = (HistoricEntry.OperationKind) iterator.next();
                query.append(kind.ordinal());
                if (iterator.hasNext()) {
                    query.append(", ");
                }
            }
            query.append(") ");
        }
        switch (direction) {
            case ASCENDING:
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" >= ?").toString());
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC").toString());
                break;
            case DESCENDING:
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" <= ?").toString());
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC").toString());
        }
        maxResults = maxResults > 2048 ? 2048 : maxResults;
        String sql = limitSimpleQuery(query.toString(), maxResults);
        HistoricEntryHandler handler = new HistoricEntryHandler(sql) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                statement.setLong(3, startingIndex);
            }
        };
        return handler.getIterator(connection);
    }

    /**
     * Returns, for each graph node hash in hashes, the entries on that node whose operation is one
     * of kinds, sorted by index in a TreeSet. A hash with no matching entry has no key in the map.
     * The operation list is written as " IN (...)", so its ordinals must be inlined before the
     * other filters are appended.
     */
    public Map<String, SortedSet<HistoricEntry>> fetchHistoricEntries(Connection connection, List<String> hashes, WorkspaceComponentPair pair, List<HistoricEntry.OperationKind> kinds)
            throws TeamRepositoryException {
        StringBuilder query = new StringBuilder(BASIC_SELECT);
        query.append(" WHERE ");
        // add in all of the operation kinds
        query.append(HISTORIC_ENTRY_OPERATION_COL);
        query.append(" IN (");
        for (Iterator<HistoricEntry.OperationKind> iter = kinds.iterator(); iter.hasNext();) {
            HistoricEntry.OperationKind kind = iter.next();
            query.append(kind.ordinal());
            if (iter.hasNext()) {
                query.append(",");
            }
        }
        query.append(")");

        // A null pair, or a null workspace or component in it, drops that filter, so results can
        // span several workspaces or components. The ids are written into the SQL as quoted
        // literals rather than bound.
        if (pair != null) {
            if (pair.getWorkspace() != null) {
                query.append(" AND ");
                query.append(HISTORIC_ENTRY_WORKSPACE_ID_COL);
                query.append("=\'").append(pair.getWorkspace().getItemId().getUuidValue()).append("\'");
            }
            if (pair.getComponent() != null) {
                query.append(" AND ");
                query.append(HISTORIC_ENTRY_COMPONENT_ID_COL);
                query.append("=\'").append(pair.getComponent().getItemId().getUuidValue()).append("\'");
            }
        }

        // The statement deliberately ends with "IN ". The hash values are passed to queryByBlocks
        // below rather than bound by a setParameters override.
        query.append(" AND ");
        query.append(HISTORIC_ENTRY_GRAPH_NODE_ID_COL);
        query.append(" IN ");

        HistoricEntryHandler handler = new HistoricEntryHandler(query.toString()) {
            @Override
            public Object processResultSet(ResultSet resultSet) throws SQLException {
                Map<String, SortedSet<HistoricEntry>> results = new HashMap<String, SortedSet<HistoricEntry>>();

                while (resultSet.next()) {
                    HistoricEntry entry = (HistoricEntry) this.processNextElement(resultSet);
                    SortedSet<HistoricEntry> listOfHistoricEntries = results.get(entry.getGraphNodeId());
                    if (listOfHistoricEntries == null) {
                        listOfHistoricEntries = new TreeSet<HistoricEntry>(HISTORY_ENTRY_COMPARATOR);
                        results.put(entry.getGraphNodeId(), listOfHistoricEntries);
                    }
                    listOfHistoricEntries.add(entry);
                }

                return results;
            }
        };

        // Each hash is converted the same way save converts stored hashes, so the values compare
        // equal to the stored column.
        int idx = 0;
        String[] escapedHashes = new String[hashes.size()];
        IDbProvider dbProvider = cmpms.getDbProvider();
        for (String hash : hashes) {
            escapedHashes[idx++] = dbProvider.convertInputStringData(hash);
        }

        // The empty Object array and the escaped hashes go to queryByBlocks, and the result is the
        // map built by processResultSet above.
        return (Map<String, SortedSet<HistoricEntry>>) handler.queryByBlocks(connection, new Object[0], escapedHashes);
    }

    // appends the database specific row limit to the query
    private String limitSimpleQuery(String query, int limit) {
        // DB2 variants and Derby get " FETCH FIRST n ROWS ONLY" appended. Oracle gets the query
        // wrapped as "SELECT * FROM (query) WHERE ROWNUM <= n", so the limit applies after the
        // inner ORDER BY. SQL Server gets "SELECT TOP n " in place of the leading SELECT. Other
        // kinds get no limit clause.
        int dbKind = DBProviderUtil.getKind(cmpms.getDbProvider());
        switch (dbKind) {
            case DBProviderUtil.KIND_DB2:
            case DBProviderUtil.KIND_DB2i:
            case DBProviderUtil.KIND_DB2z:
            case DBProviderUtil.KIND_DERBY:
                query = new StringBuilder(String.valueOf(query)).append(FETCH_FIRST_N_ROWS).toString();
                break;
            case DBProviderUtil.KIND_ORACLE:
                final StringBuilder newQuery = new StringBuilder();
                newQuery.append("SELECT * FROM (");
                newQuery.append(query);
                newQuery.append(") ").append(WHERE_ROWNUM);
                query = newQuery.toString();
                break;
            case DBProviderUtil.KIND_SQLSERVER:
                // "SELECT " is seven characters, which substring(7) removes before TOP {0} is
                // prefixed. A query that does not start this way gets no SQL Server limit.
                if (query.startsWith("SELECT ")) {
                    query = new StringBuilder(SELECT_TOP_N).append(query.substring(7)).toString();
                }
                break;
            default:
                break;
        }
        // The same limit value fills the {0} of whichever template was added above. For example,
        // limit 2048 on DB2 ends the query with " FETCH FIRST 2048 ROWS ONLY".
        query = NLS.bind(query, Integer.valueOf(limit), new Object[0]);
        return query;
    }

    /**
     * Walks, by index from startingIndex, only the rows that carry a basis node hash, with the
     * same 2048-row cap as the entry iterators.
     */
    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisIterator(Connection connection, final UUID workspaceId, final UUID componentId, final long startingIndex, IScmDataMediator.Direction direction, int maxResults)
            throws TeamRepositoryException {
        StringBuilder query = new StringBuilder(SELECT_BASES_WITH_NODE_HASH);
        switch (direction) {
            case ASCENDING:
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" >= ?").toString());
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC").toString());
                break;
            case DESCENDING:
                query.append(new StringBuilder(" AND ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" <= ?").toString());
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC").toString());
        }
        maxResults = maxResults > 2048 ? 2048 : maxResults;
        String sqlQuery = limitSimpleQuery(query.toString(), maxResults);
        HistoricEntryHandler handler = new HistoricEntryHandler(sqlQuery) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                statement.setLong(3, startingIndex);
            }
        };
        return handler.getIterator(connection);
    }

    /**
     * Finds the basis entries of one component, across the given workspaces, whose basis node hash
     * is in basisHashes, ordered by index. No row limit is added.
     */
    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForHash(Connection connection, final UUID[] workspaceId, final UUID componentId, final Set<String> basisHashes, IScmDataMediator.Direction direction)
            throws TeamRepositoryException {
        // Between 1 and 512 hashes are accepted. Anything else, including null, is rejected before
        // any SQL is built, which keeps the number of placeholders bounded.
        if (basisHashes == null || basisHashes.isEmpty() || basisHashes.size() > 512) {
            throw new IllegalArgumentException();
        }
        StringBuilder query = new StringBuilder(SELECT_BASES_FOR_BASIS_HASH);
        switch (direction) {
            case ASCENDING:
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" ASC").toString());
                break;
            case DESCENDING:
                query.append(new StringBuilder(" ORDER BY ").append(HISTORIC_ENTRY_INDEX_ID_COL).append(" DESC").toString());
        }
        // Builds one ? per value. Example: two workspaces and three hashes give "?, ?" and "?, ?,
        // ?".
        StringBuilder workspaceIn = new StringBuilder("?");
        for (int workspaceCount = 1; workspaceCount < workspaceId.length; workspaceCount++) {
            workspaceIn.append(", ?");
        }

        StringBuilder basisHashIn = new StringBuilder("?");
        for (int basisHashCount = 1; basisHashCount < basisHashes.size(); basisHashCount++) {
            basisHashIn.append(", ?");
        }

        final IDbProvider provider = cmpms.getDbProvider();

        // String.replace swaps every occurrence of each marker word, turning "IN (WORKSPACE_IN)"
        // into "IN (?, ?)" in the example above.
        String statement = query.toString().replace(WORKSPACE_IN, workspaceIn.toString());
        statement = statement.replace(BASIS_HASH_IN, basisHashIn.toString());
        HistoricEntryHandler handler = new HistoricEntryHandler(statement) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                // Binding follows the SQL's placeholder order. In the example, workspaces fill
                // indexes 1 and 2, the component fills 3, and the hashes fill 4 to 6 in the set's
                // iteration order.
                int idx = 1;
                for (int i = 0; i < workspaceId.length; i++) {
                    statement.setString(idx++, workspaceId[i].getUuidValue());
                }
                statement.setString(idx++, componentId.getUuidValue());
                for (String basisHash : basisHashes) {
                    statement.setString(idx++, provider.convertInputStringData(basisHash));
                }
            }
        };
        return handler.getIterator(connection);
    }

    /**
     * Looks up the entry with exactly this index. Long.MAX_VALUE asks for the newest entry
     * instead.
     */
    public HistoricEntry fetchHistoricEntry(Connection connection, final UUID workspaceId, final UUID componentId, final long index) throws TeamRepositoryException {
        return fetchEntry(connection, SELECT, HISTORIC_ENTRY_INDEX_ID_COL, workspaceId, componentId, index);
    }

    /**
     * Same as fetchHistoricEntry but matches the basis count among rows with a basis id.
     * Long.MAX_VALUE returns the one with the highest basis count.
     */
    public HistoricEntry fetchHistoricBasisEntry(Connection connection, final UUID workspaceId, final UUID componentId, final long basisCount) throws TeamRepositoryException {
        return fetchEntry(connection, SELECT_BASES, HISTORIC_ENTRY_BASIS_COUNT_COL, workspaceId, componentId, basisCount);
    }

    /**
     * Negative values are rejected. Long.MAX_VALUE serves as "latest": the query orders the column
     * descending and keeps one row. Any other value adds an equality test. Returns null when no
     * row matches.
     */
    private HistoricEntry fetchEntry(Connection connection, String select, String indexColumn, final UUID workspaceId, final UUID componentId, final long index) throws TeamRepositoryException {
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        StringBuilder query = new StringBuilder(select);
        String sql = null;
        // Example: index Long.MAX_VALUE on DB2 gives "... ORDER BY <column> DESC FETCH FIRST 1
        // ROWS ONLY" with two parameters. Index 42 gives "... AND <column> = ?" with 42 as
        // parameter 3.
        if (index == Long.MAX_VALUE) {
            query.append(new StringBuilder(" ORDER BY ").append(indexColumn).append(" DESC").toString());
            sql = limitSimpleQuery(query.toString(), 1);
        } else {
            query.append(new StringBuilder(" AND ").append(indexColumn).append(" = ?").toString());
            sql = query.toString();
        }

        HistoricEntryHandler handler = new HistoricEntryHandler(sql) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                // The driver is also told to return at most one row, and processResultSet reads
                // only the first row in any case.
                statement.setMaxRows(1);
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                // The third placeholder exists only on the equality path, so on the Long.MAX_VALUE
                // path binding it would misalign the parameters.
                if (index < Long.MAX_VALUE) {
                    statement.setLong(3, index);
                }
            }
        };
        return (HistoricEntry) handler.runWithConnection(connection);
    }

    /**
     * Returns the oldest entry in the workspace and component whose basis id is the given
     * baseline, or null when none records it.
     */
    public HistoricEntry getHistoricEntryForBaseline(Connection connection, final UUID workspaceId, final UUID componentId, final UUID baseline) throws TeamRepositoryException {
        HistoricEntryHandler handler = new HistoricEntryHandler(SELECT_BASIS) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, workspaceId.getUuidValue());
                statement.setString(2, componentId.getUuidValue());
                statement.setString(3, baseline.getUuidValue());
            }
        };
        return (HistoricEntry) handler.runWithConnection(connection);
    }

    /**
     * Maps each workspace to an operation kind. When a workspace has several rows, the value kept
     * is that of its newest entry, which the query returns last.
     */
    public Map<UUID, HistoricEntry.OperationKind> fetchLastOperations(Connection connection, final IComponentHandle component) throws TeamRepositoryException {
        StatementHandler<Map<UUID, HistoricEntry.OperationKind>> handler = new StatementHandler<Map<UUID, HistoricEntry.OperationKind>>(SELECT_LAST_OPERATIONS) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, component.getItemId().getUuidValue());
            }

            @Override
            public Map<UUID, HistoricEntry.OperationKind> processResultSet(ResultSet resultSet) throws SQLException {
                Map<UUID, HistoricEntry.OperationKind> results = new HashMap<UUID, HistoricEntry.OperationKind>();
                while (resultSet.next()) {
                    UUID workspaceId = UUID.valueOf(resultSet.getString(1));
                    HistoricEntry.OperationKind kind = HistoricEntry.toKind(resultSet.getInt(2));
                    results.put(workspaceId, kind);
                }
                return results;
            }
        };

        return handler.runWithConnection(connection);
    }

    /**
     * With recursion, returns the index and graph node hash of the highest-index entry for the
     * entry's workspace and component among the nodes the recursive statement reaches from
     * graphNode. Without recursion, nodes are visited in the order of the graph node iterator, and
     * the first one that has an entry decides the result. Returns null when nothing matches.
     */
    public Map.Entry<Long, String> findFirstEntryFromNode(Connection connection, final ComponentEntry entry, final HistoryGraphNode graphNode) throws TeamRepositoryException {
        final IDbProvider provider = cmpms.getDbProvider();
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider2 = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm");
        HistoryGraphNodeMediator graphNodeMediator = scmVerticalMetadataProvider2.getHistoryGraphNodeMediator();

        int kind = DBProviderUtil.getKind(provider);
        // Derby and providers of unknown kind have no recursive statement, so the graph is walked here node by node.
        final boolean recursion = kind != DBProviderUtil.KIND_DERBY && kind != DBProviderUtil.KIND_UNKNOWN;
        // The statement is chosen by the provider's simple name, which must match one of the keys
        // the constructor put into firstEntryQueries.
        String statement = firstEntryQueries.get(DBProviderUtil.getSimpleName(provider));

        Merger.ScmIterator<HistoryGraphNode> iterator = null;
        if (!recursion) {
            // only needed when we don't have recursion
            iterator = graphNodeMediator.getHistoryGraphNodeIterator(connection, graphNode.getHashIdentifier());
        }

        Map.Entry<Long, String> result = null;
        try {
            // A one-element array lets the anonymous handler, which can only capture effectively
            // final locals, read the hash that the loop below changes between executions.
            final String[] nextHash = new String[] { graphNode.getHashIdentifier() };
            StatementHandler<Map.Entry<Long, String>> handler = new StatementHandler<Map.Entry<Long, String>>(statement) {
                @Override
                public void setParameters(PreparedStatement statement) throws SQLException {
                    int idx = 1;

                    String hash = nextHash[0];

                    // The hash is always placeholder 1. In the recursive statements it and the
                    // rank belong to the recursive prefix, and workspace and component follow.
                    statement.setString(idx++, provider.convertInputStringData(hash));
                    if (recursion) {
                        statement.setLong(idx++, graphNode.getRank());
                    }
                    statement.setString(idx++, entry.getWorkspace().getItemId().getUuidValue());
                    statement.setString(idx++, entry.getComponent().getItemId().getUuidValue());
                }

                @Override
                public Map.Entry<Long, String> processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
                    // Only the first row is read. Every statement already orders by index
                    // descending and limits itself to one row.
                    if (resultSet.next()) {
                        long index = resultSet.getLong(1);
                        String hash = provider.convertOutputStringData(resultSet.getString(2));
                        return new HistoricEntryUtils.MapEntry<Long, String>(index, hash);
                    }
                    return null;
                }
            };

            // if recursion is supported basically this will execute once
            // if not recursion then we'll need to iterate multiple statements until we get a result
            if (recursion) {
                result = handler.runWithConnection(connection);
            } else {
                // Runs the single-node statement once per node from the iterator and stops at the
                // first node that has an entry. If the iterator runs out first, result stays null.
                while (result == null && iterator.hasNext(2048)) {
                    nextHash[0] = iterator.next(1).getHashIdentifier();
                    result = handler.runWithConnection(connection);
                }
            }
        } finally {
            // Closing in finally releases the node iterator even when a statement fails or a match
            // ends the loop early.
            if (iterator != null) {
                iterator.close();
            }
        }
        return result;
    }

    /**
     * Shared handler whose row decoding turns a row of the twelve-column selects into an entry. It
     * is subclassed per query to bind that query's parameters.
     */
    private class HistoricEntryHandler extends StatementHandler {
        public HistoricEntryHandler(String statement) {
            super(statement);
        }

        @Override
        public Object processNextElement(ResultSet resultSet) throws SQLException {
            IDbProvider provider = cmpms.getDbProvider();
            UUID workspaceId = UUID.valueOf(resultSet.getString(1));
            UUID componentId = UUID.valueOf(resultSet.getString(2));
            String nodeHash = provider.convertOutputStringData(resultSet.getString(3));
            long index = resultSet.getLong(4);
            UUID contributorId = UUID.valueOf(resultSet.getString(5));
            long date = resultSet.getLong(6);
            String basisIdString = resultSet.getString(7);
            UUID basisId = basisIdString != null ? UUID.valueOf(basisIdString) : null;
            long basisCount = resultSet.getLong(8);
            String basisNodeHash = provider.convertOutputStringData(resultSet.getString(9));
            long basisNodeRank = resultSet.getLong(10);
            HistoricEntry.OperationKind kind = HistoricEntry.toKind(resultSet.getInt(11));
            byte[] conflictBlob = resultSet.getBytes(12);
            HistoricEntry result = null;
            // A non-null basis id is the only test for the subtype. The basis hash and rank are
            // carried only by HistoricBasisEntry, so they are dropped for plain entries.
            if (basisId != null) {
                result = new HistoricBasisEntry(workspaceId, componentId, nodeHash, index, contributorId, date, basisId, basisCount, basisNodeHash, basisNodeRank, kind);
            } else {
                result = new HistoricEntry(workspaceId, componentId, nodeHash, index, contributorId, date, basisId, basisCount, kind);
            }
            // The parts blob is applied to the entry after construction, so the entry exists
            // before its parts are filled in.
            HistoryEntryPartsSerializer.deserialize(conflictBlob, result);
            return result;
        }

        @Override
        public Object processResultSet(ResultSet resultSet) throws SQLException {
            if (resultSet.next()) {
                return this.processNextElement(resultSet);
            }
            return null;
        }

        @Override
        protected void log(String message, Exception e) throws TeamRepositoryException {
            logger.error(LogMessageUtil.getSQLEMessage(), e);
        }
    }
}
