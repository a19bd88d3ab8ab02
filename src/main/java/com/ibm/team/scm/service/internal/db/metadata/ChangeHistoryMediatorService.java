/*
 * Reads change-history data straight from the relational tables behind change sets and change
 * histories, using SQL built from table and column names that the constructor resolves once
 * through the mapping service. Callers pass an open JDBC connection. Each query method runs its
 * SQL, walks the result set, turns raw UUID strings into handles or model objects, and closes its
 * JDBC resources before returning; a SQLException is logged and rethrown as
 * InternalRepositoryException. Predecessor lookups follow the previous-history link in batches of
 * self-joins. The other queries pass lists of history or item ids through QueryByBlocksFactory,
 * giving it a query prefix that ends in IN, the list values and a suffix.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * This class is responsible for retrieving the predecessors in the change history of a 
 * workspace/stream and determining the latest state of items affected by a workspace/stream
 * change history.
 *
 */
public class ChangeHistoryMediatorService extends MediatorServiceDelegator implements
        IChangeHistoryMediatorService {

    // The log for this class.
    static final Log logger = LogFactory.getLog(ChangeHistoryMediatorService.class);

    // Column definitions.
    private final String CHANGE_BEFORE_COL;
    /**
     * Like the other column fields, filled once in the constructor from an EMF feature path rooted
     * at the change set or change history item type, so the SQL in this class always uses the
     * database names the mapping service assigns.
     */
    private final String CHANGE_AFTER_COL;
    private final String MERGE_STATE_COL;
    private final String CHANGE_ID_COL;
    private final String CHANGE_ITEM_ID_COL;
    /**
     * Holds the reference discriminator column of a change's item reference, an integer that
     * retrieveLatestStateForAllItemsIn maps back to an ItemType through ItemTypesToDBIDs.
     */
    private final String CHANGE_ITEM_TYPE_COL;
    private final String MERGE_STATE_ID_COL;
    /**
     * Position of an entry within a change history's recent entries list; a higher position is
     * taken as the later entry, since retrieveLatestStateForAllItemsIn keeps the maximum per item
     * and the affecting queries sort on it.
     */
    private final String CHANGE_HISTORY_RECENT_POSITION_COL;
    private final String MERGE_STATE_POSITION_COL;
    private final String CHANGE_SET_ITEM_ID_COL;
    /**
     * Change set item id stored on a recent entry; every join from recent entries to changes or
     * change sets in this class goes through this column.
     */
    private final String CHE_CHANGE_SET_ITEM_ID_COL;
    private final String ACTIVE_COL;
    private final String CHANGE_PARENT_ID_COL;
    private final String MERGE_STATE_PARENT_ID_COL;
    private final String CHANGE_HISTORY_RECENT_PARENT_ID_COL;
    private final String CHANGESET_STATE_ID_COL;
    private final String CHANGE_HISTORY_RECENT_CREATED_BY_ITEM_ID_COL;
    private final String CHANGE_HISTORY_RECENT_CREATION_DATE_COL;
    /**
     * Item id of a change history row, compared in retrieveChangeHistories against the predecessor
     * link of the previous alias.
     */
    private final String CHANGE_HISTORY_ITEM_ID;
    /**
     * Predecessor link of a change history row; retrieveChangeHistories chains left outer
     * self-joins over it.
     */
    private final String CHANGE_HISTORY_PREVIOUS_ID;
    /**
     * Cached configuration item id of a change history; in the up-to-configuration walk, a
     * non-null value stops the walk.
     */
    private final String CHANGE_HISTORY_CONFIG_ID;

    // Table definitions.
    private final String RECENT_ENTRIES_TABLE;
    /**
     * Qualified table names, also resolved in the constructor; the changes and merges tables are
     * child tables reached through their parent-key columns.
     */
    private final String CHANGES_TABLE;
    private final String CHANGE_SET_TABLE;
    private final String MERGES_TABLE;
    private final String CHANGE_HISTORY_TABLE;
    
    /**
     * True when the database provider stores timestamps as long values, which changes how
     * retrieveChangeEntriesAffecting reads the creation date column.
     */
    private final boolean timestampsAreLongs;

    /**
     * Resolves every column and table name once, so the query methods only concatenate strings;
     * baseService is handed to MediatorServiceDelegator.
     */
    public ChangeHistoryMediatorService(IComponentMetadataProviderManagerService cmpms,
            IMappingService mappingService, IMediatorService baseService)
            throws InternalRepositoryException {
        super(baseService);
        ScmPackage pkg = ScmPackage.eINSTANCE;
        RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
        EClass csetCls = pkg.getChangeSet();
        ItemType csetType = ItemUtil.itemTypeFor(csetCls);
        EClass chCls = pkg.getChangeHistory();
        ItemType chType = ItemUtil.itemTypeFor(chCls);
        // Each of these paths starts at the change set type and passes through its changes list,
        // so the names address columns of the changes child table, or of its merges table for
        // merge paths, matching the c and ms aliases used in the queries.
        CHANGE_BEFORE_COL = mappingService.getColumnDbNameForPath(csetType, new EStructuralFeature[] {
                pkg.getChangeSet_Changes(), pkg.getChange_Before() });
        CHANGE_AFTER_COL = mappingService.getColumnDbNameForPath(csetType, new EStructuralFeature[] {
                pkg.getChangeSet_Changes(), pkg.getChange_After() });
        MERGE_STATE_COL = mappingService.getColumnDbNameForPath(csetType, new EStructuralFeature[] {
                pkg.getChangeSet_Changes(), pkg.getChange_Merges(), pkg.getMergeState_State() });
        CHANGE_ID_COL = mappingService.getColumnDbNameForPath(csetType, new EStructuralFeature[] {
                pkg.getChangeSet_Changes(), rpkg.getHelper_InternalId() });
        CHANGE_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[] { pkg.getChangeSet_Changes(),
                        pkg.getChange_Item(), rpkg.getItemHandle_ItemId() });
        // The change's item reference can point at several item types, so its map is cast to
        // FeatureMap to reach the discriminator column that records the referenced item's type.
        CHANGE_ITEM_TYPE_COL = ((FeatureMap)
                mappingService.getMapForPath(csetType,
                new EStructuralFeature[] { pkg.getChangeSet_Changes(), pkg
                        .getChange_Item() })).getReferenceDiscriminatorColumn().getDbName();
        MERGE_STATE_ID_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[] { pkg.getChangeSet_Changes(),
                        pkg.getChange_Merges(), rpkg.getHelper_InternalId() });
        // Position and parent-key columns belong to child tables, so they are read from the
        // ChildTableMap behind the feature's map instead of through a column path.
        CHANGE_HISTORY_RECENT_POSITION_COL = ((ChildTableMap)
                mappingService.getMapForPath(chType, new EStructuralFeature[] {
                        pkg.getChangeHistory_RecentEntries() }).getTableMap())
                        .getPositionColumn().getDbName();
        MERGE_STATE_POSITION_COL = ((ChildTableMap)
                mappingService.getMapForPath(csetType, new EStructuralFeature[] {
                        pkg.getChangeSet_Changes(), pkg.getChange_Merges() }).getTableMap())
                        .getPositionColumn().getDbName();
        CHANGE_SET_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[] { rpkg.getItemHandle_ItemId() });
        CHE_CHANGE_SET_ITEM_ID_COL = mappingService.getColumnDbNameForPath(chType,
                new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries(),
                        pkg.getChangeHistoryEntry_ChangeSet(),
                        rpkg.getItemHandle_ItemId() });
        ACTIVE_COL = mappingService.getColumnDbNameForPath(csetType, new EStructuralFeature[] {
                pkg.getChangeSet_Active() });
        CHANGE_PARENT_ID_COL = ((ChildTableMap)
                mappingService.getMapForPath(csetType, new EStructuralFeature[] {
                        pkg.getChangeSet_Changes() }).getTableMap()).getParentKeyColumn().getDbName();
        MERGE_STATE_PARENT_ID_COL = ((ChildTableMap)
                mappingService.getMapForPath(csetType, new EStructuralFeature[] {
                        pkg.getChangeSet_Changes(), pkg.getChange_Merges() }).getTableMap())
                        .getParentKeyColumn().getDbName();
        CHANGE_HISTORY_RECENT_PARENT_ID_COL = ((ChildTableMap)
                mappingService.getMapForPath(chType, new EStructuralFeature[] {
                        pkg.getChangeHistory_RecentEntries() }).getTableMap()).getParentKeyColumn()
                        .getDbName();
        CHANGESET_STATE_ID_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[] { rpkg.getItemHandle_StateId() });
        CHANGE_HISTORY_RECENT_CREATED_BY_ITEM_ID_COL = mappingService.getColumnDbNameForPath(
                chType, new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries(),
                        pkg.getChangeHistoryEntry_CreatedBy(), rpkg.getItemHandle_ItemId() });
        CHANGE_HISTORY_RECENT_CREATION_DATE_COL = mappingService.getColumnDbNameForPath(chType,
                new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries(),
                        pkg.getChangeHistoryEntry_CreationDate() });
        CHANGE_HISTORY_ITEM_ID = mappingService.getColumnDbNameForPath(chType,
                new EStructuralFeature[] { rpkg.getItemHandle_ItemId() });
        CHANGE_HISTORY_CONFIG_ID = mappingService.getColumnDbNameForPath(chType,
                new EStructuralFeature[] {
                        pkg.getChangeHistory_CachedConfiguration(),
                        rpkg.getItemHandle_ItemId() });
        CHANGE_HISTORY_PREVIOUS_ID = mappingService.getColumnDbNameForPath(chType,
                new EStructuralFeature[] {
                        pkg.getChangeHistory_Previous(),
                        rpkg.getItemHandle_ItemId() });

        // Table initialization.
        RECENT_ENTRIES_TABLE = mappingService.getMapForPath(chType,
                new EStructuralFeature[] { pkg.getChangeHistory_RecentEntries() })
                .getTableMap().getQualifiedName();
        CHANGES_TABLE = mappingService.getMapForPath(csetType, new EStructuralFeature[] { pkg
                .getChangeSet_Changes() }).getTableMap().getQualifiedName();
        CHANGE_SET_TABLE = mappingService.getTableMapFor(csetType).getQualifiedName();
        MERGES_TABLE = mappingService.getMapForPath(csetType, new EStructuralFeature[] {
                pkg.getChangeSet_Changes(), pkg.getChange_Merges() }).getTableMap()
                .getQualifiedName();
        CHANGE_HISTORY_TABLE = mappingService.getTableMapFor(chType).getQualifiedName();
        
        // Read once here so every row of retrieveChangeEntriesAffecting uses the same conversion.
        this.timestampsAreLongs = cmpms.getDbProvider().storesLongsForTimestamps();
    }

    /**
     * Returns the change sets in the given change histories that change itemHandle, ordered first
     * by the history's index in eraHandles and then by descending recent-entry position. For
     * example, with eraHandles [A, B] and matching rows (B, 3), (A, 1), (A, 5), the result lists
     * the change sets of (A, 5), (A, 1) and (B, 3) in that order. Each handle carries the state id
     * read from the change set table.
     */
    public List<ChangeSetHandle> retrieveChangeSetsAffecting(final Connection conn,
            final List<ChangeHistoryHandle> eraHandles,
            final IVersionableHandle itemHandle) throws InternalRepositoryException {
        // The SQL ends in IN so QueryByBlocksFactory can append the history id list, binding the
        // item id as the single leading parameter. Changes join to their change set and then to
        // every recent entry naming that change set, so a change set listed in several histories
        // yields one row per history.
        final String selectChangesBeforeParamList =
            new StringBuilder("SELECT chr.").append(
            CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(", chr.")
                .append(CHANGE_HISTORY_RECENT_POSITION_COL)
                .append(", cs.").append(CHANGE_SET_ITEM_ID_COL)
                .append(", cs.").append(CHANGESET_STATE_ID_COL)
                .append("  FROM ").append(CHANGES_TABLE)
                .append(" c").append("  JOIN ").append(CHANGE_SET_TABLE)
                .append(" cs").append("       ON c.").append(
            CHANGE_PARENT_ID_COL).append(" = cs.").append(
            CHANGE_SET_ITEM_ID_COL).append("  JOIN ").append(RECENT_ENTRIES_TABLE)
                .append(" chr").append("       ON cs.").append(CHANGE_SET_ITEM_ID_COL)
                .append(" = chr.").append(CHE_CHANGE_SET_ITEM_ID_COL)
                .append(" WHERE c.").append(CHANGE_ITEM_ID_COL).append(" = ?")
                .append("   AND chr.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL)
                .append(" IN ").toString();
        // History ids in eraHandles order become the values of the IN list.
        String[] rawChangeHistoryItemIds = new String[eraHandles.size()];
        for(int i=0; i < rawChangeHistoryItemIds.length; i++) {
            ChangeHistoryHandle handle = eraHandles.get(i);
            rawChangeHistoryItemIds[i] = handle.getItemId().getUuidValue();
        }
        // Each row is an Object array of history id (replaced by its index below), position,
        // change set item id and change set state id.
        final List rows = new ArrayList();
        ResultSet rs = null;
        try {
            rs = QueryByBlocksFactory.exec(conn, selectChangesBeforeParamList,
                                           new String[]{itemHandle.getItemId().getUuidValue()},
                                           rawChangeHistoryItemIds,
                                           "");
            while(rs.next())
            {
                String raw_change_history_item_id = rs.getString(1);
                int position = rs.getInt(2);
                String raw_change_set_item_id = rs.getString(3);
                String raw_change_set_state_id = rs.getString(4);
                Object[] row = new Object[] {raw_change_history_item_id, new Integer(position),
                        (Object) UUID.valueOf(raw_change_set_item_id),
                        (Object) UUID.valueOf(raw_change_set_state_id)};
                rows.add(row);
            }
            // Closed and nulled on success so the finally block closes only after a failure, where
            // a close error is logged instead of hiding the first exception.
            rs.close();
            rs = null;
        } catch(SQLException e) {
            logger.error(LogMessageUtil.getSQLEMessage(), e);
            throw new InternalRepositoryException(e);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch(SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
        // Maps each history id to its index in eraHandles; if an id occurs twice, put overwrites
        // it and the later index wins.
        final Map eraIndex = new HashMap();
        int ndx = 0;
        for (Iterator i = eraHandles.iterator(); i.hasNext();) {
            ChangeHistoryHandle handle = (ChangeHistoryHandle)i.next();
            eraIndex.put(handle.getItemId().getUuidValue(), new Integer(ndx++));
        }
        // Replace the item id by the "order" index on the same row for sorting.
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            String changeHistoryItemIdValue = (String)row[0];
            Integer index = (Integer) eraIndex.get(changeHistoryItemIdValue);
            row[0] = index;
        }
        // Rows from earlier eraHandles entries come first; ties within one history are broken by
        // position as described inside.
        Comparator cmp = new Comparator() {
            public int compare(Object o1, Object o2) {
                Object[] row1 = (Object[])o1;
                Object[] row2 = (Object[])o2;
                Comparable row1col1 = (Comparable)row1[0];
                Comparable row2col1 = (Comparable)row2[0];
                int diff = row1col1.compareTo(row2col1);
                if(diff != 0) {
                    return diff;
                }
                Comparable row1col2 = (Comparable)row1[1];
                Comparable row2col2 = (Comparable)row2[1];
                // want descending order in column 2
                diff = row2col2.compareTo(row1col2);
                return diff;
            }
        };
        Collections.sort(rows, cmp);
        // Handles are appended in sorted order, so the returned list keeps that ordering.
        List<ChangeSetHandle> history = new ArrayList<ChangeSetHandle>(rows.size());
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            UUID changeSetItemId = (UUID)row[2];
            UUID changeSetStateId = (UUID)row[3];
            ChangeSetHandle handle = (ChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(changeSetItemId, changeSetStateId);
            history.add(handle);
        }
        return history;
    }

    /**
     * Same query shape, join and ordering as retrieveChangeSetsAffecting, but reads the recent
     * entry's creator and creation date instead of the change set state id and returns new
     * ChangeHistoryEntry objects built from them.
     */
    public List<ChangeHistoryEntry> retrieveChangeEntriesAffecting(final Connection conn,
            final List<ChangeHistoryHandle> eraHandles,
            final IVersionableHandle itemHandle) throws InternalRepositoryException {
        final String selectChangesBeforeParamList =
            new StringBuilder("SELECT chr.").append(
            CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(", chr.")
                .append(CHANGE_HISTORY_RECENT_POSITION_COL)
                .append(", cs.").append(CHANGE_SET_ITEM_ID_COL).append(",")
                        .append("         chr.").append(CHANGE_HISTORY_RECENT_CREATED_BY_ITEM_ID_COL)
                        .append(", chr.").append(CHANGE_HISTORY_RECENT_CREATION_DATE_COL)
                .append("  FROM ").append(CHANGES_TABLE)
                .append(" c").append("  JOIN ").append(CHANGE_SET_TABLE)
                .append(" cs").append("       ON c.").append(
            CHANGE_PARENT_ID_COL).append(" = cs.").append(
            CHANGE_SET_ITEM_ID_COL).append("  JOIN ").append(RECENT_ENTRIES_TABLE)
                .append(" chr").append("       ON cs.").append(CHANGE_SET_ITEM_ID_COL)
                .append(" = chr.").append(CHE_CHANGE_SET_ITEM_ID_COL)
                .append(" WHERE c.").append(CHANGE_ITEM_ID_COL).append(" = ?")
                .append("   AND chr.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL)
                .append(" IN ").toString();
        // History ids in eraHandles order become the values of the IN list, with the item id bound
        // before them.
        String[] rawChangeHistoryItemIds = new String[eraHandles.size()];
        for(int i=0; i < rawChangeHistoryItemIds.length; i++) {
            ChangeHistoryHandle handle = eraHandles.get(i);
            rawChangeHistoryItemIds[i] = handle.getItemId().getUuidValue();
        }
        final List rows = new ArrayList();
        ResultSet rs = null;
        try {
            rs = QueryByBlocksFactory.exec(conn, selectChangesBeforeParamList,
                                           new String[]{itemHandle.getItemId().getUuidValue()},
                                           rawChangeHistoryItemIds,
                                           "");
            while(rs.next())
            {
                String raw_change_history_item_id = rs.getString(1);
                int position = rs.getInt(2);
                String raw_change_set_item_id = rs.getString(3);
                String raw_contributor_item_id = rs.getString(4);
                Timestamp timestamp;
                // With longs, the stored value goes to the Timestamp(long) constructor, which
                // treats it as milliseconds since the epoch; otherwise the driver's getTimestamp
                // is used.
                if (timestampsAreLongs) {
                    timestamp = new Timestamp(rs.getLong(5));            
                } else {
                    timestamp = rs.getTimestamp(5);
                }
                Object[] row = new Object[] {raw_change_history_item_id, new Integer(position),
                        (Object) UUID.valueOf(raw_change_set_item_id),
                        (Object) UUID.valueOf(raw_contributor_item_id),
                        (Object) timestamp};
                rows.add(row);
            }
            rs.close();
            rs = null;
        } catch(SQLException e) {
            logger.error(LogMessageUtil.getSQLEMessage(), e);
            throw new InternalRepositoryException(e);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch(SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
        // Same index-and-sort step as in retrieveChangeSetsAffecting: earlier histories first,
        // higher positions first within a history.
        final Map eraIndex = new HashMap();
        int ndx = 0;
        for (Iterator i = eraHandles.iterator(); i.hasNext();) {
            ChangeHistoryHandle handle = (ChangeHistoryHandle)i.next();
            eraIndex.put(handle.getItemId().getUuidValue(), new Integer(ndx++));
        }
        // Replace the item id by the "order" index on the same row for sorting.
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            String changeHistoryItemIdValue = (String)row[0];
            Integer index = (Integer) eraIndex.get(changeHistoryItemIdValue);
            row[0] = index;
        }
        Comparator cmp = new Comparator() {
            public int compare(Object o1, Object o2) {
                Object[] row1 = (Object[])o1;
                Object[] row2 = (Object[])o2;
                Comparable row1col1 = (Comparable)row1[0];
                Comparable row2col1 = (Comparable)row2[0];
                int diff = row1col1.compareTo(row2col1);
                if(diff != 0) {
                    return diff;
                }
                Comparable row1col2 = (Comparable)row1[1];
                Comparable row2col2 = (Comparable)row2[1];
                // want descending order in column 2
                diff = row2col2.compareTo(row1col2);
                return diff;
            }
        };
        Collections.sort(rows, cmp);
        List<ChangeHistoryEntry> history = new ArrayList<ChangeHistoryEntry>(rows.size());
        for(Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            UUID changeSetItemId = (UUID)row[2];
            ChangeHistoryEntry entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
            // Change set and contributor handles get a null state id, because this query reads
            // only their item ids.
            ChangeSetHandle cs = (ChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(changeSetItemId, null);
            entry.setChangeSet(cs);
            UUID contributorId = (UUID)row[3];
            IContributorHandle contributor = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorId, null);
            entry.setCreatedBy(contributor);
            Timestamp creationDate = (Timestamp)row[4];
            entry.setCreationDate(creationDate);
            history.add(entry);
        }
        return history;
    }    
    
    /**
     * A limit of -1 means no limit: the walk follows previous links until the chain ends.
     */
    public ChangeHistoryHandle[] retrieveAllPredecessors(Connection conn, ChangeHistoryHandle history) throws InternalRepositoryException {
         return retrieveChangeHistories(conn, history, null, -1);
    }
    /**
     * config is an in-out array with exactly one slot: retrieveChangeHistories clears it and, if
     * the walk reaches a history with a cached configuration, stores a handle to that
     * configuration there. A null array or any other length throws IllegalArgumentException.
     */
    public ChangeHistoryHandle[] retrieveAllPredecessorsUpToConfiguration(Connection conn, ChangeHistoryHandle history, ConfigurationHandle[] config) throws InternalRepositoryException {
        if(config == null || config.length != 1)
            throw new IllegalArgumentException();
        return retrieveChangeHistories(conn, history, config, -1);
    }
    /**
     * Returns at most limit handles, starting with history itself, from a single query whose join
     * depth equals limit.
     */
    public ChangeHistoryHandle[] retrieveAllPredecessorsToLimit(Connection conn, ChangeHistoryHandle history, int limit) throws InternalRepositoryException {
        return retrieveChangeHistories(conn, history, null, limit);
    }
    /**
     * Walks the predecessor chain starting with ch itself and returns the handles in chain order.
     * In configuration mode the walk stops at the first history whose cached configuration column
     * is non-null; that history is not added, and its configuration goes into configHandle[0]. In
     * limit mode only the first batch is read. Otherwise batches repeat until a previous link is
     * null.
     */
    private ChangeHistoryHandle[] retrieveChangeHistories(Connection conn, ChangeHistoryHandle ch, ConfigurationHandle[] configHandle, int limit) throws InternalRepositoryException {
        StringBuilder select = new StringBuilder("SELECT ");
        boolean stopAtConfig, stopAtLimit = false;
        // Without a limit, five histories are joined per round trip; with one, the join depth
        // equals the limit so one query covers it.
        int batchSize = limit == -1 ? 5 : limit;

        if(configHandle == null) {
            stopAtConfig = false;
            if(limit != -1)
                stopAtLimit = true;
        }
        else {
            stopAtConfig = true;
            // Cleared first so the caller sees null when the walk ends without meeting a cached
            // configuration.
            configHandle[0] = null;
        }
        // Select list: for each alias historyN its item id, followed by its config id in
        // configuration mode, so columns alternate id, config, id, config when that mode is on.
        for(int i = 0; i != batchSize; i++) {
            String history = new StringBuilder("history").append(Integer.toString(i)).toString();
            if(i != 0)
                select.append(',');
            select.append(new StringBuilder(history).append(".").append(CHANGE_HISTORY_ITEM_ID).toString());
            if(stopAtConfig)
                select.append(new StringBuilder(", ").append(history).append(".").append(CHANGE_HISTORY_CONFIG_ID).toString());
        }
        // The last alias's previous id is read as the start of the next batch.
        select.append(new StringBuilder(", history").append(Integer.toString(batchSize - 1)).append(".").append(CHANGE_HISTORY_PREVIOUS_ID).toString());
        select.append(" FROM ");
        // history0 is the starting row and each later alias is left-joined to the predecessor of
        // the one before it, so a chain shorter than the batch gives null columns rather than no
        // row. With batchSize 3: history0 join history1 on history0.previous = history1.id join
        // history2 on history1.previous = history2.id.
        for(int i = 0; i != batchSize; i++) {
            String history = new StringBuilder("history").append(Integer.toString(i)).toString();
            if(i != 0)
                select.append(" left outer join ");
            select.append(new StringBuilder(CHANGE_HISTORY_TABLE).append(" ").append(history).toString());
            if(i != 0)
                select.append(new StringBuilder(" on history").append(Integer.toString(i-1)).append(".").append(CHANGE_HISTORY_PREVIOUS_ID).append("=").append(history).append(".").append(CHANGE_HISTORY_ITEM_ID).toString());
        }
        select.append(new StringBuilder(" WHERE history0.").append(CHANGE_HISTORY_ITEM_ID).append("=?").toString());

        List changeHistories = new ArrayList();
        ScmFactory sf = ScmFactory.eINSTANCE;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The statement is prepared once and rebound each round with nextStart, which begins
            // at ch and moves to the last alias's previous id after each full batch.
            String nextStart = ch.getItemId().getUuidValue();
            ps = conn.prepareStatement(select.toString());
            boolean finished = false;
            while(true) {
                ps.setString(1, nextStart);
                rs = ps.executeQuery();
                // The WHERE clause fixes history0 to one item id, so exactly one row is expected;
                // no row means the start id matched nothing, and that is raised as
                // InternalRepositoryException.
                if(!rs.next()) {
                    InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result");
                    logger.error(LogMessageUtil.getIREMessage(), ire);
                    throw ire;
                }
                // param tracks the next column and advances one or two per alias depending on the
                // mode, so after a loop that ran to the end it points at the previous-id column.
                int param = 1;
                for(int i = 0; i != batchSize; i++) {
                    String change_history = rs.getString(param++);
                    // A null id means the left joins found no further predecessor inside this
                    // batch.
                    if(change_history == null) {
                        finished = true;
                        break;
                    }
                    if(stopAtConfig) {
                        String config = rs.getString(param++);
                        // A history carrying a configuration ends the walk before it is added to
                        // the result.
                        if(config != null) {
                            ConfigurationHandle c = sf.createConfigurationHandle();
                            c.setItemId(UUID.valueOf(config));
                            configHandle[0] = c;
                            finished = true;
                            break;
                        }
                    }
                    ChangeHistoryHandle chh = sf.createChangeHistoryHandle();
                    chh.setItemId(UUID.valueOf(change_history));
                    changeHistories.add(chh);
                }
                // A limited walk never issues a second query, even if the chain continues.
                if(stopAtLimit)
                    finished = true;
                if(!finished) {
                    // Example: an unlimited walk over histories A through G. The first round
                    // returns A to E and E's previous id F; the second round from F returns F and
                    // G, then a null id ends it, giving seven handles.
                    nextStart = rs.getString(param++);
                    if(nextStart == null)
                        finished = true;
                }
                // A second row would mean the start id matched several rows; it is treated as an
                // error.
                if(rs.next()) {
                    InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result");
                    logger.error(LogMessageUtil.getIREMessage(), ire);
                    throw ire;
                }
                // Nulled after closing so the finally block does not close the result set or
                // statement again.
                rs.close();
                rs = null;
                if(finished) {
                    ps.close();
                    ps = null;
                    break;
                }
            }
        } catch(SQLException e) {
            logger.error(LogMessageUtil.getSQLEMessage(), e);
            throw new InternalRepositoryException(e);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch(SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
            if(ps != null) {
                try {
                    ps.close();
                    ps = null;
                } catch(SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
        return (ChangeHistoryHandle[])changeHistories.toArray(new ChangeHistoryHandle[changeHistories.size()]);
    }

    /**
     * For every item changed in any of the given histories, returns one handle carrying the after
     * state of its latest change. Within a history, latest means the highest recent-entry
     * position; across histories, one earlier in the array takes precedence over later ones.
     * Deleted items, meaning a null after state, are left out unless includeDeleted is set, in
     * which case they come back with a null state id. The order of the returned array follows a
     * HashMap and is not defined.
     */
    public IVersionableHandle[] retrieveLatestStateForAllItemsIn(final Connection conn,
            final ChangeHistoryHandle[] histories,
            final boolean includeDeleted) throws InternalRepositoryException {

        // The subquery aliased ordered finds, per item and history, the highest position among
        // recent entries whose change set changes that item; the outer query joins back on item,
        // history and position to read the after state and the item type discriminator of that
        // change.
        final String selectStatesQueryBefore =
            new StringBuilder("SELECT  recent.").append(
            CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(", changes.")
                .append(CHANGE_ITEM_ID_COL).append(", changes.")
                .append(CHANGE_AFTER_COL).append(", changes.")
                .append(CHANGE_ITEM_TYPE_COL).append(" ")
            .append("FROM").append("  ").append(RECENT_ENTRIES_TABLE).append(" recent, ")
                .append(CHANGES_TABLE).append(" changes,")
            .append("  (SELECT").append("     changes.").append(CHANGE_ITEM_ID_COL).append(" AS itemid,")
                .append("     recent.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(" AS historyid,")
            .append("     max(recent.").append(CHANGE_HISTORY_RECENT_POSITION_COL).append(") AS position").append("   FROM")
            .append("     ").append(RECENT_ENTRIES_TABLE).append(" recent, ").append(CHANGES_TABLE).append(" changes").append("   WHERE")
                .append("     recent.").append(CHE_CHANGE_SET_ITEM_ID_COL).append(" = changes.").append(CHANGE_PARENT_ID_COL)
                .append("     AND recent.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(" IN ").toString();

        // Suffix placed after the IN list: it closes the subquery with its GROUP BY and adds the
        // join conditions back to that subquery's rows.
        final String selectStatesQueryAfter =
            new StringBuilder("   GROUP BY     changes.").append(CHANGE_ITEM_ID_COL).append(",")
            .append("     recent.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL).append(") ordered ")
            .append("WHERE").append("  recent.").append(CHE_CHANGE_SET_ITEM_ID_COL)
                .append(" = changes.").append(CHANGE_PARENT_ID_COL)
                .append(" AND").append("  ordered.itemid = changes.")
                .append(CHANGE_ITEM_ID_COL)
                .append(" AND").append("  ordered.position = recent.").append(CHANGE_HISTORY_RECENT_POSITION_COL)
                .append(" AND").append("  ordered.historyid = recent.").append(CHANGE_HISTORY_RECENT_PARENT_ID_COL).toString();

        // Filled from the last index down, so for a history listed twice the smaller index is the
        // one left in historyOrder.
        String[] historyUUIDs = new String[histories.length];
        // Capacity is sized from length / 0.75 so the map can hold every history without growing.
        final Map historyOrder = new HashMap((int) ((double) histories.length / 0.75));
        for(int i=histories.length - 1; i >= 0; i--) {
            historyUUIDs[i] = histories[i].getItemId().getUuidValue();
            historyOrder.put(historyUUIDs[i], new Integer(i));
        }
        ResultSet rs = null;
        try {
            rs = QueryByBlocksFactory.exec(conn, selectStatesQueryBefore, null,
                                           historyUUIDs,
                                           selectStatesQueryAfter);
            // itemIdtoChangeHistoryMap keeps, per item, the index of the history whose row was
            // taken; latestStatesMap keeps the handle chosen for that item.
            Map itemIdtoChangeHistoryMap = new HashMap();
            Map latestStatesMap = new HashMap();
            while(rs.next())
            {
                String change_history = rs.getString(1);
                String item_id = rs.getString(2);
                Integer my_order = (Integer) historyOrder.get(change_history);

                Integer existingHistory;
                // A row from a later history than the one already recorded is skipped, so the
                // outcome does not depend on row order. Example with [H0, H1]: if item X's row
                // from H1 arrives first it is recorded under index 1 and then replaced by X's row
                // from H0 under index 0; if the H0 row comes first, the H1 row is skipped. A row
                // with an equal index replaces the earlier one.
                if ((existingHistory = (Integer) itemIdtoChangeHistoryMap.get(item_id)) != null) {
                    if (existingHistory.intValue() < my_order.intValue()) {
                        continue;
                    }
                }
                itemIdtoChangeHistoryMap.put(item_id, my_order);

                String after_state = rs.getString(3);
                // A deletion removes any handle already chosen but leaves the index recorded, so
                // rows from later histories still cannot bring the item back.
                if(after_state == null && ! includeDeleted) {
                    latestStatesMap.remove(item_id);
                    continue;
                }
                int type = rs.getInt(4);
                // The discriminator integer selects the concrete item type, so each handle is
                // created with the type of the item that was changed.
                ItemType iType = ItemTypesToDBIDs.INSTANCE.getType(type);
                IVersionableHandle h = (IVersionableHandle)iType.createItemHandle(UUID.valueOf(item_id), (after_state == null) ? null : UUID.valueOf(after_state));
                latestStatesMap.put(item_id, h);
            }
            rs.close();
            rs = null;
            return (IVersionableHandle[]) latestStatesMap.values().toArray(
                new IVersionableHandle[latestStatesMap.size()]);
        } catch(SQLException e) {
            logger.error(LogMessageUtil.getSQLEMessage(), e);
            throw new InternalRepositoryException(e);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch(SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }



    /**
     * Returns the changes in one history's recent entries that touch any of itemHandles, each
     * rebuilt as a Change with its merge states. Changes appear in the order their first row
     * arrives. With excludeActive set, only changes whose change set has the active column equal
     * to 0 are kept.
     */
    public Change[] retrieveRecentChangesAffecting(final Connection conn, final ChangeHistoryHandle historyHandle,
            final VersionableHandle[] itemHandles, final boolean excludeActive) throws InternalRepositoryException {

        String selectChangesBeforeParamList =
            new StringBuilder("SELECT c.").append(CHANGE_ID_COL)
            .append(" chg_id, c.").append(CHANGE_ITEM_ID_COL).append(",")
            .append("       c.").append(CHANGE_BEFORE_COL).append(",").append("       c.")
                .append(CHANGE_AFTER_COL).append(",").append("       ms.").append(MERGE_STATE_ID_COL)
                .append(" m_id,").append("       ms.").append(MERGE_STATE_COL).append(",").append("       chr.")
                .append(CHANGE_HISTORY_RECENT_POSITION_COL).append(" sort1,").append("       ms.")
                .append(MERGE_STATE_POSITION_COL).append(" sort2").append("  FROM ").toString()
            + RECENT_ENTRIES_TABLE + " chr" + "       INNER JOIN " + CHANGES_TABLE + " c" + "       ON chr."
                + CHE_CHANGE_SET_ITEM_ID_COL + " = c." + CHANGE_PARENT_ID_COL;

        // The extra inner join drops every row whose change set does not have the active column
        // equal to 0.
        if(excludeActive) {
            selectChangesBeforeParamList +=
            "   INNER JOIN " + CHANGE_SET_TABLE + " cs" +
            "   ON chr." + CHE_CHANGE_SET_ITEM_ID_COL + " = cs." + CHANGE_SET_ITEM_ID_COL +
            "   AND cs." + ACTIVE_COL + " = 0" +
            "   AND cs." + CHANGE_SET_ITEM_ID_COL + " = c." + CHANGE_PARENT_ID_COL;
        }

        // A left outer join, so a change with no merge states still yields one row with null merge
        // columns, and a change with n merge states yields n rows.
        selectChangesBeforeParamList +=
            "       LEFT OUTER JOIN       " + MERGES_TABLE + " ms" +
            "       ON c." + CHANGE_ID_COL + " = ms." + MERGE_STATE_PARENT_ID_COL + " WHERE chr." +
                CHANGE_HISTORY_RECENT_PARENT_ID_COL + " = ?" + "   AND c." + CHANGE_ITEM_ID_COL + " IN ";

        // Changes in the same change set share sort1, so rows of one change need not be adjacent;
        // the map below folds them anyway, and each change's merge states are added in ascending
        // sort2 order.
        String selectChangesAfterParamList =
                " ORDER BY sort1 ASC, sort2 ASC";

        // Item ids become the IN list values, with the history id bound as the single leading
        // parameter.
        String[] rawVersionableItemIds = new String[itemHandles.length];
        for(int i=0; i < itemHandles.length; i++) {
            VersionableHandle handle = itemHandles[i];
            rawVersionableItemIds[i] = handle.getItemId().getUuidValue();
        }
        ResultSet rs = null;
        try {
            rs = QueryByBlocksFactory.exec(conn, selectChangesBeforeParamList,
                    new String[]{historyHandle.getItemId().getUuidValue()},
                    rawVersionableItemIds,
                    selectChangesAfterParamList);
            // internalIdToChange folds the rows of one change into a single Change, changes keeps
            // first-seen order, and mapping lets each Change reuse the caller's handle for its
            // item.
            Map internalIdToChange = new HashMap();
            ArrayList changes = new ArrayList(itemHandles.length);
            Map mapping = new HashMap((int) ((double) itemHandles.length * 0.75));
            for (VersionableHandle vh : itemHandles) {
                mapping.put(vh.getItemId().getUuidValue(), vh);
            }
            while(rs.next()) {
                String raw_change_internal_id = rs.getString(1);
                Change change = (Change) internalIdToChange.get(raw_change_internal_id);
                if(change == null) {
                    String raw_item_uuid = rs.getString(2);
                    String raw_before_state = rs.getString(3);
                    String raw_after_state = rs.getString(4);
                    change = ScmFactory.eINSTANCE.createChange();
                    change.setInternalId(UUID.valueOf(raw_change_internal_id));
                    // The item is the caller's own handle instance, found by UUID string; an id
                    // not among itemHandles throws.
                    change.setItem(lookupVersionableHandle(mapping, raw_item_uuid));
                    if(raw_before_state != null)
                        change.setBefore(UUID.valueOf(raw_before_state));
                    else
                        change.setBefore(null);
                    if(raw_after_state != null) {
                        change.setAfter(UUID.valueOf(raw_after_state));
                    } else
                        change.setAfter(null);
                    changes.add(change);
                    internalIdToChange.put(raw_change_internal_id, change);
                }
                String raw_merge_state_internal_id = rs.getString(5);
                // A null merge id is the empty side of the outer join, meaning this row carries no
                // merge state.
                if(raw_merge_state_internal_id != null) {
                    String raw_merge_state = rs.getString(6);
                    MergeState ms = ScmFactory.eINSTANCE.createMergeState();
                    ms.setInternalId(UUID.valueOf(raw_merge_state_internal_id));
                    if(raw_merge_state == null)
                        ms.setState(null);
                    else
                        ms.setState(UUID.valueOf(raw_merge_state));
                    change.getMerges().add(ms);
                }
            }
            rs.close();
            rs = null;
            return (Change[])changes.toArray(new Change[changes.size()]);
        } catch(SQLException e) {
            logger.error(LogMessageUtil.getSQLEMessage(), e);
            throw new InternalRepositoryException(e);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch(SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }

    /**
     * Returns the handle registered under raw_item_uuid; an id missing from mapping is logged and
     * thrown as InternalRepositoryException.
     */
    private IVersionableHandle lookupVersionableHandle(Map mapping,
            String raw_item_uuid) throws InternalRepositoryException {
        IVersionableHandle vh = (IVersionableHandle)mapping.get(raw_item_uuid);
        if(vh != null)
            return vh;
        String s = new StringBuilder("Fetched an unexpected item_uuid value: ").append(
            raw_item_uuid).toString();
        InternalRepositoryException ire = new InternalRepositoryException(s);
        logger.error(LogMessageUtil.getIREMessage(), ire);
        throw ire;
    }

    /**
     * Prepares query and binds param1 at index 1 and the handles' item ids at indexes 2 through
     * handles.length + 1, so the query needs that many placeholders in that order; two handles,
     * for example, bind parameters 1, 2 and 3. With null handles only the first parameter is
     * bound. The caller owns the returned statement and must close it.
     */
    protected PreparedStatement prepareParameterizedQuery(final String query, final Connection conn, final UUID param1,
            final VersionableHandle[] handles)
    throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(query);
        setUuidParam(ps, 1, param1);
        if (handles != null) {
            for (int ndx = 0; ndx < handles.length; ndx++) {
                setUuidParam(ps, ndx + 2, handles[ndx].getItemId());
            }
            return ps;
        }
        return ps;
    }

    /**
     * Binds a UUID by its string value; a null UUID is bound as SQL NULL of type CHAR, so the
     * column comparison finds no match.
     */
    protected void setUuidParam ( final PreparedStatement ps, final int parm, final UUID uuid)
    throws SQLException {
        if (uuid == null) {
            ps.setNull(parm, Types.CHAR);
        }
        else {
            ps.setString(parm, uuid.getUuidValue());
        }
    }
}
