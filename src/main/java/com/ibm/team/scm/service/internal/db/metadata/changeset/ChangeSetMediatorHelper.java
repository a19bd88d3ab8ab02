/*
 * Builds SQL texts once from the SCM schema and the mapping service, then uses them to maintain
 * two tables: one pairing state ids with component ids and one recording undone versionables per
 * change set. State lookups run straight over the JDBC connection through QueryByBlocksFactory and
 * collect rows into a map of id sets. Writes go through an IRowReceiver fetched per call, with an
 * anonymous AbstractRow supplying the SQL, the parameters and the result check. The two inserts
 * accept duplicate key errors, switching statement error logging off while they execute and
 * restoring it afterwards. reconcileUndoneItems removes undone rows whose versionable is also
 * changed by the same change set.
 */
package com.ibm.team.scm.service.internal.db.metadata.changeset;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IErrorLogWrapper;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangeSetMediatorHelper {
    /**
     * Used only by logAndThrowIRE, which logs a read failure before rethrowing it.
     */
    private static final Log logger = LogFactory.getLog(ChangeSetMediatorHelper.class);
    
    /**
     * These SQL texts are filled in once by the constructor and are then read by every row object
     * the methods below create.
     */
    private final String INSERT_RECORD;
    private final String QUERY_RECORDS_BY_STATEID_PREFIX;
    private final String RECONCILE_UNDONE_ITEMS;
    private final String INSERT_UNDONE_ITEM;
    
    private final IComponentMetadataProviderManagerService cmpms;

    public ChangeSetMediatorHelper(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) throws MappingException {
        this.cmpms = cmpms;
        IDbProvider provider = cmpms.getDbProvider();
        // Column and table names come from the schema and the provider rather than literals, so
        // the SQL uses the database's own names and qualification.
        Schema schema = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
        
        Table stateTable = schema.getTable("STATE_COMPONENT_LOOKUP"); //$NON-NLS-1$
        String stateCol = stateTable.getColumnName("STATE"); //$NON-NLS-1$
        String compCol = stateTable.getColumnName("COMPONENT"); //$NON-NLS-1$
        String tableName = provider.getQualifiedName(stateTable); // QUALIFY THE TABLE NAME
        INSERT_RECORD = "INSERT INTO " + tableName + //$NON-NLS-1$
                " (" + stateCol + ", " + compCol + ") VALUES (?, ?)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The text stops after IN; the id values and an empty suffix are passed to
        // QueryByBlocksFactory.exec at query time.
        QUERY_RECORDS_BY_STATEID_PREFIX = "SELECT " + stateCol + ", " + compCol + " FROM " + tableName + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                " WHERE " + stateCol + " IN "; //$NON-NLS-1$ //$NON-NLS-2$


        Table undoneTable = schema.getTable("UNDONE_CHANGES"); //$NON-NLS-1$
        String csCol = undoneTable.getColumnName("CHANGE_SET"); //$NON-NLS-1$
        String verCol = undoneTable.getColumnName("VERSIONABLE"); //$NON-NLS-1$
        String undoneTableName = provider.getQualifiedName(undoneTable);
        
        ScmPackage scm = ScmPackage.eINSTANCE;
        // The ChangeSet changes feature maps to a child table, whose parent key column holds the
        // owning change set id.
        ChildTableMap changesTable = (ChildTableMap)mappingService.getTableMapForEClass(scm.getChangeSet())
                                                                  .getFeatureMap(scm.getChangeSet_Changes())
                                                                  .getTableMap();
        String changesTableName = provider.getQualifiedName(changesTable.getTable());
        String changeCSIdCol = changesTable.getParentKeyColumn().getDbName();
        // The item id column is the first column map of Change.item's ItemHandle itemId feature.
        String changeItemIdCol = changesTable.getFeatureMap(scm.getChange_Item())
                                                         .getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId())
                                                         .getColumnMaps().get(0).getDbName();

        // Deletes the undone rows of one change set whose versionable id equals the item id of a
        // change owned by that same change set; e.g. rows (CS1,V1) and (CS1,V2) with CS1 changing
        // only V1 leave just (CS1,V2).
        RECONCILE_UNDONE_ITEMS = "DELETE FROM " + undoneTableName + " WHERE " + undoneTableName + "." + csCol + " = ? AND " + 
                "EXISTS (SELECT 1 FROM " + changesTableName + " c WHERE c." + changeItemIdCol + " = " + undoneTableName + "." + verCol + " AND c." + changeCSIdCol + 
                    " = " +  undoneTableName + "." + csCol + ")";

        INSERT_UNDONE_ITEM = "INSERT INTO " + undoneTableName + "(" + csCol + ", " + verCol + ") VALUES (?, ?)";
    }
    
    /**
     * Returns a map containing the mapping of state ids to component ids.  Based
     * on the states passed in.
     * @param conn DB session
     * @param stateIds array of state ids
     * @return a Map whose keys are the input state ids and whose values are Sets of ids
     * of the containing components.
     * @throws InternalRepositoryException 
     */
    public Map<UUID, Set<UUID>> getComponentsForStates(Connection conn, UUID[] stateIds) throws InternalRepositoryException {
        // Each non-null input state gets an empty set up front, so states with no rows still
        // appear as keys, and repeated ids collapse into one key.
        Map<UUID, Set<UUID>> mapping = new HashMap<UUID, Set<UUID>>();
        for (UUID state : stateIds) {
            if (state != null) {
                mapping.put(state, new HashSet<UUID>());
            }
        }
        // An input that is empty or holds only nulls returns an empty map without touching the
        // database.
        if (mapping.isEmpty()) {
            return mapping;
        }
        
        ResultSet rs = null;
        try {
            // toStrings receives only the non-null ids that were put in the map, so a null entry
            // in the input is skipped rather than reaching id.getUuidValue().
            rs = QueryByBlocksFactory.exec(conn, QUERY_RECORDS_BY_STATEID_PREFIX, null, toStrings(mapping.keySet().toArray(new UUID[mapping.size()])), ""); //$NON-NLS-1$
            while (rs.next()) {
                // Column 1 is the state and column 2 the component, matching the SELECT order.
                UUID stateId = UUID.valueOf(rs.getString(1));
                UUID compId = UUID.valueOf(rs.getString(2));
                // The WHERE clause limits STATE to the requested ids, so each returned state
                // should find a set prefilled above.
                Set<UUID> components = mapping.get(stateId);
                components.add(compId);
            }
            return mapping;
        } catch (SQLException e) {
            // logAndThrowIRE always throws, so this return only satisfies the compiler.
            logAndThrowIRE(e, "Error reading change set component modelled table"); //$NON-NLS-1$
            return mapping;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // A close failure raises its own exception from the finally block, taking the
                    // place of any exception already leaving the try.
                    throw new InternalRepositoryException("Error closing result set", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Produces the ids' string values in the same order as the input array, for use as query
     * parameters.
     */
    private Object[] toStrings(UUID[] stateIds) {
        Object[] result = new Object[stateIds.length];
        int i=0;
        for (UUID id : stateIds) {
            result[i++] = id.getUuidValue();
        }
        return result;
    }

    /**
     * Adds one state-to-component pair; compId is already a string while stateId is converted in
     * setParameters.
     */
    public void insertStateRecord(Connection conn, final IDbProvider provider, final String compId, final UUID stateId, final ChangeSetHandle cs) throws TeamRepositoryException {
        IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, cmpms.getMediatorDependencies());
        receiver.receiveInsert(new AbstractRow(cs) {
            public String getSQL() {
                return INSERT_RECORD;
            }
            // Marks this row as not to be batched.
            public boolean doNotBatch() {
                return true;
            }
            // setParameters stores the statement's wrapper and its prior logging mode here, and
            // the two callbacks below restore it, so setParameters must run first for the restore
            // to happen.
            IErrorLogWrapper errLogWrapper;
            boolean previousValue;
            
            // The logging mode is restored before the error is judged; a duplicate key error is
            // dropped, so inserting an existing pair leaves the table unchanged, and any other
            // error goes to the superclass.
            public void handleExecuteException(SQLException e, IRowReceiver reciever) throws TeamRepositoryException {
                if (errLogWrapper != null) {
                    errLogWrapper.setErrorLogMode(previousValue);
                }
                if (!DBProviderUtil.isDuplicateKeyError(provider, e)) {
                    super.handleExecuteException(e, reciever);
                }
            }
           
            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                setString(ps, "stateId", 1, stateId.getUuidValue()); //$NON-NLS-1$
                setString(ps, "componentId", 2, compId); //$NON-NLS-1$
                // Logging is turned off only when the statement is an IErrorLogWrapper, so an
                // expected duplicate key failure is not logged as an error.
                if (ps instanceof IErrorLogWrapper) {
                    errLogWrapper = (IErrorLogWrapper) ps;
                    previousValue = errLogWrapper.getErrorLogMode();
                    errLogWrapper.setErrorLogMode(false);
                }
            }

            // The success path also restores logging, then requires exactly one inserted row and
            // otherwise throws with the change set handle attached.
            public void validateResult(int result) throws TeamRepositoryException {
                if (errLogWrapper != null) {
                    errLogWrapper.setErrorLogMode(previousValue);
                }
                if (result != 1) {
                    throw createIRE("Expected 1 row to be inserted", this); //$NON-NLS-1$
                }
            }        
        });

    }
    
    /**
     * The row's handle is stored as the exception's data, so the caller can see which change set
     * failed.
     */
    private InternalRepositoryException createIRE(String message, AbstractRow r) {
        InternalRepositoryException ire = new InternalRepositoryException(message);
        ire.setData(r.getHandle());
        return ire;
    }
    
    /**
     * Records one versionable as undone for the change set, with the same duplicate-tolerant and
     * logging-restoring pattern as insertStateRecord.
     */
    public void insertUndoneItem(Connection conn, final ChangeSetHandle cs, final UUID versionableId) throws TeamRepositoryException {
        IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, cmpms.getMediatorDependencies());
        receiver.receiveInsert(new AbstractRow(cs) {
            public String getSQL() {
                return INSERT_UNDONE_ITEM;
            }
            IErrorLogWrapper errLogWrapper;
            boolean previousValue;

            public void handleExecuteException(SQLException e, IRowReceiver reciever) throws TeamRepositoryException {
                if (errLogWrapper != null) {
                    errLogWrapper.setErrorLogMode(previousValue);
                }
                // The provider comes from cmpms here, because this method takes no provider
                // argument.
                if (!DBProviderUtil.isDuplicateKeyError(cmpms.getDbProvider(), e)) {
                    super.handleExecuteException(e, reciever);
                }
            }

            public boolean doNotBatch() {
                return true;
            }
            
            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                // The change set id is read from the handle's item id.
                setString(ps, "changeSetId", 1, cs.getItemId().getUuidValue()); //$NON-NLS-1$
                setString(ps, "versionableId", 2, versionableId.getUuidValue()); //$NON-NLS-1$
                if (ps instanceof IErrorLogWrapper) {
                    errLogWrapper = (IErrorLogWrapper) ps;
                    previousValue = errLogWrapper.getErrorLogMode();
                    errLogWrapper.setErrorLogMode(false);
                }
            }

            public void validateResult(int result) throws TeamRepositoryException {
                if (errLogWrapper != null) {
                    errLogWrapper.setErrorLogMode(previousValue);
                }
                if (result != 1) {
                    throw createIRE("Expected 1 row to be inserted", this); //$NON-NLS-1$
                }
            }        
        });

    }
    
    /**
     * Runs the reconcile DELETE for one change set, binding only the change set id used in the
     * outer WHERE.
     */
    public void reconcileUndoneItems(Connection conn, final ChangeSetHandle cs) throws TeamRepositoryException {
        IRowReceiver receiver = IRowReceiver.Locator.getRowReceiver(conn, cmpms.getMediatorDependencies());
        receiver.receiveDelete(new AbstractRow(cs) {
            public String getSQL() {
                return RECONCILE_UNDONE_ITEMS;
            }
            public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
                setString(ps, "changeSetId", 1, cs.getItemId().getUuidValue()); //$NON-NLS-1$
            }
            // The check is empty, so any deleted-row count, including zero, is accepted.
            public void validateResult(int result) throws TeamRepositoryException {
            }
        }, 2, false);        
    }
    
    /**
     * The message goes only to the log; the thrown exception wraps just the SQLException.
     */
    private void logAndThrowIRE(SQLException e, String message) throws InternalRepositoryException {
        InternalRepositoryException internalRepositoryException = new InternalRepositoryException(e);
        logger.error(message, internalRepositoryException);
        throw internalRepositoryException;
    }

    /**
     * Wraps the single id in an array; a null stateId yields an empty map, so this returns null,
     * while a known state with no rows returns an empty set.
     */
    public Set<UUID> getComponentsForState(Connection context, UUID stateId) throws InternalRepositoryException {
        return getComponentsForStates(context, new UUID[] { stateId }).get(stateId);
    }
    
    
}
