/*
 * Builds and runs the SQL for the VERSIONABLE_QUERY table, which holds one row per versionable
 * state with its item type, parent, name and a lowercased copy of the name. The constructor reads
 * the qualified table and column names from the component schema once and stores the insert and
 * select texts. The persist methods then write rows singly or as a batch and return records built
 * in memory, while queryForRecords reads rows back by state id. Names pass through the database
 * provider's string conversion on the way in and on the way out.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.BatchUpdate;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DBUUID;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VQRSQLHelper {

    /**
     * for convenience when no parameters are being passed to the
     * {@link QueryByBlocksFactory#exec(java.sql.Connection, String, Object[], Object[], String) query factory}.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    private static final Log logger = LogFactory.getLog(VQRSQLHelper.class);

    /**
     * Supplies the schema at construction time and, on each call, the database provider used for
     * name conversion.
     */
    private final IComponentMetadataProviderManagerService cmpms;

    /**
     * Instances agree in structure and parameter order.
     */
    public final String INSERT_RECORD;

    /**
     * 
     * Instances agree in structure and parameter order.
     */
    public final String QUERY_BY_STATE;

    /**
     * Any MappingException from the schema lookups propagates, so no helper is created without
     * both SQL texts.
     */
    public VQRSQLHelper(IComponentMetadataProviderManagerService cmpms) throws MappingException {
        Schema s = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
        Table t = s.getTable("VERSIONABLE_QUERY"); //$NON-NLS-1$
        String VQR_TABLE = t.getQualifiedName();
        String VQR_STATE_COL = t.getColumnName("STATE"); //$NON-NLS-1$
        String VQR_ITEM_TYPE_COL = t.getColumnName("ITEM_TYPE_DBID"); //$NON-NLS-1$
        String VQR_PARENT_COL = t.getColumnName("PARENT"); //$NON-NLS-1$
        String VQR_NAME_COL = t.getColumnName("NAME"); //$NON-NLS-1$
        String VQR_NORMALIZED_NAME_COL = t.getColumnName("NORMALIZED_NAME"); //$NON-NLS-1$

        // INSERT_RECORD
        StringBuilder builder = new StringBuilder("INSERT INTO "); //$NON-NLS-1$
        builder.append(VQR_TABLE);
        builder.append(" ("); //$NON-NLS-1$
        builder.append(VQR_STATE_COL);
        builder.append(", "); //$NON-NLS-1$
        builder.append(VQR_ITEM_TYPE_COL);
        builder.append(", "); //$NON-NLS-1$
        builder.append(VQR_PARENT_COL);
        builder.append(", "); //$NON-NLS-1$
        builder.append(VQR_NAME_COL);
        builder.append(", "); //$NON-NLS-1$
        builder.append(VQR_NORMALIZED_NAME_COL);
        // The placeholders are, in order: state id, item type DBID, parent id, name and normalized
        // name. Both persist methods bind indexes 1 to 5 in exactly this order.
        builder.append(") VALUES (?, ?, ?, ?, ?)"); //$NON-NLS-1$
        INSERT_RECORD = builder.toString();

        // QUERY_BY_STATE
        StringBuilder queryPrefix = new StringBuilder();
        queryPrefix.append("SELECT "); //$NON-NLS-1$

        // The select order of state, name, parent is what processRow in queryForRecords reads as
        // indexes 1, 2 and 3; changing one requires changing the other.
        queryPrefix.append(VQR_STATE_COL);

        queryPrefix.append(", "); //$NON-NLS-1$

        queryPrefix.append(VQR_NAME_COL);

        queryPrefix.append(", "); //$NON-NLS-1$

        queryPrefix.append(VQR_PARENT_COL);

        queryPrefix.append(" FROM "); //$NON-NLS-1$

        queryPrefix.append(VQR_TABLE);

        queryPrefix.append(" WHERE "); //$NON-NLS-1$

        queryPrefix.append(VQR_STATE_COL);

        // The text stops after IN with no value list. queryForRecords hands it to
        // QueryByBlocksFactory.exec together with the state id strings as parameters.
        queryPrefix.append(" IN "); //$NON-NLS-1$

        QUERY_BY_STATE = queryPrefix.toString();

        this.cmpms = cmpms;
    }

    /**
     * Inserts one row for a single versionable and returns a record built from the item itself,
     * not re-read from the table.
     */
    public VersionableQueryRecord persistQueryRecord(Connection conn, Versionable anItem) throws InternalRepositoryException {
        // The check runs before any lookup or statement preparation, so no row is written.
        if (anItem.getStateId() == null)
        {
            // Disallow null state id
            throw new IllegalArgumentException();
        }
        IDbProvider provider = cmpms.getDbProvider();
        try {
            IItemType itemType = anItem.getItemType();
          // A failed item type lookup propagates as InternalRepositoryException without being
          // logged here.
          Integer dbid = ItemTypesToDBIDs.INSTANCE.getDBID(itemType);

            UUID parentId = anItem.getParentId();
            // A null parent id is stored as SQL NULL.
            String parentValue = parentId == null ? null : parentId.getUuidValue();
            PreparedStatement ps = conn.prepareStatement(INSERT_RECORD);
            ps.setString(1, anItem.getStateId().getUuidValue());
            ps.setInt(2, dbid.intValue());
            ps.setString(3, parentValue);
            // Only this column goes through convertInputStringData; the normalized name below is
            // derived from the raw name.
            ps.setString(4, provider.convertInputStringData(anItem.getName()));
            // The normalized name is the English upper-case form lowered again, so Readme.TXT
            // becomes README.TXT and then readme.txt; a null name stays null.
            String normalizedName = anItem.getName() == null ? null : anItem.getName().toUpperCase(Locale.ENGLISH)
                    .toLowerCase(Locale.ENGLISH);
            ps.setString(5, normalizedName);
            try {
                ps.executeUpdate();
            } finally {
                ps.close();
                ps = null;
            }
        } catch (SQLException ex) {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            String msg = DbUtil.sqlExceptionString(ex);
            // The message includes the statement text but not the bound values.
            throw new InternalRepositoryException("SQLException(s) while processing statement: " + INSERT_RECORD + "; " + msg, ex);
        }
        // The record is built from the item's unconverted name.
        return new VersionableQueryRecord(anItem.getParentId(), anItem.getStateId(), anItem.getName());
    }

    /**
     * @param conn
     *            expected to be valid.
     */
    public VersionableQueryRecord[] queryForRecords(Connection conn, final UUID[] stateIds) throws InternalRepositoryException {
        // Rows are collected by state UUID so that the final array can follow the caller's order,
        // whatever order the database returns.
        final Map<UUID, VersionableQueryRecord> results = new HashMap<UUID, VersionableQueryRecord>(stateIds.length, (float)0.75);
        Object[] params = new Object[stateIds.length];
        for (int i = 0; i < stateIds.length; i++) {
            // Ids are bound in their UUID string form, the same form the persist methods write to
            // the state column.
            params[i] = stateIds[i].getUuidValue();
        }
        final IDbProvider provider = cmpms.getDbProvider();
        ResultSet rs = null;
        try {
            // EMPTY_ARRAY fills the fixed-parameter slot because the state ids are the only
            // values.
            rs = QueryByBlocksFactory.exec(conn, QUERY_BY_STATE, EMPTY_ARRAY, params, ""); //$NON-NLS-1$

            FetchRows fetcher = new FetchRows(rs) {
                @Override
                protected void processRow() throws SQLException {
                    // state name parent
                    String raw_state_uuid = getString(1);
                    String raw_name = getString(2);
                    String raw_parent_uuid = getString(3);
                    UUID state = UUID.valueOf(raw_state_uuid);
                    // The parent column may be NULL, so it is parsed with the nullable variant;
                    // the state cannot be NULL because it matched the IN list.
                    UUID parent = DBUUID.valueOfNullable(raw_parent_uuid);
                    results.put(state, new VersionableQueryRecord(parent, state, provider.convertOutputStringData(raw_name)));
                }
            };
            fetcher.execute();
            rs = null; // always closed.
        } catch (IllegalArgumentException e) {
            InternalRepositoryException ire = new InternalRepositoryException(e);
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        } finally {
            // rs is still non-null only when exec or the fetch failed before the assignment above,
            // so the result set is closed here only in that case; a failure to close is logged,
            // not thrown.
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
        // transform the map to an array with same column orderings as in stateIds.
        VersionableQueryRecord[] result = new VersionableQueryRecord[stateIds.length];
        // Ids with no row get null, and a repeated id gets the same record at each position: for
        // example, [A, B, A] with only A stored yields [recA, null, recA].
        for (int i = 0; i < stateIds.length; i++) {
            result[i] = results.get(stateIds[i]);
        }
        return result;
    }

    /**
     * Batch counterpart of persistQueryRecord, binding the same five parameters for each
     * versionable.
     */
    public VersionableQueryRecord[] persistQueryRecords(Connection conn, Versionable[] versionables) throws InternalRepositoryException {
        final IDbProvider provider = cmpms.getDbProvider();
        BatchUpdate bup = new BatchUpdate()
        {
            @Override
            public boolean resultMustBe1() {
                // Returning true asks BatchUpdate to require an update count of 1 for each row.
                return true;
            }

            @Override
            public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException
            {
                Versionable v = (Versionable) arg;
                IItemType itemType = v.getItemType();
                Integer dbid = null;
                try {
                    // setParams may throw only SQLException, so a failed item type lookup is
                    // logged and rethrown as an SQLException carrying its message.
                    dbid = ItemTypesToDBIDs.INSTANCE.getDBID(itemType);
                } catch (InternalRepositoryException ire) {
                    logger.error(LogMessageUtil.getIREMessage(), ire);
                    throw new SQLException(ire.getMessage());
                }
                UUID parentId = v.getParentId();
                String parentValue = parentId == null ? null : parentId.getUuidValue();
                ps.setString(1, v.getStateId().getUuidValue());
                ps.setInt(2, dbid.intValue());
                ps.setString(3, parentValue);
                ps.setString(4, provider.convertInputStringData(v.getName()));
                // Uses the same normalization as persistQueryRecord, so rows written singly or in
                // a batch agree on this column.
                String normalizedName = v.getName() == null ? null : v.getName().toUpperCase(Locale.ENGLISH)
                        .toLowerCase(Locale.ENGLISH);
                ps.setString(5, normalizedName);
            }
        };
        bup.execute(conn, INSERT_RECORD, versionables);
        // Records are built only after the batch succeeds, one per input in input order, using the
        // unconverted names.
        VersionableQueryRecord[] vqrs = new VersionableQueryRecord[versionables.length];
        for (int i = 0; i < vqrs.length; i++) {
            Versionable v = versionables[i];
            vqrs[i] = new VersionableQueryRecord(v.getParentId(), v.getStateId(), v.getName());
        }
        return vqrs;
    }
}
