/*
 * Keeps the mapping from change histories to history graph node hashes in the HGN_MIGRATION table,
 * with a transactional cache in front of it keyed by change history id. Workers collect new hashes
 * and consolidation targets in a MigrationInfo through recordChangeHistoryMapping.
 * saveMigrationUpdates then writes the collected hashes to the cache and the table and clears the
 * pending hashes. getHistoryMigrationIterator saves first and then streams a component's rows.
 * Lookups check unsaved hashes before the cache. Other queries read recent change history entries
 * for a set of change sets, and give a validation stream with the highest-ranked non-consolidated
 * history of each component.
 */
package com.ibm.team.scm.service.internal.db.metadata.history;

import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.BatchUpdate;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.service.internal.caches.GenericTransactionalCacheProvider;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.caches.TransactionalCacheWrapper;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.MediatorUtil;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A mediator for the HistoryMigration worker.
 *
 */
public class HistoryMigrationMediator {

    /**
     * Qualified name of the HGN_MIGRATION table, resolved from the schema in the constructor so
     * that every query uses the database's own naming.
     */
    private final String MIGRATION_TABLE;
    /**
     * Database column names of the migration table, looked up by their model names in the
     * constructor.
     */
    private final String MIGRATION_CHANGE_HISTORY_COL, MIGRATION_NODE_HASH_COL, MIGRATION_COMPONENT_COL, MIGRATION_CONSOLIDATED_ID_COL;

    /**
     * SELECT reads history id and hash for one component and feeds getHistoryMigrationIterator.
     * SELECT_CONSOLIDATED reads only that component's rows whose consolidated id is set, and feeds
     * fetchMigrationInfo.
     */
    private final String SELECT, SELECT_CONSOLIDATED;
    /**
     * INSERT parameters are, in order, history id, consolidated id, node hash and component id;
     * both insert batch setters bind in this order.
     */
    private final String INSERT;
    /**
     * UPDATE binds the hash first, then the consolidated id, and the history id last in the WHERE
     * clause.
     */
    private final String UPDATE;

    /**
     * Query for validation on Derby.
     */
    private final String SELECT_FOR_VALIDATION_DERBY;
    
    /**
     * Query for validation on other providers.
     */
    private final String SELECT_FOR_VALIDATION;

    /**
     * Placeholder for the 'IN' clause query parameters.
     */
    private static final String CHANGESET_IN = "CHANGESET_IN";
    
    /**
     * Query to establish a recent ChangeSet entry hashcode for a ChangeHistory.
     */
    private final String SELECT_RECENT_ENTRIES;

    /**
     * One migration row held as plain strings, as consumed by importMigrationEntries.
     */
    public static class HistoryMigrationEntry {
        private String componentId, changeHistoryId, consolidatedHistoryId, historyGraphNode;

        public HistoryMigrationEntry(String componentId, String changeHistoryId, String consolidatedId, String graphNode) {
            this.componentId = componentId;
            this.changeHistoryId = changeHistoryId;
            // An empty consolidated id is kept as null, so the insert writes SQL NULL, which the
            // IS NULL and IS NOT NULL tests in the select and validation queries rely on.
            if (consolidatedId != null && !consolidatedId.isEmpty()) {
                this.consolidatedHistoryId = consolidatedId;
            }
            this.historyGraphNode = graphNode;
        }

        public String getChangeHistoryId() {
            return changeHistoryId;
        }

        public String getComponentId() {
            return componentId;
        }

        /**
         * Optionally the id of another ChangeHistory this one is consolidated into.
         * @return the id or {@code null}
         */
        public String getConsolidatedHistoryId() {
            return consolidatedHistoryId;
        }

        public String getHistoryGraphNode() {
            return historyGraphNode;
        }
    }

    /**
     * Structure for managing ChangeHistory hash codes per component.
     */
    public static class MigrationInfo {

        public static final int BLOCK_SIZE = 1000;

        /**
         * Pending hashes keyed by history id. This stays null until the first record or reset, so
         * callers of getHashes have to handle null, as saveMigrationUpdates and getGraphNodeHash
         * do.
         */
        private Map<UUID, String> hashes = null;

        /**
         * History id to consolidation target id. reset does not clear this map, so targets loaded
         * by fetchMigrationInfo or recorded earlier remain after a save.
         */
        private Map<UUID, UUID> consolidatedIds = new HashMap<UUID, UUID>();

