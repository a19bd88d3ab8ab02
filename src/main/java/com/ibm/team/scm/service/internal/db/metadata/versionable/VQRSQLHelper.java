/*
 * Reads, inserts and deletes rows of the VERSIONABLE_QUERY table, where each row holds a
 * versionable state's id, item type DBID, parent, name and normalized name. The constructor looks
 * up the physical table and column names in the schema once and builds three SQL strings from
 * them. Inserts and deletes are passed to a row receiver as anonymous rows that supply the SQL,
 * bind the parameters and check the affected row count. Lookups run a block query filtered on the
 * state column. Names go through the database provider's input conversion on insert and its output
 * conversion on read.
 */
package com.ibm.team.scm.service.internal.db.metadata.versionable;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DBUUID;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VQRSQLHelper
{
    /**
     * Passed to the block query next to the state id values and holds nothing, so only the ids
     * vary between queries.
     */
    private final static Object[] EMPTY_ARRAY = new Object[0];

    private final static Log logger = LogFactory.getLog(VQRSQLHelper.class);
    
    private final IComponentMetadataProviderManagerService cmpms;
    /**
     * Each helper builds these strings once. QUERY_BY_STATE stops at "IN " with no value list,
     * leaving that list to QueryByBlocksFactory.exec.
     */
    public final String INSERT_RECORD;
    public final String QUERY_BY_STATE;
    public final String DELETE_RECORD;
    
    public VQRSQLHelper(IComponentMetadataProviderManagerService cmpms) 
    throws MappingException
    {
        // Names come from the schema mapping rather than literals, so the SQL uses whatever
        // physical names the mapping assigns; the constructor declares MappingException for these
        // lookups.
        Schema schema = cmpms.getSchema("com.ibm.team.scm");
        Table table = schema.getTable("VERSIONABLE_QUERY");
        String VQR_TABLE = table.getQualifiedName();
        String VQR_STATE_COL = table.getColumnName("STATE");
        String VQR_ITEM_TYPE_COL = table.getColumnName("ITEM_TYPE_DBID");
        String VQR_PARENT_COL = table.getColumnName("PARENT");
        String VQR_NAME_COL = table.getColumnName("NAME");
        String VQR_NORMALIZED_NAME_COL = table.getColumnName("NORMALIZED_NAME");
        
        // First make the insert SQL Statement
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ").append(VQR_TABLE).append(" (");
        builder.append(VQR_STATE_COL).append(", ");
        builder.append(VQR_ITEM_TYPE_COL).append(", ");
        builder.append(VQR_PARENT_COL).append(", ");
        builder.append(VQR_NAME_COL).append(", ");
        // The placeholder order must match the indexes bound in persistQueryRecord: 1 state, 2
        // type DBID, 3 parent, 4 name, 5 normalized name.
        builder.append(VQR_NORMALIZED_NAME_COL).append(") VALUES (?, ?, ?, ?, ?)");
        INSERT_RECORD = builder.toString();
        
        builder = new StringBuilder();
        // The column order here fixes the getString indexes in queryForRecords: 1 state, 2 name, 3
        // parent.
        builder.append("SELECT ").append(VQR_STATE_COL).append(", ").append(VQR_NAME_COL).append(", ").append(VQR_PARENT_COL);
        builder.append(" FROM ").append(VQR_TABLE);
        builder.append(" WHERE ").append(VQR_STATE_COL).append(" IN ");
        QUERY_BY_STATE = builder.toString();
        
        builder = new StringBuilder();
        builder.append("DELETE FROM ").append(VQR_TABLE).append(" WHERE ").append(VQR_STATE_COL).append(" = ?");
        DELETE_RECORD = builder.toString();
        
        this.cmpms = cmpms;
    }
    
    /**
     * Attaches the row's handle as exception data, so the failure can be traced to the item that
     * caused it.
     */
    private InternalRepositoryException createIRE(String message, AbstractRow row) {
        InternalRepositoryException ire = new InternalRepositoryException(message);
        ire.setData(row.getHandle());
        return ire;
    }
    
    public VersionableQueryRecord persistQueryRecord(Connection conn, Versionable anItem) 
    throws TeamRepositoryException 
    {
        // The state id is the row's key, so an item without one is rejected before any row
        // receiver is obtained.
        if (anItem.getStateId() == null) {
            throw new IllegalArgumentException();
        }
        IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, cmpms.getMediatorDependencies());
        
        final IItemType itemType = anItem.getItemType();
        // The values are captured in finals before the anonymous row is built, so the row binds
        // the item's state as of this call. The normalized name stays null when the name is null.
        final String stateId = anItem.getStateId().getUuidValue();
        final int dbid = ItemTypesToDBIDs.INSTANCE.getDBID(itemType);
        final UUID parentId = anItem.getParentId();
        final String parentValue = parentId == null ? null : parentId.getUuidValue();
        final String name = anItem.getName();
        final String normalizedName = anItem.getName() == null ? null : LocaleUtil.localeIndependentSafeNormalization(anItem.getName());

        receiver.receiveInsert(new AbstractRow(anItem) {

            public String getSQL() {
                return INSERT_RECORD; 
            }

            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                setString(ps, "stateId", 1, stateId);
                setInt(ps, "dbid", 2, dbid);
                setString(ps, "parent", 3, parentValue);
                // Only the name passes through the provider's input conversion; the normalized
                // name is bound exactly as computed above.
                setString(ps, "name", 4, getDbProvider().convertInputStringData(name));
                setString(ps, "normalized_name", 5, normalizedName);
            }
            

            public void validateResult(int result) throws TeamRepositoryException {
                // Exactly one row must be inserted for the state. Any other count throws with the
                // item's handle attached.
                if (result != 1) {
                    throw createIRE("Expected 1 row to be inserted", this);
                }
            }
        });
        // The record is built from the item itself, not read back from the table, so callers can
        // cache it at once.
        return new VersionableQueryRecord(anItem.getParentId(), anItem.getStateId(), anItem.getName());
    }
    
    
    /**
     * Returns one entry per requested id, in request order, with null where no row exists; a
     * repeated id gets the same record. Example: ids [A, B, A] with only A stored gives [recA,
     * null, recA].
     */
    public VersionableQueryRecord[] queryForRecords(Connection conn, final UUID[] stateIds) 
    throws InternalRepositoryException 
    {
        // Rows are first collected into a map keyed by state, so the order of the result set does
        // not matter.
        final Map<UUID, VersionableQueryRecord> results = new HashMap<UUID, VersionableQueryRecord>(stateIds.length, 0.75f);
        final Object[] params = new Object[stateIds.length];
        for (int index=0; index < stateIds.length; index++) {
            params[index] = stateIds[index].getUuidValue();
        }
        final IDbProvider provider = cmpms.getDbProvider();
        ResultSet rs = null;
        try
        {

            rs = QueryByBlocksFactory.exec(conn, QUERY_BY_STATE, EMPTY_ARRAY, params, "");
            FetchRows fetcher = new FetchRows(rs) {

                protected void processRow()
                throws SQLException 
                {
                    String raw_state_uuid =  getString(1);
                    String raw_name =  getString(2);
                    String raw_parent_uuid = getString(3);
                    
                    final UUID state =  UUID.valueOf(raw_state_uuid);
                    // The parent column may be null, so it uses the nullable parse, while the
                    // state column is parsed directly.
                    final UUID parent = DBUUID.valueOfNullable(raw_parent_uuid);
                    results.put(state, new VersionableQueryRecord(parent, state, provider.convertOutputStringData(raw_name)));
                } 
            };
            fetcher.execute();
            // Once fetching finishes, rs is cleared, so the finally block closes the result set
            // only when exec or the fetch threw.
            rs = null;
        }
        catch (IllegalArgumentException e) {
            InternalRepositoryException ire = new InternalRepositoryException(e);
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                }
                catch (SQLException e)
                {
                    // A failure to close is only logged, so it does not replace the exception that
                    // is already propagating.
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
        VersionableQueryRecord[] result = new  VersionableQueryRecord[stateIds.length];
        for (int i=0; i < stateIds.length; i++) {
            result[i] = results.get(stateIds[i]);
        }
        return result;
    }

    /**
     * Deletes the row keyed by the handle's state id. Any count other than one, including no
     * matching row, throws with the handle attached.
     */
    public void deleteQueryRecord(Connection conn, final VersionableHandle stateHandle) 
    throws TeamRepositoryException
    {
        IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, cmpms.getMediatorDependencies());
        
        receiver.receiveDelete(new AbstractRow(stateHandle) {

            public String getSQL() {
                return DELETE_RECORD; 
            }

            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                setUUID(ps, "stateId", 1, stateHandle.getStateId());
            }
            
            public void validateResult(int result) throws TeamRepositoryException {
                if (result != 1) {
                    throw createIRE("Expected 1 row to be deleted", this);
                }
            }
        }, 0, false);
    }
}
