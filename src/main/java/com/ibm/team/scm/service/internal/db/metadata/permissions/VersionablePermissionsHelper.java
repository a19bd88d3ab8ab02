package com.ibm.team.scm.service.internal.db.metadata.permissions;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.osgi.util.NLS;

/***
 * Utility class to help access the VERSIONABLE_PERMISSIONS table.
 *
 */
public class VersionablePermissionsHelper {

    public static final
    Log logger = LogFactory.getLog(VersionablePermissionsHelper.class);

    public interface IPermissionRecordVisitor {
        /**
         * Indicates that we have retrieved a permission record for the given set of identifiers
         * @param component -- The component of the item for which a record is being retrieved
         * @param itemId  -- The item id for which we are retrieving the permission record
         * @param readContext -- The read context associated with the permission record for the given item
         * @param contextType -- The type of the read context
         */
        public void visit(UUID component, UUID itemId, UUID readContext, int contextType);
    }

    private final
    IComponentMetadataProviderManagerService cmpms;

    // these fields are initialized in the constructor and contain SQL where the mm names
    // have been substituted and replaced with the real tables/columns
    private final String INSERT_RECORD; 
    private final String UPDATE_RECORD;
    private final String QUERY_BY_COMP_AND_ITEM_ID;
    private final String DELETE_RECORD;
    private final IReadOnlyModeProvider readOnlyModeProvider;

    /***
     * Utility for accessing raw versionable permissions data
     * @param componentMetaDataManagerService
     * @param readOnlyModeProvider
     * @throws MappingException
     */
    public
    VersionablePermissionsHelper(IComponentMetadataProviderManagerService componentMetaDataManagerService, IReadOnlyModeProvider readOnlyModeProvider) throws MappingException {
        cmpms = componentMetaDataManagerService;
        this.readOnlyModeProvider = readOnlyModeProvider;

        ScmPackage pkg = ScmPackage.eINSTANCE;
        RepositoryPackage repositoryPackage = RepositoryPackage.eINSTANCE;
        EClass cSetCls = pkg.getChangeSet();
        // The return value is not used here.
        ItemUtil.itemTypeFor(cSetCls);

        // Table and column names are resolved from the schema mapping rather than hard-coded, so
        // each SQL string is built once here and reused for every call.
        final Schema schema = cmpms.getSchema("com.ibm.team.scm");
        final Table table = schema.getTable("VERSIONABLE_PERMISSIONS");
        final String itemCol = table.getColumnName("ITEM_ID");
        final String compCol = table.getColumnName("COMPONENT");
        final String contextIdCol = table.getColumnName("READ_CONTEXT_ID");
        final String contextTypeCol = table.getColumnName("READ_CONTEXT_TYPE");
        final String tableName = table.getQualifiedName();
        {
            StringBuilder builder =
                    new StringBuilder("INSERT INTO ");
                    builder.append(tableName);
                    builder.append(" (");
                    builder.append(itemCol);
                    builder.append(", ");
                    builder.append(compCol);
                    builder.append(", ");
                    builder.append(contextIdCol);
                    builder.append(", ");
                    builder.append(contextTypeCol);
                    builder.append(") VALUES (?, ?, ?, ?)");
             INSERT_RECORD = builder.toString();
        } {
            StringBuilder queryPrefix = new StringBuilder();
            queryPrefix.append("SELECT ");
            queryPrefix.append(itemCol);
            queryPrefix.append(", ");
            queryPrefix.append(compCol);
            queryPrefix.append(", ");
            queryPrefix.append(contextIdCol);
            queryPrefix.append(", ");
            queryPrefix.append(contextTypeCol);
            queryPrefix.append(" FROM ");
            queryPrefix.append(tableName);
            queryPrefix.append(" WHERE ");
            queryPrefix.append(compCol);
            queryPrefix.append(" = (?) AND ");
            queryPrefix.append(itemCol);
            // The prefix ends at IN so that QueryByBlocksFactory can append the parenthesised item
            // id list, splitting large id arrays into blocks; the component value binds to the
            // single leading placeholder.
            queryPrefix.append(" IN ");
            QUERY_BY_COMP_AND_ITEM_ID = queryPrefix.toString();
        } {
            StringBuilder updateQuery = new StringBuilder();
            updateQuery.append("UPDATE ");
            updateQuery.append(tableName);
            updateQuery.append(" SET ");
            updateQuery.append(contextIdCol);
             updateQuery.append(" = ? , ");
            updateQuery.append(contextTypeCol);
            updateQuery.append(" = ? WHERE ");
            updateQuery.append(compCol);
            updateQuery.append(" = ? AND ");
            updateQuery.append(itemCol);
            updateQuery.append(" = ?");
            UPDATE_RECORD = updateQuery.toString();
        } {
            DELETE_RECORD = new StringBuilder("DELETE FROM ")
                    .append(tableName)
                    .append(" WHERE ")
                    .append(compCol)
                    .append(" = ? AND ")
                    .append(itemCol)
                    .append(" = ?")
                    .toString();
        }

    }