        private IComponentHandle component;

        public MigrationInfo(IComponentHandle component) {
            this.component = component;
        }

        public IComponentHandle getComponent() {
            return component;
        }

        /**
         * Records the graph node hash of the given change history in this <tt>MigrationInfo</tt> instance.
         *
         * @param changeHistory
         *            the modified or created change history
         * @param hgn
         *            the graph node whose hash to associate with the given change history
         */
        public void recordChangeHistoryMapping(ChangeHistory changeHistory, HistoryGraphNode hgn) {
            UUID historyId = changeHistory.getItemId();
            String nodeHash = hgn.getHashIdentifier();
            UUID cid = hgn.getId();
            // Created lazily, so an instance that never records anything keeps a null map and
            // saveMigrationUpdates returns 0 for it.
            if (hashes == null) {
                hashes = new HashMap<>();
            }
            // Recording the same history again overwrites its earlier hash, so only the last node
            // per history is saved.
            hashes.put(historyId, nodeHash);

            // A node id differing from the history id marks the history as
            // consolidated into the history with the node's id.
            if (!historyId.equals(cid)) {
                consolidatedIds.put(historyId, cid);
            }
        }

        /**
         * Replaces the pending hashes with a new empty map instead of null. Callers that still
         * hold the old map keep seeing its contents.
         */
        protected void reset() {
            hashes = new HashMap<>();
        }

        protected Map<UUID, String> getHashes() {
            return hashes;
        }

        /**
         * Iterates the pending hashes, so hashes must be non-null at this point, for example after
         * a record or reset.
         */
        public Iterator<Map.Entry<UUID, String>> getHistoryMappings() {
            return hashes.entrySet().iterator();
        }

        /**
         * Returns null when the history has no consolidation target.
         */
        public UUID getConsolidatedId(ChangeHistoryHandle history) {
            return consolidatedIds.get(history.getItemId());
        }

        public UUID getConsolidatedId(UUID history) {
            return consolidatedIds.get(history);
        }

        public boolean isConsolidatedId(UUID historyId) {
            return consolidatedIds.containsKey(historyId);
        }
    }

    /** The associated {@link IComponentMetadataProviderManagerService} used by this <tt>HistoryMigrationMediator</tt>. */
    private final IComponentMetadataProviderManagerService cmpms;

    /**
     * Cache from change history id to node hash. It loads missing keys through the connection
     * handed to MediatorUtil.getFromCache, and saveMigrationUpdates updates it inside the current
     * transaction.
     */
    private final ITransactionalCache<UUID, String, Connection> cache;

    /**
     * Policy object shared by the cache provider, built from the metadata service and the counter
     * service.
     */
    private final HistoryMediatorPolicy policy;

