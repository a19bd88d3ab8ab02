/*
 * Loads history graph nodes from the HISTORY_GRAPH_NODE table by hash and hands them to a
 * transactional cache. The constructor looks up the qualified table and column names once and
 * builds a query prefix that ends in "IN ". Single-key and batch cache lookups both call fetch,
 * which runs that prefix through QueryByBlocksFactory.exec with the hashes as parameters. fetch
 * turns each returned row into a HistoryGraphNode keyed by its hash. SQL failures are logged and
 * rethrown as InternalRepositoryException.
 */
package com.ibm.team.scm.service.internal.db.metadata.graph;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HistoryGraphNodePolicy extends ScmPolicy<String, String, HistoryGraphNode, Connection>
        implements TransactionalCache.Policy<String, String, HistoryGraphNode, Connection, Long> {
    private static final Log logger = LogFactory.getLog(HistoryGraphNodePolicy.class);	

    private IComponentMetadataProviderManagerService cmpms;
    /**
     * fetch reads the result columns by position (change set, change set state, hash, ancestor
     * hash, rank, uuid), so the append order in the constructor must stay in step with those
     * getString and getLong indexes.
     */
    private final String SELECT;

    public HistoryGraphNodePolicy(IComponentMetadataProviderManagerService cmpms, ICounterService counterService, String cacheName)
            throws MappingException {
        super(counterService, cacheName);
        this.cmpms = cmpms;
        Schema schema = cmpms.getSchema("com.ibm.team.scm");
        Table historyGraphNodes = schema.getTable("HISTORY_GRAPH_NODE");
        String HISTORY_GRAPH_NODES_TABLE = historyGraphNodes.getQualifiedName();
        String HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL = historyGraphNodes
                .getColumnName("CHANGE_SET");
        String HISTORY_GRAPH_NODES_CHANGE_SET_STATE_ID_COL = historyGraphNodes
                .getColumnName("CHANGE_SET_STATE");
        String HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL = historyGraphNodes
                .getColumnName("ANCESTOR_HASH");
        String HISTORY_GRAPH_NODES_HASH_COL = historyGraphNodes.getColumnName("HASH");
        String HISTORY_GRAPH_NODES_RANK_COL = historyGraphNodes.getColumnName("RANK");
        String HISTORY_GRAPH_NODES_UUID_COL = historyGraphNodes.getColumnName("UUID");

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(HISTORY_GRAPH_NODES_CHANGE_SET_ID_COL).append(", ");
        query.append(HISTORY_GRAPH_NODES_CHANGE_SET_STATE_ID_COL).append(", ");
        query.append(HISTORY_GRAPH_NODES_HASH_COL).append(", ");
        query.append(HISTORY_GRAPH_NODES_ANCESTOR_HASH_COL).append(", ");
        query.append(HISTORY_GRAPH_NODES_RANK_COL).append(", ");
        query.append(HISTORY_GRAPH_NODES_UUID_COL);
        query.append(" FROM ").append(HISTORY_GRAPH_NODES_TABLE);
        query.append(" WHERE ");
        // The prefix stops after "IN " with no value list; the hashes are supplied as the params
        // array passed to QueryByBlocksFactory.exec in fetch.
        query.append(HISTORY_GRAPH_NODES_HASH_COL).append(" IN ");
        SELECT = query.toString();

    }

    @Override
    public HistoryGraphNode computeValue(String key, Connection connection) throws TeamRepositoryException {
            // Returns null when no row has this hash, because the fetched map then has no entry
            // for the key.
            return fetch(connection, Collections.singletonList(key)).get(key);
    }

    private Map<String, HistoryGraphNode> fetch(Connection connection,
            Collection<String> hashes) throws TeamRepositoryException {

        IDbProvider dbProvider = cmpms.getDbProvider();
        Map<String, HistoryGraphNode> hashToHGN = new HashMap<String, HistoryGraphNode>();

        // Each hash goes through the provider's input conversion so it matches the stored form.
        // The output conversion on the hash column below is applied so that map keys can be looked
        // up with the caller's original hashes.
        Object[] params = new Object[hashes.size()];
        int i = 0;
        for (String hash : hashes) {
            params[i++] = dbProvider.convertInputStringData(hash);
        }
        ResultSet rs = QueryByBlocksFactory.exec(connection, SELECT, null, params, null);
        try {
            while (rs.next()) {
                UUID changeSetUuid = UUID.valueOf(rs.getString(1));
                String uuid = rs.getString(2);
                // Only the change set state column is allowed to be SQL NULL here; it stays a null
                // UUID, while the other UUID columns are parsed directly.
                UUID changeSetStateUuid = null;
                if (uuid != null) {
                    changeSetStateUuid = UUID.valueOf(uuid);
                }
                String hash = dbProvider.convertOutputStringData(rs.getString(3));
                String ancestorHash = dbProvider.convertOutputStringData(rs.getString(4));
                long rank = rs.getLong(5);
                UUID historyGraphNodeId = UUID.valueOf(rs.getString(6));
                HistoryGraphNode graphNode = new HistoryGraphNode(historyGraphNodeId, hash,
                        changeSetUuid, changeSetStateUuid, ancestorHash, rank);
                // If two rows carry the same hash, the later row replaces the earlier one in the
                // map.
                hashToHGN.put(hash, graphNode);
            }
        } catch (SQLException e) {
            // logAndThrow always throws, so the return below runs only when all rows were read
            // without error; the finally block still closes the result set first.
            logAndThrow(e, SELECT);
        } finally {
            // An error while closing is ignored so it cannot replace the result or the exception
            // already being thrown.
            if (rs != null) {
                try {
					rs.close();
				} catch (SQLException e) {
					// Ignore
				}
            }
        }
        return hashToHGN;
    }

	/**
	 * Declared to return an exception, but every path throws, and the message includes the failing
	 * statement text.
	 */
	private InternalRepositoryException logAndThrow(SQLException e, String statement) throws InternalRepositoryException {
		logger.error(LogMessageUtil.getSQLEMessage(), e);
		String msg = DbUtil.sqlExceptionString(e);
		throw new InternalRepositoryException("SQLException(s) while processing statement: "
				+ statement + "; " + msg, e);
	}

	@Override
	public void computeValues(Collection<String> keys, Connection connection,
			TransactionalCache.ComputeCallback<String, HistoryGraphNode> callback) throws TeamRepositoryException {

		Map<String, HistoryGraphNode> values = fetch(connection, keys);
		for (String key : keys) {
			// Each requested key is reported, including hashes with no row, which are passed to
			// the callback as null values.
			callback.put(key, values.get(key));
		}
	}

	@Override
	public String toInternalKey(String key) {
		// Hashes are used unchanged as internal cache keys.
		return key;
	}
}