    /***
     * Inserts a new permission record for the given item,
     * @param connection -- The connection to use for accessing the database.
     * @param itemId -- The the item to set the permissions.
     * @param component -- The component to set the permissions for.
     * @param itemType -- The type associated with the contextId
     * @param contextUUID -- The context id to use for the read context.
     * @throws TeamRepositoryException
     */
    public void
    addPermission(final Connection connection, final UUID itemId, final UUID component, final int itemType, final UUID contextUUID)
            throws TeamRepositoryException{
        // Every write path checks read-only mode before touching the table; the query methods do
        // not.
        readOnlyModeProvider.assertWritesAllowed();

        final IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
        receiver.receiveInsert(new AbstractRow((ItemHandle) null) {

            @Override
            public void validateResult(int change_count) throws TeamRepositoryException {
                // An insert of a single VALUES row must report exactly one changed row.
                if (1 != change_count) {
                    throw new InternalRepositoryException("Expected 1 row to be inserted");
                }
            }

            @Override
            public void setParameters(PreparedStatement pstmt) throws TeamRepositoryException {
                // Parameter positions follow the column order of INSERT_RECORD: item, component,
                // context id, context type.
                setUUID(pstmt, ( "itemId" ), 1, itemId);
                setUUID(pstmt, ( "component" ), 2, component);
                setUUID(pstmt, ( "contextId" ), 3, contextUUID);
                setInt(pstmt, ( "contextType" ), 4, itemType);

            }

            public String getSQL() {
                return INSERT_RECORD;
            }
        });
    }

    /***
     * Updates the read context id for the permissions of the given item and component
     * @param connection -- The connection to use for accessing the data.
     * @param itemId -- The item for which we are setting the permissions.
     * @param component  -- The component for which we are setting the permissions.
     * @param itemType -- The type associated with the contextId
     * @param contextUUID -- The context id to use for the read context.
     * @throws TeamRepositoryException
     */
    public void
    updatePermission(final Connection connection, final UUID itemId, final UUID component, final int itemType, final UUID contextUUID)
            throws TeamRepositoryException{
        readOnlyModeProvider.assertWritesAllowed();

        final IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
        receiver.receiveUpdate(new AbstractRow((ItemHandle) null) {

            @Override
            public void validateResult(int change_count) throws TeamRepositoryException {
                // Exactly one row must match the component and item pair; zero means no record
                // exists yet (addPermission is needed instead) and more than one means duplicate
                // records.
                if (1 != change_count) {
                    throw new InternalRepositoryException("Expected 1 row to be updated");
                }
            }

            @Override
            public void setParameters(PreparedStatement pstmt) throws TeamRepositoryException {
                // Parameter order follows UPDATE_RECORD: the two SET values come first, then the
                // component and item keys of the WHERE clause.
                setUUID(pstmt, ( "contextId" ), 1, contextUUID);
                setInt(pstmt, ( "contextType" ), 2, itemType);
                setUUID(pstmt, ( "component" ), 3, component);
                setUUID(pstmt, "itemId", 4, itemId);
            }

            public String getSQL() {
                return UPDATE_RECORD;
            }
        });
    }

