/*
 * Looks up the graph node hash stored for each change history id in the HGN_MIGRATION table of the
 * scm schema, acting as the loading policy of a transactional cache keyed by UUID. The constructor
 * builds a SELECT prefix once from the schema's mapped table and column names. computeValue and
 * computeValues both go through fetch, which turns the ids into raw strings, runs the query in
 * blocks over the caller's connection, and maps each returned row back to its UUID. Ids with no
 * matching row end up with null values.
 */
package com.ibm.team.scm.service.internal.db.metadata.history;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Transactional cache policy mapping change history ids to graph node hashes.
 */
public class HistoryMediatorPolicy extends ScmPolicy<UUID, UUID, String, Connection>
    implements TransactionalCache.Policy<UUID, UUID, String, Connection, Long> {
    
    private IComponentMetadataProviderManagerService cmpms;
    
    /**
     * Query prefix that stops after an open IN clause and holds no ids itself; the statement
     * handler supplies the id list when it runs.
     */
    private final String SELECT;
    
    public HistoryMediatorPolicy(IComponentMetadataProviderManagerService cmpms, ICounterService counterSvc, String cacheName)
    	throws MappingException {
        
    	super(counterSvc, cacheName);
    	
    	this.cmpms = cmpms;
    	
        // Physical names come from the schema mapping rather than literals, so the query uses
        // whatever names the table and columns are mapped to.
        final Schema schema = cmpms.getSchema("com.ibm.team.scm");
        final Table migration = schema.getTable("HGN_MIGRATION");
        final String MIGRATION_TABLE = migration.getQualifiedName();
        final String MIGRATION_CHANGE_HISTORY_COL = migration.getColumnName("CHANGE_HISTORY_ID");
        final String MIGRATION_NODE_HASH_COL = migration.getColumnName("GRAPH_NODE_HASH");
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT ").
        append(MIGRATION_CHANGE_HISTORY_COL + ", ").
        append(MIGRATION_NODE_HASH_COL).
        append(" FROM " + MIGRATION_TABLE).
        append(" WHERE " + MIGRATION_CHANGE_HISTORY_COL).
        append(" IN ");
        SELECT = query.toString();
    }
    
    /**
     * Cache keys are used unchanged as internal keys.
     */
    public UUID toInternalKey(UUID key) {
        return key;
    }

    public String computeValue(UUID key, Connection connection) throws TeamRepositoryException {
        List<UUID> ids = Collections.singletonList(key);
        // A history id with no migration row gives null here, because get on the fetched map finds
        // nothing.
        return fetch(connection, ids).get(key);
    }

    public void computeValues(Collection<UUID> keys, Connection connection,
                              TransactionalCache.ComputeCallback<UUID, String> cc) throws TeamRepositoryException {
        
    	// One fetch covers all keys at once, and every requested key is then reported to the
    	// callback, matched or not.
    	Map<UUID, String> resultsMap = fetch(connection, keys);
        
        // Pass back values to caller. Null if not there.
        for (UUID id : keys) {
            cc.put(id, resultsMap.get(id));
        }
    }
    
    private Map<UUID, String> fetch(Connection connection, Collection<UUID> ids) throws TeamRepositoryException {
        int i = 0;
        // Ids are passed as their raw string values, in the collection's iteration order.
        String[] rawParms = new String[ids.size()];
        for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
            UUID id = (UUID) iterator.next();
            rawParms[i++] = id.getUuidValue();
        }

        final int size = ids.size();
        StatementHandler<Map<UUID, String>> sh = new StatementHandler<Map<UUID, String>>(SELECT) {

            public Map<UUID, String> processResultSet(ResultSet resultSet) throws SQLException {
            	
            	IDbProvider dbProvider = cmpms.getDbProvider();
            	
                // A capacity of four thirds of the id count keeps the map under HashMap's default
                // 0.75 load factor, so it need not resize; for example, 30 ids give 40 slots.
                Map<UUID, String> results = new HashMap<UUID, String>((size * 4) / 3);
                while (resultSet.next()) {
                    // select changeHistoryID     from hgn_migration;
                    String rawHist = resultSet.getString(1);
                    UUID id = UUID.valueOf(rawHist);

                    // select graphNodeHash       from hgn_migration;
                    String graphNodeHash = dbProvider.convertOutputStringData(resultSet.getString(2));
                    
                    // A history id returned by more than one row keeps only the hash of the last
                    // row read.
                    results.put(id, graphNodeHash);
                }
                return results;
            }
        };
        // The handler runs the prefix against the raw id array in blocks, and its result is
        // returned as is.
        return sh.queryByBlocks(connection, null, rawParms);
    }
    
}