    public HistoryMigrationMediator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, ICounterService counterService, IDistributedOperationService operationService, ICachePropertiesService propertiesService)
            throws TeamRepositoryException {
        this.cmpms = cmpms;
        policy = new HistoryMediatorPolicy(cmpms, counterService, "com.ibm.team.scm.history.migration.node.cache");
        // Distributed transactional cache that serializes UUID keys and String values for the
        // operation service, wrapped so that the properties service can configure it.
        cache = new TransactionalCacheWrapper<>(
                new GenericTransactionalCacheProvider<>(
                        policy, operationService, "com.ibm.team.scm.history.graph.node.cache", //$NON-NLS-1$
                        new UUIDKeySerializer(), new StringValueSerializer()),
                propertiesService);

        // Both the migration table and the graph node table come from the same schema, so the
        // joins below use matching qualified names.
        Schema s = cmpms.getSchema("com.ibm.team.scm");

        Table migrationTable = s.getTable("HGN_MIGRATION");
        this.MIGRATION_TABLE = migrationTable.getQualifiedName();
        this.MIGRATION_CHANGE_HISTORY_COL = migrationTable.getColumnName("CHANGE_HISTORY_ID");
        this.MIGRATION_NODE_HASH_COL = migrationTable.getColumnName("GRAPH_NODE_HASH");
        this.MIGRATION_COMPONENT_COL = migrationTable.getColumnName("COMPONENT_ID");
        this.MIGRATION_CONSOLIDATED_ID_COL = migrationTable.getColumnName("CONSOLIDATED_HISTORY_ID");

        Table graphNodeTable = s.getTable("HISTORY_GRAPH_NODE");
        final String HGN_TABLE = graphNodeTable.getQualifiedName();
        final String HGN_RANK_COL = graphNodeTable.getColumnName("RANK");
        final String HGN_HASH_COL = graphNodeTable.getColumnName("HASH");

        // Column order here fixes the parameter order: history, consolidated id, hash, component.
        StringBuilder query = new StringBuilder("INSERT INTO ").append(MIGRATION_TABLE).append(" (")
        .append(MIGRATION_CHANGE_HISTORY_COL).append(", ").append(MIGRATION_CONSOLIDATED_ID_COL).append(", ")
        .append(MIGRATION_NODE_HASH_COL).append(", ").append(MIGRATION_COMPONENT_COL).append(") ")
        .append(" VALUES (?, ?, ?, ?)");
        INSERT = query.toString();

        query = new StringBuilder("UPDATE ").append(MIGRATION_TABLE).append(" SET ")
                .append(MIGRATION_NODE_HASH_COL).append(" = ?, ")
                .append(MIGRATION_CONSOLIDATED_ID_COL).append(" = ? WHERE ")
                .append(MIGRATION_CHANGE_HISTORY_COL).append(" = ?");
        UPDATE = query.toString();

        query = new StringBuilder("SELECT ").append(MIGRATION_CHANGE_HISTORY_COL).append(", ")
                .append(MIGRATION_NODE_HASH_COL)
                .append(" FROM ").append(MIGRATION_TABLE)
                .append(" WHERE ").append(MIGRATION_COMPONENT_COL).append(" = ?");
        SELECT = query.toString();

        query = new StringBuilder("SELECT ").append(MIGRATION_CHANGE_HISTORY_COL).append(", ")
                .append(MIGRATION_CONSOLIDATED_ID_COL)
                .append(" FROM ").append(MIGRATION_TABLE)
                .append(" WHERE ").append(MIGRATION_COMPONENT_COL).append(" = ?")
                .append(" AND ").append(MIGRATION_CONSOLIDATED_ID_COL)
                .append(" IS NOT NULL");
        SELECT_CONSOLIDATED = query.toString();

        // Non-Derby validation query. It joins non-consolidated migration rows to graph nodes by
        // hash and numbers each component's rows by node rank, highest first. It keeps row 1 only
        // if its rank is above 0, and orders the result by rank descending. Example: component C
        // with H1 at rank 5 and H2 at rank 9 yields only H2.
        query = new StringBuilder();
        query.append("SELECT ").append(MIGRATION_CHANGE_HISTORY_COL).append(", ").append(MIGRATION_COMPONENT_COL)
                .append(", ").append(HGN_HASH_COL)
                .append(" FROM (")
                .append(" SELECT row_number() OVER (PARTITION BY sub.").append(MIGRATION_COMPONENT_COL)
                .append(" ORDER BY sub.").append(HGN_RANK_COL).append(" DESC) AS rn, ")
                .append("sub.").append(MIGRATION_CHANGE_HISTORY_COL).append(", sub.").append(MIGRATION_COMPONENT_COL)
                .append(", sub.").append(HGN_HASH_COL).append(", sub.").append(HGN_RANK_COL)
                .append(" FROM ( SELECT m.").append(MIGRATION_CHANGE_HISTORY_COL).append(", m.").append(MIGRATION_COMPONENT_COL)
                .append(", h.").append(HGN_HASH_COL).append(", h.").append(HGN_RANK_COL)
                .append(" FROM ").append(MIGRATION_TABLE).append(" m ")
                .append(" JOIN ").append(HGN_TABLE).append(" h ")
                .append(" ON m.").append(MIGRATION_NODE_HASH_COL).append(" = h.").append(HGN_HASH_COL)
                .append(" WHERE m.").append(MIGRATION_CONSOLIDATED_ID_COL).append(" IS NULL)")
                .append(" sub) ordered")
                .append(" WHERE ordered.rn = 1 and ordered.").append(HGN_RANK_COL).append(" > 0 ")
                .append(" order by ordered.").append(HGN_RANK_COL).append(" DESC");
        SELECT_FOR_VALIDATION = query.toString();

        // Derby query with the same join, filter and ordering but no row_number window, so it
        // returns every row and getValidationIterator keeps the first row per component.
        query = new StringBuilder();
        query.append("SELECT m.").append(MIGRATION_CHANGE_HISTORY_COL).append(", m.").append(MIGRATION_COMPONENT_COL)
                .append(", hgn.").append(HGN_HASH_COL)
                .append(" FROM ").append(HGN_TABLE).append(" hgn ")
                .append("JOIN ").append(MIGRATION_TABLE).append(" m ")
                .append("ON hgn.").append(HGN_HASH_COL).append(" = m.").append(MIGRATION_NODE_HASH_COL)
                .append(" WHERE m.").append(MIGRATION_CONSOLIDATED_ID_COL).append(" IS NULL")
                .append(" ORDER BY hgn.").append(HGN_RANK_COL).append(" desc");
        SELECT_FOR_VALIDATION_DERBY = query.toString();
        
        // Queries for most recent ChangeSet entry
        ScmPackage pkg = ScmPackage.eINSTANCE;
        RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;

        ItemType changeHistoryType = ItemUtil.itemTypeFor(pkg.getChangeHistory());

        final String CHE_TABLE = mappingService.getMapForPath(changeHistoryType, new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries() })
                .getTableMap().getQualifiedName();

        // Creator and change set columns are reached through the handle's item id feature, so they
        // hold UUID strings.
        final String CHE_CREATION_DATE_COL = mappingService.getColumnDbNameForPath(changeHistoryType,
                new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries(), pkg.getChangeHistoryEntry_CreationDate() });

        final String CHE_CREATED_BY_COL = mappingService.getColumnDbNameForPath(changeHistoryType,
                new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries(), pkg.getChangeHistoryEntry_CreatedBy(),
                rpkg.getItemHandle_ItemId() });

        final String CHE_CHANGESET_COL = mappingService.getColumnDbNameForPath(changeHistoryType,
                new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries(), pkg.getChangeHistoryEntry_ChangeSet(),
                rpkg.getItemHandle_ItemId() });
        // Parent key column of the child table, which links each entry to the history that owns
        // it; the query joins it to the migration table's history id.
        final String CHE_PARENT_HISTORY_COL = ((ChildTableMap) mappingService.
                getMapForPath(changeHistoryType, new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries() })
                .getTableMap()).getParentKeyColumn().getDbName();

        // Reuses the builder. The CHANGESET_IN placeholder is swapped for bind markers on each
        // call to getChangeHistoryEntries.
        query.setLength(0);
        query.append("SELECT che.").append(CHE_CREATION_DATE_COL).append(", che.").append(CHE_CREATED_BY_COL).append(", che.").append(CHE_CHANGESET_COL)
                .append(", m.").append(MIGRATION_NODE_HASH_COL)
                .append(" FROM ").append(CHE_TABLE).append(" che")
                .append(" JOIN ").append(MIGRATION_TABLE).append(" m ")
                .append(" ON che.").append(CHE_PARENT_HISTORY_COL).append(" = m.").append(MIGRATION_CHANGE_HISTORY_COL)
                .append(" WHERE che.").append(CHE_CHANGESET_COL).append(" IN (").append(CHANGESET_IN).append(")");

        SELECT_RECENT_ENTRIES = query.toString();

    }

    /**
     * Imports the given migration entries.
     */
    public void importMigrationEntries(Connection conn, List<HistoryMigrationEntry> migrationEntries) throws TeamRepositoryException {
        // The provider converts the hash string for storage; reads undo this with
        // convertOutputStringData.
        final IDbProvider provider = this.cmpms.getDbProvider();

        // Binds each entry in INSERT column order; resultMustBe1 answers true for every row.
        BatchUpdate bu = new BatchUpdate() {
            public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
                HistoryMigrationEntry entry = (HistoryMigrationEntry) arg;
                ps.setString(1, entry.getChangeHistoryId());
                ps.setString(2, entry.getConsolidatedHistoryId());
                ps.setString(3, provider.convertInputStringData(entry.getHistoryGraphNode()));
                ps.setString(4, entry.getComponentId());
            }

            public boolean resultMustBe1() { return true; }
        };

        // Entries are passed to BatchUpdate.execute as an array, one INSERT per element.
        HistoryMigrationEntry entries[] = migrationEntries.toArray(new HistoryMigrationEntry[migrationEntries.size()]);

        bu.execute(conn, INSERT, entries);
    }

    /**
     * Saves the generated hashes and consolidated ids from the given migration information.
     *
     * @param conn A database connection
     * @param migrationInfo
     * @return the number of updated and new migration entries
     * @throws TeamRepositoryException
     */
    public int saveMigrationUpdates(Connection conn, final MigrationInfo migrationInfo) throws TeamRepositoryException {
        // With no pending hashes nothing is read or written and 0 is returned.
        final Map<UUID, String> hashes = migrationInfo.getHashes();
        if (hashes == null || hashes.isEmpty()) {
            return 0;
        }
        // The current transaction status ties the cache replacements below to the running database
        // transaction.
        ITransactionStatus txnStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
        final String component = migrationInfo.getComponent().getItemId().getUuidValue();
        final IDbProvider provider = this.cmpms.getDbProvider();

        // query first in order to identify entries that still need to be inserted
        Map<UUID, String> existing = MediatorUtil.getFromCache(cache, hashes.keySet(), conn);

        // Sorts the pending ids: absent from cache and table means insert, present with a
        // different hash means update, and an equal hash means no statement. Example: pending
        // {A:h1, B:h2, C:h3} and existing {A:h1, B:hX} give inserted [C] and modified [B]; A is
        // skipped and the method returns 3.
        List<UUID> inserted = new ArrayList<UUID>();
        List<UUID> modified = new ArrayList<UUID>();
        for (UUID id : hashes.keySet()) {
            // The cache gets every pending hash, including the ones whose rows need no write.
            cache.replaceInTxn(id, hashes.get(id), txnStatus);
            String existingHash = existing.get(id);
            // Rows are compared by hash alone, so an existing row whose hash matches is not
            // rewritten.
            if (existingHash != null) {
                if (!existingHash.equals(hashes.get(id))) {
                    modified.add(id);
                }
            } else {
                inserted.add(id);
            }
        }

        if (!inserted.isEmpty()) {
            BatchUpdate bu = new BatchUpdate() {
                @Override
                public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
                    UUID changeHistory = (UUID) arg;
                    String nodeHash = hashes.get(changeHistory);
                    // The consolidated id comes from the shared info map; a null target is bound
                    // as SQL NULL.
                    UUID consolidatedId = migrationInfo.getConsolidatedId(changeHistory);
                    ps.setString(1, changeHistory.getUuidValue());
                    ps.setString(2, consolidatedId != null ? consolidatedId.getUuidValue() : null);
                    ps.setString(3, provider.convertInputStringData(nodeHash));
                    ps.setString(4, component);
                }

                @Override
                public boolean resultMustBe1() {
                    return true;
                }
            };

            UUID[] uuids = inserted.toArray(new UUID[inserted.size()]);
            // New rows are inserted in one batch, all tagged with this info's component.
            bu.execute(conn, INSERT, uuids);
        }

        if (!modified.isEmpty()) {
            BatchUpdate bu = new BatchUpdate() {
                @Override
                public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
                    UUID changeHistory = (UUID) arg;
                    String nodeHash = hashes.get(changeHistory);
                    UUID consolidatedId = migrationInfo.getConsolidatedId(changeHistory);
                    // Binding follows UPDATE: hash, consolidated id, then the history id used in
                    // the WHERE clause.
                    ps.setString(1, provider.convertInputStringData(nodeHash));
                    ps.setString(2, (consolidatedId != null) ? consolidatedId.getUuidValue() : null);
                    ps.setString(3, changeHistory.getUuidValue());
                }

                @Override
                public boolean resultMustBe1() {
                    return true;
                }
            };

            UUID[] uuids = modified.toArray(new UUID[modified.size()]);
            bu.execute(conn, UPDATE, uuids);
        }

        // Clears the pending hashes for the next round; the local hashes variable still refers to
        // the old map, which the return value counts.
        migrationInfo.reset();

        // Counts every pending id, including those whose hash was unchanged and so caused no
        // statement.
        return hashes.size();
    }

    /**
     * Fetches the consolidated ids of the {@link ChangeHistory} items of the given component that point to another {@link ChangeHistory} record.
     *
     * @param conn
     *            A connection resource
     * @param component
     *            the Component
     *
     * @return an instance of {@link MigrationInfo}, non-null.
     * @throws TeamRepositoryException
     */
    public MigrationInfo fetchMigrationInfo(Connection conn, final IComponentHandle component) throws TeamRepositoryException {
        // Builds a fresh MigrationInfo whose consolidatedIds come from the table; its hashes stay
        // null until something is recorded.
        StatementHandler<MigrationInfo> handler = new StatementHandler<MigrationInfo>(SELECT_CONSOLIDATED) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, component.getItemId().getUuidValue());
            }

            @Override
            public MigrationInfo processResultSet(ResultSet resultSet) throws SQLException {
                MigrationInfo info = new MigrationInfo(component);
                while (resultSet.next()) {
                    String changeHistory = resultSet.getString(1);
                    String consolidationTarget = resultSet.getString(2);
                    // The outer class may write the nested class's private map directly.
                    // SELECT_CONSOLIDATED guarantees the second column is non-null here.
                    info.consolidatedIds.put(UUID.valueOf(changeHistory), UUID.valueOf(consolidationTarget));
                }
                return info;
            }
        };
        return handler.runWithConnection(conn);
    }

    /**
     * Fetches the {@link HistoryGraphNode} hash for the requested {@link ChangeHistory}.
     *
     * @param connection
     *            a database connection, non-{@code null}
     * @param changeHistoryUUID
     *            the {@link ChangeHistory} ID, non-{@code null}
     * @return the {@link HistoryGraphNode} hash, or {@code null} if none is known
     * @throws TeamRepositoryException
     */
    public String fetchNodeHash(Connection connection, UUID changeHistoryUUID) throws TeamRepositoryException {
        // Single-key lookup through the cache; a history with no known hash is missing from the
        // result map, so null is returned.
        List<UUID> keys = Collections.singletonList(changeHistoryUUID);
        Map<UUID, String> result = MediatorUtil.getFromCache(this.cache, keys, connection);
        return result.get(changeHistoryUUID);
    }

    /**
     * Fetches the {@link HistoryGraphNode} hashes for the given {@link ChangeHistory} handles.
     *
     * @param connection
     *            a database connection, non-{@code null}
     * @param changeHistories
     *            {@link ChangeHistoryHandle} list
     * @return the {@link HistoryGraphNode} hashes keyed by {@link ChangeHistory} id.
     * @throws TeamRepositoryException
     */
    public Map<UUID, String> fetchNodeHashes(Connection connection, List<ChangeHistoryHandle> changeHistories) throws TeamRepositoryException {
        // Handles are reduced to item ids; the result map is keyed by these ids and leaves out
        // histories without a hash.
        List<UUID> ids = new ArrayList<>(changeHistories.size());
        for (ChangeHistoryHandle handle : changeHistories) {
            ids.add(handle.getItemId());
        }
        return MediatorUtil.getFromCache(this.cache, ids, connection);
    }

    /**
     * Get the corresponding hash for a given ChangeHistory.
     *
     * @param connection
     *            the connection to use
     * @param info
     *            the Migration info to use
     * @param changeHistory
     *            the requested ChangeHistory
     * @return the hash value, or {@code null} if none is known
     * @throws TeamRepositoryException
     */
    public String getGraphNodeHash(Connection connection, MigrationInfo info, ChangeHistoryHandle changeHistory)
            throws TeamRepositoryException {
        UUID key = changeHistory.getItemId();
        return getGraphNodeHash(connection, info, key);
    }

    /**
     * Get the corresponding hash for a given {@code changeHistoryId}.
     *
     * @param connection
     *            the connection to use
     * @param info
     *            the Migration info to use
     * @param changeHistoryId
     *            the requested {@code changeHistoryId}
     * @return the hash value, or {@code null} if none is known
     * @throws TeamRepositoryException
     */
    public String getGraphNodeHash(Connection connection, MigrationInfo info, UUID changeHistoryId)
            throws TeamRepositoryException {
        // Unsaved hashes in the MigrationInfo take precedence over the cache, so the current
        // round's recordings are visible before they are saved.
        if (info != null) {
            Map<UUID, String> hashes = info.getHashes();
            if (hashes != null && hashes.containsKey(changeHistoryId)) {
                return hashes.get(changeHistoryId);
            }
        }
        // Falls back to the cache, which loads the key through the connection when it is not
        // cached.
        Collection<UUID> keys = Collections.singletonList(changeHistoryId);
        Map<UUID, String> result = MediatorUtil.getFromCache(this.cache, keys, connection);
        return result.get(changeHistoryId);
    }

    /**
     * Fetches the change history hashes of the component of the given {@link MigrationInfo}.
     *
     * @param conn
     *            A connection resource
     * @param info
     *            A {@link MigrationInfo} for saving modified hashes before performing the fetch operation
     *
     * @return the stream of migrations
     * @throws TeamRepositoryException
     */
    public Merger.ScmIterator<Map.Entry<UUID, String>> getHistoryMigrationIterator(Connection conn,
            final MigrationInfo info) throws TeamRepositoryException {
        // Saves pending hashes first so that SELECT sees them; this also resets the info's pending
        // map.
        saveMigrationUpdates(conn, info);

        StatementHandler<Map.Entry<UUID, String>> handler = new StatementHandler<Map.Entry<UUID, String>>(SELECT) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                statement.setString(1, info.getComponent().getItemId().getUuidValue());
            }

            @Override
            public Map.Entry<UUID, String> processNextElement(ResultSet resultSet) throws SQLException {
                // The hash column value passes through convertOutputStringData, undoing the
                // conversion applied on insert.
                final UUID historyId = UUID.valueOf(resultSet.getString(1));
                final String nodeHash = cmpms.getDbProvider().convertOutputStringData(resultSet.getString(2));
                // Read-only entry for each row; setValue always throws
                // UnsupportedOperationException.
                return new Map.Entry<UUID, String>() {

                    @Override
                    public String setValue(String object) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public String getValue() {
                        return nodeHash;
                    }

                    @Override
                    public UUID getKey() {
                        return historyId;
                    }
                };
            }
        };

        // Rows are produced one at a time through processNextElement as the caller iterates.
        return handler.getIterator(conn);
    }

    /**
     * Loads ChangeSet entries for the given ChangeSet ids.
     *
     * @param connection
     *            connection to use
     * @param changeSets
     *            ChangeSet ids
     * @return mapping of ChangeSets to ChangeHistory entries. Non-{@code null}
     * @throws TeamRepositoryException
     */
    public Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>> getChangeHistoryEntries(Connection connection,
            Set<UUID> changeSets) throws TeamRepositoryException {
        final IDbProvider provider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        // An empty set returns an immutable empty map without running a query.
        if (changeSets.isEmpty()) {
            return Collections.emptyMap();
        }
        // More than 100 change sets are rejected, so callers must split larger sets into chunks.
        if (changeSets.size() > 100) {
            throw new IllegalArgumentException();
        }

        String queryString = SELECT_RECENT_ENTRIES;
        // One bind marker per change set. Example: 3 ids give "?, ?, ?" in the IN clause.
        StringBuilder inBuilder = new StringBuilder("?");
        for (int i = 1; i < changeSets.size(); i++) {
            inBuilder.append(", ?");
        }
        
        queryString = queryString.replace(CHANGESET_IN, inBuilder.toString());
        StatementHandler<Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>>> handler = new StatementHandler<Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>>>(
                queryString) {
            @Override
            public void setParameters(PreparedStatement statement) throws SQLException {
                int idx = 1;
                // The same set is iterated for binding as for the marker count, so every marker
                // gets exactly one id.
                for (UUID id : changeSets) {
                    statement.setString(idx++, id.getUuidValue());
                }
            }

            @Override
            public Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>> processResultSet(ResultSet resultSet)
                    throws SQLException, TeamRepositoryException {
                // Initial capacity of size × 4 / 3 lets the map hold one key per requested change
                // set under the default load factor without resizing.
                Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>> results = new HashMap<>(changeSets.size() * 4 / 3);

                while (resultSet.next()) {
                    // Columns follow SELECT_RECENT_ENTRIES: creation date, creator id, change set
                    // id, node hash.
                    Timestamp timestamp = provider.getTimestamp(resultSet, 1);
                    UUID createdBy = UUID.valueOf(resultSet.getString(2));
                    UUID changeSetId = UUID.valueOf(resultSet.getString(3));
                    String hash = provider.convertOutputStringData(resultSet.getString(4));
                    // A change set may appear in several histories, so each change set collects a
                    // list of entries, each paired with the node hash of its owning history.
                    List<Map.Entry<String, ChangeHistoryEntry>> entries = results.get(changeSetId);
                    if (entries == null) {
                        entries = new ArrayList<Map.Entry<String,ChangeHistoryEntry>>();
                        results.put(changeSetId, entries);
                    }
                    // The entry holds handles built from ids alone, with no state id, plus the
                    // creation date from the row.
                    ChangeHistoryEntry entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
                    entry.setChangeSet((IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(changeSetId, null));
                    entry.setCreatedBy((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(createdBy, null));
                    entry.setCreationDate(timestamp);

                    entries.add(new HistoricEntryUtils.MapEntry(hash, entry));
                }

                return results;
            }
        };
        return handler.runWithConnection(connection);
    }

    /**
     * Returns an iterator for the HGN_MIGRATION table that is suitable for validation.
     */
    public Merger.ScmIterator<MigrationInfo> getValidationIterator(Connection conn) throws TeamRepositoryException {
        // The provider kind picks the query; on Derby a non-null componentIds set also signals
        // that rows must be filtered in Java.
        final IDbProvider provider = RepositoryDatabase.getCurrentDatabase().getDbProvider();

        String query = null;
        final Set<UUID> componentIds;
        // kind 6 is Derby
        if (DBProviderUtil.getKind(provider) == DBProviderUtil.KIND_DERBY) {
            query = SELECT_FOR_VALIDATION_DERBY;
            // Records components already returned, so that later rows for the same component can
            // be skipped.
            componentIds = new HashSet<UUID>();
        } else {
            query = SELECT_FOR_VALIDATION;
            componentIds = null;
        }

        // Each row becomes its own MigrationInfo with one pending hash and a component handle
        // built from the row's component id.
        StatementHandler<MigrationInfo> handler = new StatementHandler<MigrationInfo>(query) {
            @Override
            public MigrationInfo processNextElement(ResultSet resultSet) throws SQLException {
                UUID changeHistoryId = UUID.valueOf(resultSet.getString(1));
                UUID componentId = UUID.valueOf(resultSet.getString(2));
                String nodeHash = cmpms.getDbProvider().convertOutputStringData(resultSet.getString(3));
                ComponentHandle componentHandle = ScmFactory.eINSTANCE.createComponentHandle();
                componentHandle.setItemId(componentId);
                MigrationInfo info = new MigrationInfo(componentHandle);
                // reset is needed because a new MigrationInfo has a null hash map.
                info.reset();
                info.getHashes().put(changeHistoryId, nodeHash);
                return info;
            }
        };

        // On other providers the SQL already keeps one row per component, so the iterator is
        // returned as is.
        if (componentIds == null) {
            return handler.getIterator(conn);
        } else {
            // Derby: keep only the first (highest ranked) row per component
            final Merger.ScmIterator<MigrationInfo> iterator = handler.getIterator(conn);
            return new Merger.ScmIterator<MigrationInfo>() {

                // Look-ahead slot filled by hasNext and cleared by next, so repeated hasNext calls
                // do not consume rows.
                private MigrationInfo next = null;

                @Override
                public boolean hasNext(int desiredMax) throws TeamRepositoryException {
                    if (next != null) {
                        return true;
                    }
                    // Skips rows whose component was already returned. Since the Derby query
                    // orders by rank descending, the first row kept per component has its highest
                    // rank. Example: rows C/rank 9, D/rank 7, C/rank 5 yield C/9 and then D/7.
                    do {
                        if (!iterator.hasNext(desiredMax)) {
                            next = null;
                            return false;
                        }
                        next = iterator.next(desiredMax);
                    } while (!componentIds.add(next.getComponent().getItemId()));
                    return true;
                }

                @Override
                public MigrationInfo next(int desiredMax) throws TeamRepositoryException {
                    // next goes through hasNext, so it also works without a prior hasNext call,
                    // and it throws NoSuchElementException when the rows run out.
                    if (hasNext(desiredMax)) {
                        MigrationInfo result = next;
                        next = null;
                        return result;
                    } else {
                        throw new NoSuchElementException();
                    }
                }

                @Override
                public void close() throws TeamRepositoryException {
                    // Closing the wrapper closes the underlying statement iterator.
                    iterator.close();
                }

            };
        }
    }
}