    /**
     * Streams each matching record to the visitor instead of building reports; rows arrive in
     * database order, and an item may be visited more than once if it has several records.
     */
    public void
    queryForRecords(final Connection connection, final UUID component, final UUID[] itemIds, final IPermissionRecordVisitor visitor)
            throws TeamRepositoryException {

        final Map<UUID, IVersionablePermissionsReport> results = new HashMap<UUID, IVersionablePermissionsReport>();
        // Each UUID is converted to its string value because the query compares the raw column
        // values.
        final Object[] item_uuids = new Object[itemIds.length];
        for ( int i = 0; i < itemIds.length; i++ ) {
            item_uuids[i] = itemIds[i].getUuidValue();
        }

        ResultSet rs = null;
        try {
            // The component id is the fixed leading parameter and item_uuids the block-expanded
            // list; every block reuses the same component value.
            rs = QueryByBlocksFactory.exec(connection,
                    QUERY_BY_COMP_AND_ITEM_ID, new Object[] { component.getUuidValue() }, item_uuids, "");
            new FetchRows(rs) {

                @Override
                protected void processRow() throws SQLException {
                    String raw_item_uuid = getString(1);
                    String raw_comp_uuid = getString(2);
                    String raw_context_uuid = getString(3);
                    final int context_type = getInt(4);
                    UUID item = UUID.valueOf(raw_item_uuid);
                    UUID comp = UUID.valueOf(raw_comp_uuid);
                    UUID context = UUID.valueOf(raw_context_uuid);
                    // The result of this comparison is discarded; the component passed to the
                    // visitor is the one read from the row.
                    component.equals(comp);
                    visitor.visit(comp, item, context, context_type);
                }
            }.execute();
            // Clearing rs after a normal run leaves closing to FetchRows; the finally block then
            // only closes the result set when execute did not finish.
            rs = null;
        } catch (IllegalArgumentException e) {
            InternalRepositoryException ire = new InternalRepositoryException(e);
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        } finally {
            if( rs != null ) {
                try {
                    rs.close();
                    rs = null;  // query required closing
                } catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }


    /***
     * Queries the database for a set of IVersionablePermissionRecords that are in the same component and fall within the same set of items.
     * @param connection --  The connection to use for accessing the database
     * @param component -- The component that the items are apart of.
     * @param itemIds  -- The contrains the set of items used. items not in component will be ignored.
     * @return the permission reports, one per read context
     * @throws TeamRepositoryException
     */
    public IVersionablePermissionsReport[]
    queryForRecords(Connection connection, UUID component, UUID[] itemIds) throws TeamRepositoryException {
        final Map<UUID, IVersionablePermissionsReport> results = new HashMap<UUID, IVersionablePermissionsReport>();
        final Object[] item_uuids = new Object[itemIds.length];
        for ( int i = 0; i < itemIds.length; i++ ) {
            item_uuids[i] = itemIds[i].getUuidValue();
        }

        ResultSet rs = null;
        try {
            rs = QueryByBlocksFactory.exec(connection,
                    QUERY_BY_COMP_AND_ITEM_ID, new Object[] { component.getUuidValue() }, item_uuids, "");
            new FetchRows(rs) {

                @Override
                protected void processRow() throws SQLException {
                    String raw_item_uuid = getString(1);
                    String raw_comp_uuid = getString(2);
                    String raw_context_uuid = getString(3);
                    final int context_type = getInt(4);
                    UUID item = UUID.valueOf(raw_item_uuid);
                    UUID comp = UUID.valueOf(raw_comp_uuid);
                    UUID context = UUID.valueOf(raw_context_uuid);
                    // The result of this comparison is discarded; rows are grouped only by read
                    // context, and the component filter comes from the WHERE clause.
                    component.equals(comp);
                    // Rows are grouped by read context id, so the returned array holds one report
                    // per distinct context; items sharing a context land in the same report.
                    // Example: items A and B under context X and item C under Y give two reports,
                    // X with {A, B} and Y with {C}.
                    IVersionablePermissionsReport report = results.get(context);
                    if (null == report) {
                        report = IVersionablePermissionsReport.FACTORY.create(createPermissionContextProvider(context, context_type));
                        results.put(context, report);
                    }
                    report.getItemsIds().add(item);
                }
            }.execute();
            rs = null;
        } catch (IllegalArgumentException e) {
            InternalRepositoryException ire = new InternalRepositoryException(e);
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        } finally {
            if( rs != null ) {
                try {
                    rs.close();
                    rs = null;  // query required closing
                } catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
        // HashMap order is not defined, so callers must not rely on the order of the returned
        // reports. An empty itemIds array or no matching rows yields an empty array.
        return results.values().toArray(new IVersionablePermissionsReport[results.size()]);
    }

    /**
     * Builds a provider whose read context is a handle of the recorded type with no state id, so
     * it refers to the item and not to a particular state.
     */
    public static IPermissionContextProvider
    createPermissionContextProvider(final UUID contextId, final int contextType) {
        try {
            // The stored context type is a database id for an item type; an unknown id surfaces as
            // InternalRepositoryException and is rethrown below as IllegalStateException.
            ItemType permissionsContextType = ItemTypesToDBIDs.INSTANCE.getType(contextType);
            IItemHandle contextHandle = permissionsContextType.createItemHandle(contextId, null);
            // Only auditable handles can serve as read contexts; any other item type is treated as
            // an internal error.
            if (!(contextHandle instanceof IAuditableHandle)) {
                throw new IllegalStateException(
                        NLS.bind(
                                "Internal Error: Unknown context type {0} named {1} for item {2}",
                                new Object[] { contextType, permissionsContextType.getName(), contextId.getUuidValue() }));
            }
            IAuditableHandle auditileHandle = (IAuditableHandle)contextHandle;
            PermissionContextProvider provider = ScmDto2Factory.eINSTANCE.createPermissionContextProvider();
            provider.setFlags(1);
            provider.setReadContext(auditileHandle);
            return provider;
        } catch (InternalRepositoryException e) {
            throw new IllegalStateException(
                    NLS.bind("Internal Error: Unknown context type {0} for item {1}", contextType, contextId.getUuidValue()), e);
        }
    }

    /***
     * Deletes the permissions for the given item and component.
     * @param connection
     * @param itemId
     * @param componentId
     * @throws TeamRepositoryException
     */
    public void
    deletePermissions(Connection connection, final UUID itemId, final UUID componentId) throws TeamRepositoryException {
        readOnlyModeProvider.assertWritesAllowed();

        final IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(connection, cmpms.getMediatorDependencies());
        receiver.receiveDelete(new AbstractRow((ItemHandle) null) {
            @Override
            public void validateResult(int change_count) throws TeamRepositoryException {
                // Deletion expects exactly one record per component and item pair, so deleting a
                // record that does not exist fails rather than being ignored.
                if (1 != change_count) {
                    throw new InternalRepositoryException("Expected 1 row to be deleted");
                }
            }

            @Override
            public void setParameters(PreparedStatement pstmt) throws TeamRepositoryException {
                // Component binds first and item second, matching the WHERE order of
                // DELETE_RECORD, which is the reverse of the argument order.
                setUUID(pstmt, ( "compId" ), 1, componentId);
                setUUID(pstmt, ( "itemId" ), 2, itemId);
            }

            public String getSQL() {
                return DELETE_RECORD;
            }
        }, 0, false);
    }
}
