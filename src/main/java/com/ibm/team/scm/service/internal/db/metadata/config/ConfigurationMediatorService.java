/*
 * Builds SQL text once per instance for the state-selection child table, the configuration table
 * and a lock-lookup join. It takes every table and column name from the mapping service, then runs
 * the statements on connections the caller supplies. All selection reads go through one private
 * fetch routine. That routine puts one marker per configuration id into an IN list, passes the
 * item or name values to QueryByBlocksFactory, and turns each row into a StateSelection. Writes
 * cover batched inserts, updates and deletes of selections, whole-configuration copies and merges
 * done as single INSERT ... SELECT statements, and a configuration update guarded by its previous
 * state id. findLocks returns a lazy iterator that runs one query per combination of id chunks and
 * groups the rows into per-workspace lock reports.
 */
package com.ibm.team.scm.service.internal.db.metadata.config;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.BatchUpdate;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.db.util.DBUUID;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.LockReport;
import com.ibm.team.scm.common.internal.dto.impl.ComponentReport;
import com.ibm.team.scm.common.internal.dto.impl.VersionableReport;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Helper class for Configuration Mediator
 */
public class ConfigurationMediatorService
    extends MediatorServiceDelegator
    implements IConfigurationMediatorService
{

    /**
     * Every SQL and repository error is logged here before it is rethrown; a failed fetch-size
     * hint is only logged.
     */
    private static final Log logger = LogFactory.getLog(ConfigurationMediatorService.class);   
    
    /**
     * Read once per instance. The default is "true", and Boolean.valueOf ignores case, so any
     * other value of the system property turns off the fetch-size hint that the fetch routine sets
     * on Oracle.
     */
    private final boolean SET_FETCH_SIZE_ON_ORACLE = Boolean.valueOf(System.getProperty("com.ibm.team.scm.setConfigurationFetchSizeOnOracle", "true"));  //$NON-NLS-1$//$NON-NLS-2$

    /**
     * Supplies the database provider on every call, so string conversion, update counts and
     * timestamps follow the provider. In the constructor it also supplies the UUID column type
     * used in casts.
     */
    private final IComponentMetadataProviderManagerService cmpms;
    
    /**
     * Every SQL field below is assembled once in the constructor and prepared again on each call.
     * Parameters are bound by position, so reordering markers in a string means changing the
     * matching binding code as well.
     */
    private final String INSERT_SELECTION;
    private final String UPDATE_SELECTION;
    private final String DELETE_SELECTION;
    private final String DELETE_ALL_SELECTIONS;
    private final String CLONE_SELECTIONS;
    private final String CLONE_CHANGED_SELECTIONS;
    private final String COMBINE_SELECTIONS_INTO_THIRD;
    private final String COMBINE_SELECTIONS_INTO_OVERRIDES;
    private final String DELETE_NULL_SELECTIONS;
    private final String SELECT_NUM_SELECTIONS_IN_COMBINATION;
    private final String SELECT_NUM_SELECTIONS_IN_COMBINATION_WITH_LOCKS;
    private final String SELECT_NUM_CHANGED_SELECTIONS;
    /**
     * Each PREFIX/SUFFIX pair wraps the configuration-id markers. The fetch routine writes the
     * prefix, then one "?" per configuration, then the suffix, and passes any value list and tail
     * to the block query helper.
     */
    private final String SELECT_ALL_ITEMS_PREFIX;
    private final String SELECT_ALL_ITEMS_SUFFIX;
    private final String SELECT_ALL_LIKE_NAME_SUFFIX;
    private final String SELECT_SOME_ITEMS_PREFIX;
    private final String SELECT_SOME_ITEMS_SUFFIX;
    private final String SELECT_LOCKED_ITEMS_SUFFIX;
    private final String SELECT_SOME_ITEMS_TAIL; // to work around a problem with DB2's optimizer
    private final String SELECT_SOME_ITEMS_CHILDREN_PREFIX;
    private final String SELECT_SOME_ITEMS_CHILDREN_SUFFIX;
    private final String SELECT_SOME_ITEMS_CHILDREN_TAIL; // to work around a problem with DB2's optimizer
    private final String SELECT_ROOT_ITEMS_PREFIX;
    private final String SELECT_ROOT_ITEMS_SUFFIX;
    private final String UPDATE_CONFIGURATION;
    private final String SELECT_CONFIGURATION;
    private final String SELECT_CONFIGURATION_FOR_HISTORY_GRAPH_NODE_HASH;
    private final String FIND_ALL_LOCKS;
    private final String FIND_MY_LOCKS;
    private final String FIND_LOCKS_WS_FILTER;
    private final String FIND_LOCKS_COMP_FILTER;
    private final String FIND_LOCKS_ITEM_FILTER;
    private final String FIND_LOCKS_ORDER_BY;
    /**
     * The provider's limit on entries in one IN list. findLocks splits its id lists by it,
     * reserving one slot for the contributor filter.
     */
    private final int blockSize;

    /**
     * Set false only in the DB2 branch of the constructor. When it is false, the fetch routine
     * queries each configuration separately whenever several configurations and several values are
     * given.
     */
    private boolean doMultiConfigurationSelect;
    
    /**
     * Looks up table and column names for the selection child table, the configuration table and
     * the component-entry table, and builds every SQL string from them. It also fixes the
     * provider-dependent choices: optimizer hints, multi-configuration fetching, the string prefix
     * in the lock join, and the block size. No SQL is executed here.
     */
    public ConfigurationMediatorService(IMappingService mappingService, IComponentMetadataProviderManagerService metadataService, IMediatorService baseService) throws InternalRepositoryException  {
        super(baseService);
        cmpms = metadataService;
        IDbProvider provider = cmpms.getDbProvider();
        ScmPackage pkg = ScmPackage.eINSTANCE;
        RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;

        EClass cfgCls = pkg.getConfiguration();
        ItemType cfgType = ItemUtil.itemTypeFor(cfgCls);
        
        // Selections are a multi-valued feature of Configuration kept in a child table. The map
        // for that path gives the table name, and the path helpers below give each column, down to
        // the referenced item's id.
        AbstractORMap map = mappingService.getMapForPath(cfgType, new EStructuralFeature[] {
                        pkg.getConfiguration_Selections()
          });
        final String STATE_SELECTION_TABLE  = map.getTableMap().getQualifiedName();
        final String STATE_COL  = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {
                        pkg.getConfiguration_Selections(), pkg.getStateSelection_State()
                });
        final String SS_NAME_COL  = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {
                        pkg.getConfiguration_Selections(), pkg.getStateSelection_Name()
                });
        final String SS_ID_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {
                        pkg.getConfiguration_Selections(), rpkg.getHelper_InternalId()
                });
        // The child table's parent key holds the owning configuration's id. Every selection
        // statement filters or joins on this column.
        final String SS_PARENT_ID_COL = ((ChildTableMap) mappingService.getMapForPath(cfgType, new EStructuralFeature[] {
                pkg.getConfiguration_Selections() 
        }).getTableMap()).getParentKeyColumn().getDbName();
        final String SS_ITEM_ID_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] {
            pkg.getConfiguration_Selections(), pkg.getStateSelection_Item(), rpkg.getItemHandle_ItemId()
        });
        // The item reference stores its item type as a number in a separate discriminator column.
        // Readers turn that number back into an ItemType through ItemTypesToDBIDs.
        final String SS_ITEM_TYPE_COL = ((FeatureMap)mappingService.getMapForPath(cfgType, new EStructuralFeature[] {
            pkg.getConfiguration_Selections(), pkg.getStateSelection_Item()
        })).getReferenceDiscriminatorColumn().getDbName();
        final String SS_PARENT_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] { 
            pkg.getConfiguration_Selections(), pkg.getStateSelection_Parent() 
        });
        final String SS_LOCK_COL = mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] { 
            pkg.getConfiguration_Selections(), pkg.getStateSelection_LockedBy() 
        });
        
        // The column order here fixes the eight positions that the insert batch in
        // jdbcUpdateStateSelections binds.
        INSERT_SELECTION = new StringBuilder().
            append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").    //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", ").  //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
            append(STATE_COL).append(", "). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", ").append(SS_NAME_COL).append(", ").  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            append(SS_LOCK_COL).append(")").  //$NON-NLS-1$
            append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?)").toString(); //$NON-NLS-1$
        
        // Finds a selection by configuration id and item id and rewrites its state, parent, name
        // and lock. The item id and item type columns are left as they are.
        UPDATE_SELECTION = new StringBuilder().
            append("UPDATE ").append(STATE_SELECTION_TABLE).   //$NON-NLS-1$
            append(" SET ").append(STATE_COL).append(" = ?, ").  //$NON-NLS-1$//$NON-NLS-2$
            append(SS_PARENT_COL).append(" = ?, ").  //$NON-NLS-1$
            append(SS_NAME_COL).append(" = ?, "). //$NON-NLS-1$
            append(SS_LOCK_COL).append(" = ?"). //$NON-NLS-1$
            append(" WHERE ").append(SS_PARENT_ID_COL).append(" = ? AND ").  //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ITEM_ID_COL).append(" = ?").toString(); //$NON-NLS-1$

        DELETE_SELECTION = new StringBuilder().
            append("DELETE FROM ").append(STATE_SELECTION_TABLE).   //$NON-NLS-1$
            append(" WHERE ").append(SS_PARENT_ID_COL).append(" = ? AND ").  //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ITEM_ID_COL).append(" = ?").toString(); //$NON-NLS-1$

        // Deletes every selection of one configuration; clearAllStateSelections runs it.
        DELETE_ALL_SELECTIONS = new StringBuilder().
            append("DELETE FROM ").append(STATE_SELECTION_TABLE).   //$NON-NLS-1$
            append(" WHERE ").append(SS_PARENT_ID_COL).append(" = ?").toString(); //$NON-NLS-1$

        // The UUID column type of the generated schema for this component. The copy statements use
        // it to cast the configuration-id marker that sits in their select lists.
        final String uuid_type = metadataService.getGenerationContext("scm", "com.ibm.team.scm").getMapper().getColumnType(RepositoryPackage.eINSTANCE.getUUID()); //$NON-NLS-1$ //$NON-NLS-2$

        // Copies every row of one configuration to another, keeping each row's id and values. The
        // lock column is in neither column list, so locks are not copied. Marker 1 is the target
        // id in the select list and marker 2 is the source id. A marker in a select list has no
        // type of its own, hence the CAST.
        CLONE_SELECTIONS = new StringBuilder().
            append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").    //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").  //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", "). //$NON-NLS-1$ //$NON-NLS-2$
            append(STATE_COL).append(", "). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", ").append(SS_NAME_COL). //$NON-NLS-1$
            append(") ").append("SELECT ").  //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ID_COL).append(", CAST(? AS ").append(uuid_type).append("), ").append(SS_ITEM_ID_COL). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            append(", "). //$NON-NLS-1$
            append(SS_ITEM_TYPE_COL).append(", "). //$NON-NLS-1$
            append(STATE_COL).append(", "). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", "). //$NON-NLS-1$
            append(SS_NAME_COL).
            append(" FROM "). //$NON-NLS-1$
            append(STATE_SELECTION_TABLE).
            append(" WHERE ").  //$NON-NLS-1$
            append(SS_PARENT_ID_COL).append(" = ?").toString(); //$NON-NLS-1$

        // Ends with the parent-id column name and no operator. Each use appends "= ?)", which
        // completes its WHERE clause and closes the derived table.
        final String SELECT_STATES_AND_ID = (new StringBuilder().
                append("SELECT ").  //$NON-NLS-1$
                append(SS_ID_COL).append(", ").  //$NON-NLS-1$
                append(SS_PARENT_ID_COL).append(", "). //$NON-NLS-1$
                append(SS_ITEM_ID_COL).append(", "). //$NON-NLS-1$
                append(SS_ITEM_TYPE_COL).
                append(", "). //$NON-NLS-1$
                append(STATE_COL).append(", "). //$NON-NLS-1$
                append(SS_PARENT_COL).append(", "). //$NON-NLS-1$
                append(SS_NAME_COL).append(", "). //$NON-NLS-1$
                append(SS_LOCK_COL).append(" FROM "). //$NON-NLS-1$
                append(STATE_SELECTION_TABLE).append(" WHERE ").  //$NON-NLS-1$
                append(SS_PARENT_ID_COL)
            ).toString();
        
        // Copies to a target the override rows whose state differs from the base row for the same
        // item. The NULL clauses are needed because <> with a NULL side is never true. Example:
        // override {A:s1, B:s2, C:null, D:s4} against base {A:s1, B:s3, C:s5} copies B by <>, C by
        // the first NULL clause and D, which has no base row, by the second.
        CLONE_CHANGED_SELECTIONS = new StringBuilder().
            append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").    //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").  //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", "). //$NON-NLS-1$ //$NON-NLS-2$
            append(STATE_COL).append(", "). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", ").append(SS_NAME_COL). //$NON-NLS-1$
            append(") ").append("("). //$NON-NLS-1$ //$NON-NLS-2$
            append("SELECT override.").append(SS_ID_COL).append(", CAST(? AS ").append(uuid_type).append("), override.").append(SS_ITEM_ID_COL). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            append(", override."). //$NON-NLS-1$
            append(SS_ITEM_TYPE_COL).append(", override."). //$NON-NLS-1$
            append(STATE_COL).append(", override."). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", override."). //$NON-NLS-1$
            append(SS_NAME_COL).append(" FROM "). //$NON-NLS-1$
            append("("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) override LEFT OUTER JOIN ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) base ON base.").append(SS_ITEM_ID_COL).append(" = override."). //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ITEM_ID_COL).
            append(" WHERE override."). //$NON-NLS-1$
            append(STATE_COL).append(" <> base."). //$NON-NLS-1$
            append(STATE_COL). //$NON-NLS-1$
            append(" OR "). //$NON-NLS-1$
            append("(override.").append(STATE_COL).append(" IS NULL AND base.").append(STATE_COL).append(" IS NOT NULL) OR "). //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
            append("(override.").append(STATE_COL).append(" IS NOT NULL AND base.").append(STATE_COL).append("  IS NULL)"). //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
            append(")"). //$NON-NLS-1$
            toString();

        // Fills a third configuration with two kinds of rows. First come base rows whose item has
        // no override row: the right join keeps every base row, and "override item IS NULL" leaves
        // the unmatched ones. Then come override rows that have a state; a null-state override
        // drops its item. Example: base {A:s1, B:s2, C:s3} with overrides {B:s4, C:null, D:s5}
        // gives {A:s1, B:s4, D:s5}. Locks are not copied.
        COMBINE_SELECTIONS_INTO_THIRD = new StringBuilder().
            append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").    //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").  //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", "). //$NON-NLS-1$ //$NON-NLS-2$
            append(STATE_COL).append(", "). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", ").append(SS_NAME_COL). //$NON-NLS-1$
            append(") ").append("("). //$NON-NLS-1$ //$NON-NLS-2$
            append("SELECT base.").append(SS_ID_COL).append(", CAST(? AS ").append(uuid_type).append("), base.").append(SS_ITEM_ID_COL). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            append(", base."). //$NON-NLS-1$
            append(SS_ITEM_TYPE_COL).append(", base."). //$NON-NLS-1$
            append(STATE_COL).append(", base."). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", base."). //$NON-NLS-1$
            append(SS_NAME_COL).append(" FROM "). //$NON-NLS-1$
            append("("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) override RIGHT OUTER JOIN ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) base ON base.").append(SS_ITEM_ID_COL).append(" = override."). //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ITEM_ID_COL).
            append(" WHERE override."). //$NON-NLS-1$
            append(SS_ITEM_ID_COL).
            append(" IS NULL"). //$NON-NLS-1$
            append(" UNION ALL "). //$NON-NLS-1$
            append("SELECT "). //$NON-NLS-1$
            append(SS_ID_COL).append(", CAST(? AS ").append(uuid_type).append("), ").append(SS_ITEM_ID_COL). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            append(", "). //$NON-NLS-1$
            append(SS_ITEM_TYPE_COL).append(", "). //$NON-NLS-1$
            append(STATE_COL).
            append(", "). //$NON-NLS-1$
            append(SS_PARENT_COL).
            append(", "). //$NON-NLS-1$
            append(SS_NAME_COL).append(" FROM "). //$NON-NLS-1$
            append(STATE_SELECTION_TABLE).append(" WHERE "). //$NON-NLS-1$
            append(SS_PARENT_ID_COL).append("= ? AND "). //$NON-NLS-1$
            append(STATE_COL).append(" IS NOT NULL"). //$NON-NLS-1$
            append(")"). //$NON-NLS-1$
            toString();

        // Merges a base into the overrides configuration in place. Base rows, lock column
        // included, are inserted under the overrides id, but only for items that have no override
        // row. Null overrides are removed afterwards by DELETE_NULL_SELECTIONS.
        COMBINE_SELECTIONS_INTO_OVERRIDES = new StringBuilder().
            append("INSERT INTO ").append(STATE_SELECTION_TABLE).append(" (").    //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ID_COL).append(", ").append(SS_PARENT_ID_COL).append(", ").  //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_ITEM_ID_COL).append(", ").append(SS_ITEM_TYPE_COL).append(", "). //$NON-NLS-1$ //$NON-NLS-2$
            append(STATE_COL).append(", "). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", ").append(SS_NAME_COL).append(", "). //$NON-NLS-1$ //$NON-NLS-2$
            append(SS_LOCK_COL).   //$NON-NLS-1$
            append(") ").append("SELECT base.").append(SS_ID_COL). //$NON-NLS-1$ //$NON-NLS-2$
            append(", CAST(? AS ").append(uuid_type).append("), base.").append(SS_ITEM_ID_COL). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            append(", base."). //$NON-NLS-1$
            append(SS_ITEM_TYPE_COL).
            append(", base."). //$NON-NLS-1$
            append(STATE_COL).
            append(", base."). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", base.").append(SS_NAME_COL).append(", "). //$NON-NLS-1$//$NON-NLS-2$
            append("base.").append(SS_LOCK_COL).append(" FROM "). //$NON-NLS-1$ //$NON-NLS-2$
            append("("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) base LEFT OUTER JOIN ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) override ON base.").append(SS_ITEM_ID_COL).append(" = override."). //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ITEM_ID_COL). //$NON-NLS-1$
            append(" WHERE override."). //$NON-NLS-1$
            append(SS_ITEM_ID_COL).
            append(" IS NULL"). //$NON-NLS-1$
            toString();

        // Deletes only rows with neither a state nor a lock, so a null-state override that still
        // holds a lock survives the in-place merge.
        DELETE_NULL_SELECTIONS = new StringBuilder().
            append("DELETE FROM "). //$NON-NLS-1$
            append(STATE_SELECTION_TABLE).   //$NON-NLS-1$
            append(" WHERE "). //$NON-NLS-1$
            append(SS_PARENT_ID_COL).
            append(" = ? AND "). //$NON-NLS-1$
            append(STATE_COL).
            append(" IS NULL AND "). //$NON-NLS-1$
            append(SS_LOCK_COL).append(" IS NULL"). //$NON-NLS-1$ 
             toString();

        // Columns 1 to 7 are in the order processRow reads them: configuration id, item id, type
        // number, state, parent, name, lock. The string ends at the parent-id column so each fetch
        // prefix can append " IN (".
        final String SELECT_STATES =  new StringBuilder().
            append("SELECT "). //$NON-NLS-1$
            append(SS_PARENT_ID_COL).append(", "). //$NON-NLS-1$
            append(SS_ITEM_ID_COL).append(", "). //$NON-NLS-1$
            append(SS_ITEM_TYPE_COL).append(", "). //$NON-NLS-1$
            append(STATE_COL).append(", "). //$NON-NLS-1$
            append(SS_PARENT_COL).append(", "). //$NON-NLS-1$
            append(SS_NAME_COL).append(", "). //$NON-NLS-1$
            append(SS_LOCK_COL).
            append(" FROM "). //$NON-NLS-1$
            append(STATE_SELECTION_TABLE).append(" WHERE "). //$NON-NLS-1$
            append(SS_PARENT_ID_COL).toString(); //$NON-NLS-1$

        // Counts what COMBINE_SELECTIONS_INTO_THIRD would insert. Count a is base rows with no
        // override row, and count b is override rows with a state. With that statement's example,
        // a is 1 (A) and b is 2 (B, D), giving 3. The markers are overrides, base, overrides.
        SELECT_NUM_SELECTIONS_IN_COMBINATION = new StringBuilder().
            append("SELECT a.cnt + b.cnt FROM "). //$NON-NLS-1$
            append("(SELECT COUNT(*) AS cnt FROM ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) override RIGHT OUTER JOIN ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) base ON base.").append(SS_ITEM_ID_COL).append(" = override."). //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ITEM_ID_COL).
            append(" WHERE override."). //$NON-NLS-1$
            append(SS_ITEM_ID_COL).
            append(" IS NULL) a, "). //$NON-NLS-1$
            append("(SELECT COUNT(*) AS cnt FROM "). //$NON-NLS-1$
            append(STATE_SELECTION_TABLE).    //$NON-NLS-1$
            append(" WHERE "). //$NON-NLS-1$
            append(SS_PARENT_ID_COL).
            append("= ? AND "). //$NON-NLS-1$
            append(STATE_COL).
            append(" IS NOT NULL) b"). //$NON-NLS-1$
            toString();

        // The same count, except that b also includes rows holding only a lock. This equals what
        // overrides holds after the in-place merge: the unmatched base rows added, plus every
        // override row with a state or a lock.
        SELECT_NUM_SELECTIONS_IN_COMBINATION_WITH_LOCKS = new StringBuilder().
            append("SELECT a.cnt + b.cnt FROM "). //$NON-NLS-1$
            append("(SELECT COUNT(*) AS cnt FROM ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) override RIGHT OUTER JOIN ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) base ON base.").append(SS_ITEM_ID_COL).append(" = override."). //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ITEM_ID_COL).
            append(" WHERE override."). //$NON-NLS-1$
            append(SS_ITEM_ID_COL).
            append(" IS NULL) a, "). //$NON-NLS-1$
            append("(SELECT COUNT(*) AS cnt FROM "). //$NON-NLS-1$
            append(STATE_SELECTION_TABLE).    //$NON-NLS-1$
            append(" WHERE "). //$NON-NLS-1$
            append(SS_PARENT_ID_COL).
            append("= ? AND ("). //$NON-NLS-1$
            append(STATE_COL).
            append(" IS NOT NULL OR "). //$NON-NLS-1$
            append(SS_LOCK_COL).
            append(" IS NOT NULL)) b"). //$NON-NLS-1$
            toString();

        // Counts exactly the rows CLONE_CHANGED_SELECTIONS would copy, using the same left join
        // and the same NULL-aware comparison. The markers are overrides, then base.
        SELECT_NUM_CHANGED_SELECTIONS = new StringBuilder().
            append("SELECT COUNT(*) FROM ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) override LEFT OUTER JOIN ("). //$NON-NLS-1$
            append(SELECT_STATES_AND_ID).
            append("= ?) base ON base.").append(SS_ITEM_ID_COL).append(" = override."). //$NON-NLS-1$//$NON-NLS-2$
            append(SS_ITEM_ID_COL).
            append(" WHERE override."). //$NON-NLS-1$
            append(STATE_COL).append(" <> base."). //$NON-NLS-1$
            append(STATE_COL).
            append(" OR (override."). //$NON-NLS-1$
            append(STATE_COL).
            append(" IS NULL AND base."). //$NON-NLS-1$
            append(STATE_COL).
            append(" IS NOT NULL) OR (override."). //$NON-NLS-1$
            append(STATE_COL).
            append(" IS NOT NULL AND base."). //$NON-NLS-1$
            append(STATE_COL).
            append(" IS NULL)").  //$NON-NLS-1$
            toString();
        
        // Reads every selection of the listed configurations. SELECT_ALL_ITEMS_SUFFIX only closes
        // the IN list.
        SELECT_ALL_ITEMS_PREFIX = new StringBuilder().
            append(SELECT_STATES).
            append(" IN (").toString(); //$NON-NLS-1$

        SELECT_ALL_ITEMS_SUFFIX = ")"; //$NON-NLS-1$
        
        // Closes the configuration list and filters on name. The list after IN comes from the
        // values passed with the query, which selectItemStatesByName supplies as one converted
        // name.
        SELECT_ALL_LIKE_NAME_SUFFIX = new StringBuilder().
            append(") AND ").  //$NON-NLS-1$
            append(SS_NAME_COL).
            append(" IN ").toString();   //$NON-NLS-1$
        
        SELECT_SOME_ITEMS_PREFIX = new StringBuilder().
            append(SELECT_STATES). 
            append(" IN (").toString(); //$NON-NLS-1$
        
        // Closes the configuration list and filters on item id. The list after IN comes from
        // itemIdValues when the query runs.
        SELECT_SOME_ITEMS_SUFFIX = new StringBuilder().
            append(") AND ").  //$NON-NLS-1$
            append(SS_ITEM_ID_COL).
            append(" IN ").toString();  //$NON-NLS-1$
        
        // Keeps only rows whose lock column is set. It is used with no value list.
        SELECT_LOCKED_ITEMS_SUFFIX = new StringBuilder().
            append(") AND ").  //$NON-NLS-1$
            append(SS_LOCK_COL).
            append(" IS NOT NULL").toString();  //$NON-NLS-1$

        SELECT_SOME_ITEMS_CHILDREN_PREFIX = new StringBuilder().
            append(SELECT_STATES). 
            append(" IN (").toString(); //$NON-NLS-1$

        // Filters on the parent column, so the query returns the children of the given parent item
        // ids.
        SELECT_SOME_ITEMS_CHILDREN_SUFFIX = new StringBuilder().
            append(") AND ").  //$NON-NLS-1$
            append(SS_PARENT_COL).
            append(" IN ").toString();  //$NON-NLS-1$

        // Only the DB2 provider gets optimizer guidelines appended after the value list, and
        // single-configuration fetching. Every other provider gets empty tails and combined
        // multi-configuration queries.
        if (DBProviderUtil.isDB2(provider)) {
            // The guideline is written inside a SQL comment. It enables in-list-to-join on the
            // item-id column, disables it on the parent-id column, and names a nested-loop join
            // onto the selection table.
            SELECT_SOME_ITEMS_TAIL = new StringBuilder().
                append(" /* <OPTGUIDELINES><INLIST2JOIN TABLE='").append(STATE_SELECTION_TABLE). //$NON-NLS-1$
                append("' COLUMN='").append(SS_ITEM_ID_COL).append("' OPTION='ENABLE'/>"). //$NON-NLS-1$//$NON-NLS-2$
                append("<INLIST2JOIN TABLE='").append(STATE_SELECTION_TABLE).append("' COLUMN='").append(SS_PARENT_ID_COL).append("' OPTION='DISABLE'/>"). //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                append("<NLJOIN><ACCESS TABID='Q3'/><ACCESS TABLE='").append(STATE_SELECTION_TABLE).append("'/></NLJOIN>"). //$NON-NLS-1$ //$NON-NLS-2$
                append("</OPTGUIDELINES> */").toString();       //$NON-NLS-1$

            // The same guideline as for item lookups, keyed on the parent column instead, for
            // child lookups.
            SELECT_SOME_ITEMS_CHILDREN_TAIL = new StringBuilder().
                append(" /* <OPTGUIDELINES><INLIST2JOIN TABLE='").append(STATE_SELECTION_TABLE). //$NON-NLS-1$
                append("' COLUMN='").append(SS_PARENT_COL).append("' OPTION='ENABLE'/>"). //$NON-NLS-1$//$NON-NLS-2$
                append("<INLIST2JOIN TABLE='").append(STATE_SELECTION_TABLE).append("' COLUMN='").append(SS_PARENT_ID_COL).append("' OPTION='DISABLE'/>"). //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                append("<NLJOIN><ACCESS TABID='Q3'/><ACCESS TABLE='").append(STATE_SELECTION_TABLE).append("'/></NLJOIN>"). //$NON-NLS-1$ //$NON-NLS-2$
                append("</OPTGUIDELINES> */").toString();       //$NON-NLS-1$

            doMultiConfigurationSelect = false;
        } else {
            SELECT_SOME_ITEMS_TAIL = ""; //$NON-NLS-1$
            SELECT_SOME_ITEMS_CHILDREN_TAIL = ""; //$NON-NLS-1$
            doMultiConfigurationSelect = true;
        }
        
        // Root selections are rows with no parent and a state, so null-state overrides are left
        // out.
        SELECT_ROOT_ITEMS_PREFIX = new StringBuilder().
            append(SELECT_STATES). 
            append(" IN (").toString(); //$NON-NLS-1$

        SELECT_ROOT_ITEMS_SUFFIX = new StringBuilder().
            append(") AND ").  //$NON-NLS-1$
            append(SS_PARENT_COL).
            append(" IS NULL AND "). //$NON-NLS-1$
            append(STATE_COL).
            append(" IS NOT NULL"). //$NON-NLS-1$
            toString();
        
        // Column names for the configuration table. UPDATE_CONFIGURATION and both
        // SELECT_CONFIGURATION strings use them, and their order there fixes the binding and
        // reading positions.
        EClass configEClass = ScmPackage.eINSTANCE.getConfiguration();
        ItemType configItemType = ItemUtil.itemTypeFor(configEClass);
        AbstractORMap configMap = mappingService.getTableMapFor(configItemType); 
        
        final String CONFIG_TABLE = configMap.getTableMap().getQualifiedName();
        final String CONFIG_ITEM_ID_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            rpkg.getItemHandle_ItemId()
        });
        final String CONFIG_STATE_ID_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            rpkg.getItemHandle_StateId()
        });
        final String CONFIG_MODIFIED_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            rpkg.getItem_Modified()
        });
        final String CONFIG_MODIFIED_BY_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            rpkg.getItem_ModifiedBy(), rpkg.getItemHandle_ItemId()
        });
        final String CONFIG_NUM_SELECTIONS_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            ScmPackage.eINSTANCE.getConfiguration_NumSelections()
        });
        final String CONFIG_BASE_CONFIGURATION_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            ScmPackage.eINSTANCE.getConfiguration_BaseConfiguration(), rpkg.getItemHandle_ItemId()
        });
        final String CONFIG_NUM_SELECTIONS_IN_BASE_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            ScmPackage.eINSTANCE.getConfiguration_NumSelectionsInBase()
        });
        final String CONFIG_OVERRIDES_CONFIG_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            ScmPackage.eINSTANCE.getConfiguration_OverridesConfiguration(), rpkg.getItemHandle_ItemId()
        });
        final String CONFIG_CHANGE_HISTORY_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            ScmPackage.eINSTANCE.getConfiguration_ChangeHistory(), rpkg.getItemHandle_ItemId()
        });
        final String CONFIG_HISTORY_NODE_COL = mappingService.getColumnDbNameForPath(configItemType, new EStructuralFeature[] {
            ScmPackage.eINSTANCE.getConfiguration_HistoryGraphNode()
        });
        
        // An optimistic update: the row is found by item id and by the state id it currently
        // holds, and its state id is replaced with the new one. If another writer has already
        // changed the state id, no row matches and the update count is 0. Markers 1 to 9 are the
        // SET values; 10 and 11 are the item id and the expected state id.
        UPDATE_CONFIGURATION = new StringBuilder().
            append("UPDATE "). //$NON-NLS-1$
            append(CONFIG_TABLE).
            append(" SET ").append(CONFIG_STATE_ID_COL).append("= ?, ").   //$NON-NLS-1$//$NON-NLS-2$
            append(CONFIG_MODIFIED_COL).append(" = ?, "). //$NON-NLS-1$
            append(CONFIG_MODIFIED_BY_COL).append(" = ?, "). //$NON-NLS-1$
            append(CONFIG_NUM_SELECTIONS_COL).append("= ?, "). //$NON-NLS-1$
            append(CONFIG_BASE_CONFIGURATION_COL).append("= ?, "). //$NON-NLS-1$
            append(CONFIG_NUM_SELECTIONS_IN_BASE_COL).append("= ?, "). //$NON-NLS-1$
            append(CONFIG_OVERRIDES_CONFIG_COL).append("= ?, "). //$NON-NLS-1$
            append(CONFIG_CHANGE_HISTORY_COL).append("= ?, "). //$NON-NLS-1$
            append(CONFIG_HISTORY_NODE_COL).append("= ?"). //$NON-NLS-1$
            append(" WHERE ").append(CONFIG_ITEM_ID_COL).append("= ? AND "). //$NON-NLS-1$ //$NON-NLS-2$
            append(CONFIG_STATE_ID_COL).append(" = ?").   //$NON-NLS-1$
            toString();

        // Columns 1 to 10 are in the order selectConfiguration reads them.
        SELECT_CONFIGURATION = new StringBuilder().
            append("SELECT ").append(CONFIG_ITEM_ID_COL).append(", ").    //$NON-NLS-1$//$NON-NLS-2$
            append(CONFIG_STATE_ID_COL).append(", ").append(CONFIG_MODIFIED_BY_COL).append(", "). //$NON-NLS-1$//$NON-NLS-2$
            append(CONFIG_MODIFIED_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_NUM_SELECTIONS_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_BASE_CONFIGURATION_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_NUM_SELECTIONS_IN_BASE_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_OVERRIDES_CONFIG_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_CHANGE_HISTORY_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_HISTORY_NODE_COL). append(" FROM "). //$NON-NLS-1$
            append(CONFIG_TABLE).
            append(" WHERE "). //$NON-NLS-1$
            append(CONFIG_ITEM_ID_COL).append(" = ?"). //$NON-NLS-1$
            toString();
        
        // The same column list, looked up by history graph node instead of item id. If several
        // rows share a node value, the reader still takes only the first row returned.
        SELECT_CONFIGURATION_FOR_HISTORY_GRAPH_NODE_HASH = new StringBuilder().
            append("SELECT ").append(CONFIG_ITEM_ID_COL).append(", ").    //$NON-NLS-1$//$NON-NLS-2$
            append(CONFIG_STATE_ID_COL).append(", ").append(CONFIG_MODIFIED_BY_COL).append(", "). //$NON-NLS-1$//$NON-NLS-2$
            append(CONFIG_MODIFIED_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_NUM_SELECTIONS_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_BASE_CONFIGURATION_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_NUM_SELECTIONS_IN_BASE_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_OVERRIDES_CONFIG_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_CHANGE_HISTORY_COL).append(", "). //$NON-NLS-1$
            append(CONFIG_HISTORY_NODE_COL). append(" FROM "). //$NON-NLS-1$
            append(CONFIG_TABLE).
            append(" WHERE "). //$NON-NLS-1$
            append(CONFIG_HISTORY_NODE_COL).append(" = ?"). //$NON-NLS-1$
            toString();
        
        // Component entries carry a workspace id and a component id. The lock query joins through
        // them so that each lock is reported with its workspace and component.
        ItemType ceType = ItemUtil.itemTypeFor(pkg.getComponentEntry());
        AbstractORMap ceMap = mappingService.getMapForPath(ceType, new EStructuralFeature[0]); 
        final String CE_TABLE = ceMap.getTableMap().getQualifiedName();
        final String CE_COMP_ID_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[] {
            pkg.getComponentEntry_Component(), rpkg.getItemHandle_ItemId()
        });
        final String CE_WS_ID_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[] {
            pkg.getComponentEntry_Workspace(), rpkg.getItemHandle_ItemId()
        });
        
        final String CE_ITEM_ID_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[] {
            rpkg.getItemHandle_ItemId()
        });
        
        // On Derby (provider kind 6) the join order is fixed with a property hint
        String DERBY = DBProviderUtil.getKind(provider) == DBProviderUtil.KIND_DERBY ? "-- DERBY-PROPERTIES joinOrder = FIXED\n" : ""; //$NON-NLS-1$//$NON-NLS-2$
        // Joins each selection to its configuration by parent id, then to the component entry
        // whose item id equals the configuration's history graph node. The columns are workspace,
        // component, item id, type and lock holder. The final equality for the entry join is
        // appended just below.
        String LOCK_SELECTION = new StringBuilder().
            append("SELECT CE.").append(CE_WS_ID_COL).append(", CE.").append(CE_COMP_ID_COL). //$NON-NLS-1$ //$NON-NLS-2$
            append(", SS.").append(SS_ITEM_ID_COL). //$NON-NLS-1$
            append(", SS.").append(SS_ITEM_TYPE_COL). //$NON-NLS-1$
            append(", SS.").append(SS_LOCK_COL). //$NON-NLS-1$
            append(" FROM "). //$NON-NLS-1$
            append(DERBY).
            append(STATE_SELECTION_TABLE).
            append(" SS "). //$NON-NLS-1$
            append(" JOIN "). //$NON-NLS-1$
            append(CONFIG_TABLE).
            append(" C ON C."). //$NON-NLS-1$
            append(CONFIG_ITEM_ID_COL).
            append(" = SS."). //$NON-NLS-1$
            append(SS_PARENT_ID_COL).
            append(" JOIN "). //$NON-NLS-1$
            append(CE_TABLE).
            append(" CE ON C.").append(CONFIG_HISTORY_NODE_COL).toString(); //$NON-NLS-1$

        // The history node is written through convertInputStringData. So when that conversion adds
        // a prefix, detected by converting an empty string, the entry id gets the same prefix in
        // the join; otherwise the ids are compared directly.
        if(!"".equals(provider.convertInputStringData(""))) { //$NON-NLS-1$ //$NON-NLS-2$
            String prefix = provider.convertInputStringData(""); //$NON-NLS-1$
            LOCK_SELECTION = new StringBuilder().
                append(LOCK_SELECTION).
                append(" = concat('").append(prefix).append("',  CE.").append(CE_ITEM_ID_COL).append(")").toString(); //$NON-NLS-1$//$NON-NLS-2$
        } else {
            LOCK_SELECTION = new StringBuilder().
                append(LOCK_SELECTION).
                append(" = CE.").append(CE_ITEM_ID_COL).toString(); //$NON-NLS-1$
        }
        
        // Every locked selection; findLocks uses it when no contributor is given.
        FIND_ALL_LOCKS = new StringBuilder().
            append(LOCK_SELECTION).
            append(" WHERE SS.").append(SS_LOCK_COL).append(" IS NOT NULL").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Filters by lock holder. In FIND_MY_LOCKS this is the first marker, which is why
        // buildNextQuery adds the contributor before any block ids.
        String FIND_LOCKS_USER_FILTER = new StringBuilder().append("SS.").append(SS_LOCK_COL).append(" = ?").toString(); //$NON-NLS-1$//$NON-NLS-2$
        FIND_MY_LOCKS = new StringBuilder().
            append(LOCK_SELECTION).
            append(" WHERE "). //$NON-NLS-1$
            append(FIND_LOCKS_USER_FILTER).toString();
        // Each filter opens an IN list holding its first marker. buildNextQuery adds ", ?" for
        // each further id and then the closing parenthesis.
        FIND_LOCKS_WS_FILTER = new StringBuilder().append(" AND CE.").append(CE_WS_ID_COL).append(" IN (?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        FIND_LOCKS_COMP_FILTER = new StringBuilder().append(" AND CE.").append(CE_COMP_ID_COL).append(" IN (?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        FIND_LOCKS_ITEM_FILTER = new StringBuilder().append(" AND SS.").append(SS_ITEM_ID_COL).append(" IN (?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        // Sorts rows by workspace, then component, so next() can group consecutive rows into one
        // report per workspace.
        FIND_LOCKS_ORDER_BY = new StringBuilder().append(" ORDER BY CE.").append(CE_WS_ID_COL).append(", CE.").append(CE_COMP_ID_COL).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        blockSize = provider.getBlockSize();
    }
    
    /**
     * Runs up to three batches on the caller's connection, in a fixed order: inserts, then
     * updates, then deletes. A batch is skipped when its array is empty. Rows are located by
     * configuration id and item id.
     */
    public void jdbcUpdateStateSelections(
        final UUID config_uuid, 
        final Connection conn, 
        StateSelection[] newSelections,
        StateSelection[] updatedSelections, 
        StateSelection[] deletedSelections) 
    throws InternalRepositoryException 
    {
        // Captured for the anonymous batches, which convert names with it.
        final IDbProvider provider = cmpms.getDbProvider();
        
        if (newSelections.length > 0) {
            // Calculate the DB_ID for each item type in a separate mapping
            // rather than re-calcuate each time.
            final Map<IItemType, Integer> itemType2DbId = new IdentityHashMap<IItemType, Integer>();
            // Filled before the batch runs, so setParams only reads the map. IdentityHashMap
            // matches type objects by reference, not by equals.
            addItemTypeDbIds(itemType2DbId, newSelections);
            final BatchUpdate bu = new BatchUpdate() {

                // Binds in INSERT_SELECTION column order. Both the row id (marker 1) and the item
                // id (marker 3) come from the item's id.
                public void setParams(PreparedStatement ps, Object arg, int index)
                    throws SQLException
                {
                    StateSelection ss = (StateSelection) arg;
                    IVersionableHandle item = ss.getItem();
                    IItemType type = item.getItemType();
                    Integer dbid = itemType2DbId.get(type);
                    UUID ssid = item.getItemId();
                    
                    setUuidParam(ps, 1, ssid);
                    setUuidParam(ps, 2, config_uuid);
                    setUuidParam(ps, 3, item.getItemId());
                    // Unboxes the type number stored by addItemTypeDbIds for this item's type.
                    ps.setInt(4, dbid.intValue());
                    setUuidParam(ps, 5, ss.getState());
                    setUuidParam(ps, 6, ss.getParent());
                    // The name goes through the provider's input conversion, which readers undo
                    // with convertOutputStringData.
                    ps.setString(7, provider.convertInputStringData(ss.getName()));
                    setUuidParam(ps, 8, ss.getLockedBy());
                }
            
                // Each insert creates one row, so this batch answers true to resultMustBe1.
                public boolean resultMustBe1()
                {
                    return true;
                }
            
            };
            bu.execute(conn, INSERT_SELECTION, newSelections);
        }
        
        if (updatedSelections.length > 0) {
            BatchUpdate bu = new BatchUpdate() {

                // Marker order follows UPDATE_SELECTION: the four SET values, then the
                // configuration id and item id for the WHERE clause.
                public void setParams(PreparedStatement ps, Object arg, int index)
                    throws SQLException
                {
                    StateSelection ss = (StateSelection) arg;
                    setUuidParam(ps, 1, ss.getState());
                    setUuidParam(ps, 2, ss.getParent());
                    ps.setString(3, provider.convertInputStringData(ss.getName()));
                    setUuidParam(ps, 4, ss.getLockedBy());
                    setUuidParam(ps, 5, config_uuid); 
                    setUuidParam(ps, 6, ss.getItem().getItemId());
                }
            
                public boolean resultMustBe1()
                {
                    return true;
                }
            
            };
            bu.execute(conn, UPDATE_SELECTION, updatedSelections);
        }
        
        if (deletedSelections.length > 0) {
            BatchUpdate bu = new BatchUpdate() {

                public void setParams(PreparedStatement ps, Object arg, int index)
                    throws SQLException
                {
                    // The configuration id and item id are all that is needed to locate the row to
                    // delete.
                    StateSelection ss = (StateSelection) arg;
                    IVersionableHandle item = ss.getItem();
                    setUuidParam(ps, 1, config_uuid);
                    setUuidParam(ps, 2, item.getItemId());
                }
            
                public boolean resultMustBe1()
                {
                    return true;
                }
            
            };
            bu.execute(conn, DELETE_SELECTION, deletedSelections);
        }
        
      }
    

        

    /**
     * Looks up the number of each distinct item type once. Example: 500 files and 20 folders
     * spread over two type objects cause only two calls to ItemTypesToDBIDs.
     */
    private void addItemTypeDbIds(Map<IItemType, Integer> itemType2DbId, StateSelection[] selections)
        throws InternalRepositoryException
    {
        for (int i=0; i<selections.length; i++) {
            StateSelection ss = selections[i];
            IVersionableHandle item = ss.getItem();
            IItemType type = item.getItemType();
            if (!itemType2DbId.containsKey(type)) {
                Integer dbid = ItemTypesToDBIDs.INSTANCE.getDBID(type);
                itemType2DbId.put(type, dbid);
            }
        }
    } 
    
    /**
     * Runs a selection query for a list of configurations and an optional value list. It chooses
     * between one combined query and one query per configuration, and gathers every row into one
     * list in query order.
     */
    private List<StateSelection> jdbcFetchStateSelections(
            String queryBeforeHandlesPrefix, 
            String queryBeforeHandlesSuffix,
            String queryAfterHandles,
            Connection conn,
            String[] configIds,
            String[] itemIdValues) throws InternalRepositoryException {


        final ArrayList<StateSelection> result = new ArrayList<StateSelection>();
        // One query is enough when the provider allows multi-configuration selects, when there is
        // only one configuration, or when the value list is absent or has one entry. Example on
        // DB2 with 3 configurations and 40 item ids: three queries, each with one configuration
        // marker.
        if (doMultiConfigurationSelect ||
            configIds.length == 1 || 
            itemIdValues == null || itemIdValues.length == 1) {

            jdbcFetchStateSelections(queryBeforeHandlesPrefix,
                                     queryBeforeHandlesSuffix,
                                     queryAfterHandles,
                                     conn,
                                     configIds,
                                     itemIdValues,
                                     result);       
        } else {
            // On DB2, query one configuration at a time
            String[] configuration = new String[1];
            // The one-element array is refilled for each configuration, and all rows are appended
            // to the same result, one configuration after another.
            for (String config : configIds) {
                configuration[0] = config;
                jdbcFetchStateSelections(queryBeforeHandlesPrefix,
                                         queryBeforeHandlesSuffix,
                                         queryAfterHandles,
                                         conn,
                                         configuration,
                                         itemIdValues,
                                         result);     
            }
        }

        return result;
    }

    /**
     * Builds the statement text, runs it, and appends one StateSelection per returned row to
     * result.
     */
    private void jdbcFetchStateSelections(
        String queryBeforeHandlesPrefix, 
        String queryBeforeHandlesSuffix,
        String queryAfterHandles,
        Connection conn,
        String[] configIds,
        String[] itemIdValues,
        final ArrayList<StateSelection> result
    ) throws InternalRepositoryException   {

        ResultSet rs = null;
        
        try  {
            // The capacity estimate allows two characters per configuration marker, enough for
            // ",?"; the builder grows past it if needed.
            StringBuilder query = 
                new StringBuilder(queryBeforeHandlesPrefix.length() + queryBeforeHandlesSuffix.length() + 2*configIds.length);         
            query.append(queryBeforeHandlesPrefix);
            query.append('?');
                       
            // Adds one ",?" for each configuration after the first, so 3 ids give "?,?,?".
            // configIds must hold at least one id, for the marker appended above.
            for (int i=configIds.length-1; i>0; --i) {
                query.append(",?"); //$NON-NLS-1$
            }
            
            query.append(queryBeforeHandlesSuffix);
            
            // Passes the text, configuration ids, value list and tail to QueryByBlocksFactory,
            // which returns the result set read below.
            rs = QueryByBlocksFactory.exec(conn, query.toString(), configIds, itemIdValues, queryAfterHandles);
            
            final IDbProvider provider = cmpms.getDbProvider();
            
            // Set the fetch size only on Oracle (provider kind 4), if enabled by the system property.
            if (SET_FETCH_SIZE_ON_ORACLE && DBProviderUtil.getKind(provider) == DBProviderUtil.KIND_ORACLE) {
                try {
                    // A failure here is logged and swallowed, so the fetch still runs without the
                    // hint.
                    rs.setFetchSize(1024);
                }
                catch (Throwable e) {    
                    logger.error("Error setting fetch size", e); //$NON-NLS-1$
                }
            }
            
            // Reads the columns in SELECT_STATES order. processRow may throw only SQLException, so
            // a repository failure is wrapped in an unchecked exception and unwrapped in the catch
            // below.
            FetchRows fetcher = new FetchRows(rs) {

                protected void processRow() throws SQLException
                {
                    String raw_config_uuid = getString(1);
                    String raw_item_uuid = getString(2);
                    int raw_item_type = getInt(3);
                    String raw_state_uuid = getString(4);
                    String raw_parent_uuid = getString(5);
                    // Undoes the provider's input conversion applied when the name was written.
                    String raw_name = provider.convertOutputStringData(getString(6));
                    String raw_locked_by = getString(7);

                    StateSelection ss;
                    try {
                        ss = createStateSelection(
                            raw_config_uuid, 
                            raw_item_uuid, 
                            raw_item_type, 
                            raw_state_uuid, 
                            raw_parent_uuid, 
                            raw_name,
                            raw_locked_by);
                    }
                    catch (InternalRepositoryException ex) {
                        throw new WrappedInternalRepositoryException(ex);
                    }

                    result.add(ss);
                }
                
            };
            
            fetcher.execute();

            // Cleared after every row has been processed, so the finally block closes the result
            // set only when the fetch stopped early.
            rs = null;
        } // try
        catch (WrappedInternalRepositoryException e) {
            // Rethrows the checked exception that createStateSelection raised, after logging it.
            InternalRepositoryException cause = (InternalRepositoryException) e.getCause();
            
            logger.error(LogMessageUtil.getIREMessage(), cause);
            throw cause;
        }
        catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised during the fetch reaches callers as an
            // InternalRepositoryException.
            InternalRepositoryException ire = new InternalRepositoryException(e); 
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        } finally {
            if (rs != null) {
                try {
                   rs.close();
                   rs = null;
                }
                catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }

    /**
     * Turns one row into a StateSelection. The first column, the owning configuration id, becomes
     * the selection's internal id. The item handle is built from the type number and item id only,
     * with no state id.
     */
    private StateSelection createStateSelection(
                String raw_config_uuid,
                String raw_item_uuid,
                int raw_item_type,
                String raw_state_uuid,
                String raw_parent_uuid,
                String raw_name,
                String raw_locked_uuid) throws InternalRepositoryException
    {
        ItemType type = ItemTypesToDBIDs.INSTANCE.getType(raw_item_type);
        UUID itemId = UUID.valueOf(raw_item_uuid);                      
        VersionableHandle vh = (VersionableHandle)type.createItemHandle(itemId, null);
        StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
        ss.setInternalId(UUID.valueOf(raw_config_uuid));
        ss.setItem(vh);
        
        // An empty name from the database is treated as a null name.
        
        if (raw_name != null && raw_name.equals("")) { //$NON-NLS-1$
            ss.setName(null);
        } else {
            ss.setName(raw_name);
        }
        
        // A missing state marks the row as an override, so setOverride(true) is recorded instead
        // of a state.
        if (raw_state_uuid != null) {
            ss.setState(UUID.valueOf(raw_state_uuid));
        } else {
            ss.setOverride(true);
        }
        if (raw_parent_uuid != null) {
            ss.setParent(UUID.valueOf(raw_parent_uuid));
        }
        // Unlike the other ids, which are null-checked here, the lock holder goes through
        // DBUUID.valueOfNullable.
        ss.setLockedBy(DBUUID.valueOfNullable(raw_locked_uuid));
        return ss;
    }
    
    /**
     * Root selections of the given configurations, with no value list and no tail.
     */
    public List<StateSelection> selectRootItemStates(Connection conn, String[] configs)
        throws InternalRepositoryException   
    {
        return jdbcFetchStateSelections(
                        SELECT_ROOT_ITEMS_PREFIX, 
                        SELECT_ROOT_ITEMS_SUFFIX,
                        "", //$NON-NLS-1$
                        conn,
                        configs,
                        null);
    }
    
    /**
     * Every selection of the given configurations, with no value list and no tail.
     */
    public List<StateSelection> selectAllItemStates(Connection conn, String[] configs)
        throws InternalRepositoryException 
    {
            return jdbcFetchStateSelections(
                            SELECT_ALL_ITEMS_PREFIX, 
                            SELECT_ALL_ITEMS_SUFFIX,
                            "", //$NON-NLS-1$
                            conn,
                            configs,
                            null);
    }
    
    /**
     * Selections for specific items in each configuration. On DB2 the item-id guideline is
     * appended after the item list.
     */
    public List<StateSelection> selectItemStates(Connection conn, String[] configs, String[] itemIdValues)
        throws InternalRepositoryException
    {
        return jdbcFetchStateSelections(
                        SELECT_SOME_ITEMS_PREFIX, 
                        SELECT_SOME_ITEMS_SUFFIX, 
                        SELECT_SOME_ITEMS_TAIL,
                        conn,
                        configs,
                        itemIdValues);
    }

    /**
     * Locked selections of one configuration. The id array always has one element, so the
     * per-configuration split never applies.
     */
    public List<StateSelection> selectLockedSelections(Connection txConnection,
        ConfigurationHandle configuration) throws InternalRepositoryException
    {
        return jdbcFetchStateSelections(
                        SELECT_SOME_ITEMS_PREFIX,
                        SELECT_LOCKED_ITEMS_SUFFIX,
                        "", //$NON-NLS-1$
                        txConnection,
                        new String[] { configuration.getItemId().getUuidValue() },
                        null);
    }

    /**
     * Selections whose parent is one of the given items. On DB2 the parent-column guideline is
     * appended.
     */
    public List<StateSelection> selectChildItemStates(Connection conn, String[] configs, String[] itemIdValues)
        throws InternalRepositoryException
    {
        return jdbcFetchStateSelections(
                        SELECT_SOME_ITEMS_CHILDREN_PREFIX,
                        SELECT_SOME_ITEMS_CHILDREN_SUFFIX,
                        SELECT_SOME_ITEMS_CHILDREN_TAIL,
                        conn,
                        configs,
                        itemIdValues);
    }

    /**
     * Matches selections by name. The name is converted the way stored names are, so the
     * comparison sees the same stored form.
     */
    public List<StateSelection> selectItemStatesByName(Connection conn, String[] config_ids, String nameToMatch)
        throws InternalRepositoryException
    {
    	return jdbcFetchStateSelections(
                SELECT_ALL_ITEMS_PREFIX,
                SELECT_ALL_LIKE_NAME_SUFFIX,
                "", //$NON-NLS-1$
                conn,
                config_ids,
                new String[] { cmpms.getDbProvider().convertInputStringData(nameToMatch) });
    }
    
    /**
     * Copies all of source's rows into target in one statement and returns the provider's update
     * count. Locks are not copied.
     */
    public long cloneAllStateSelections(
        Connection conn, 
        ConfigurationHandle sourceConfigHandle,
        ConfigurationHandle targetConfigHandle) 
        throws InternalRepositoryException
    {
        PreparedStatement ps = null;
        try  {
            ps = conn.prepareStatement(CLONE_SELECTIONS);
            
            // Marker 1 is the target id placed in the select list; marker 2 is the source id in
            // the WHERE clause.
            setUuidParam(ps, 1, targetConfigHandle.getItemId());
            setUuidParam(ps, 2, sourceConfigHandle.getItemId());
            return cmpms.getDbProvider().executeUpdate(ps);
        }
        catch (SQLException ex) {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }
    
    /**
     * Copies into target only the source rows whose state differs from base. It returns the same
     * count that computeNumChangedSelectionsInOverridesForClone gives for this source and base.
     */
    public long cloneChangedStateSelections(Connection conn, ConfigurationHandle sourceConfigHandle, ConfigurationHandle baseConfigHandle,
        ConfigurationHandle targetConfigHandle) throws InternalRepositoryException
    {
        PreparedStatement ps = null;
        try
        {
            ps = conn.prepareStatement(CLONE_CHANGED_SELECTIONS);
            // Binds the target id for the select list, the source as the override side, and base
            // as the base side.
            setUuidParam(ps, 1, targetConfigHandle.getItemId());
            setUuidParam(ps, 2, sourceConfigHandle.getItemId());
            setUuidParam(ps, 3, baseConfigHandle.getItemId());
            return cmpms.getDbProvider().executeUpdate(ps);
        }
        catch (SQLException ex)
        {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
        }
        finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e)
                {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }

    /**
     * Returns the size a merge would produce, before anything is written. With keepLocks true the
     * count matches the in-place merge; otherwise it matches the merge into a third configuration.
     */
    public long computeNumSelectionsInCombination(Connection conn, ConfigurationHandle base,
        ConfigurationHandle overrides, boolean keepLocks) throws InternalRepositoryException
    {
        // Rejects two handles with the same item id, which would make the query join one
        // configuration with itself.
        if (base.sameItemId(overrides))
        {
            throw new IllegalArgumentException("Configurations must be distinct"); //$NON-NLS-1$
        }
        final String sql = keepLocks ? SELECT_NUM_SELECTIONS_IN_COMBINATION_WITH_LOCKS : SELECT_NUM_SELECTIONS_IN_COMBINATION;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = conn.prepareStatement(sql);
            // Marker order is overrides, base, overrides, following the two joined sub-selects and
            // then the second count.
            setUuidParam(ps, 1, overrides.getItemId());
            setUuidParam(ps, 2, base.getItemId());
            setUuidParam(ps, 3, overrides.getItemId());
            rs = ps.executeQuery();
            // Two single-row counts joined together give exactly one row, so zero rows or a second
            // row is reported as a repository error.
            if (!rs.next())
            {
                InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result but got none"); //$NON-NLS-1$
                logger.error(LogMessageUtil.getIREMessage(), ire);
                throw ire;
            }
            long result = rs.getLong(1);
            if (rs.next())
            {
                InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result but got more"); //$NON-NLS-1$
                logger.error(LogMessageUtil.getIREMessage(), ire);
                throw ire;
            }
            return result;
        }
        catch (SQLException ex)
        {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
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
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e)
                {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }

    /**
     * Counts the override rows whose state differs from base, the same rows
     * cloneChangedStateSelections copies.
     */
    public long computeNumChangedSelectionsInOverridesForClone(Connection conn, ConfigurationHandle base,
        ConfigurationHandle overrides) throws InternalRepositoryException
    {
        if (base.sameItemId(overrides))
        {
            throw new IllegalArgumentException("Configurations must be distinct"); //$NON-NLS-1$
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = conn.prepareStatement(SELECT_NUM_CHANGED_SELECTIONS);
            setUuidParam(ps, 1, overrides.getItemId());
            setUuidParam(ps, 2, base.getItemId());
            rs = ps.executeQuery();
            if (!rs.next())
            {
                InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result but got none"); //$NON-NLS-1$
                logger.error(LogMessageUtil.getIREMessage(), ire);
                throw ire;
            }
            long result = rs.getLong(1);
            if (rs.next())
            {
                InternalRepositoryException ire = new InternalRepositoryException("Expecting 1 result but got more"); //$NON-NLS-1$
                logger.error(LogMessageUtil.getIREMessage(), ire);
                throw ire;
            }
            return result;
        }
        catch (SQLException ex)
        {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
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
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e)
                {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }

    /**
     * The three ids must all differ. Inserts the merged rows into target and returns how many were
     * inserted, the same number computeNumSelectionsInCombination gives with keepLocks false.
     */
    public long combineConfigurations(Connection conn, ConfigurationHandle base, ConfigurationHandle overrides,
        ConfigurationHandle target) throws InternalRepositoryException
    {
        boolean targetIsDistinct = !(target.sameItemId(base) || base.sameItemId(overrides) || overrides.sameItemId(target));

        if (!targetIsDistinct)
        {
            throw new IllegalArgumentException("All configurations must be distinct"); //$NON-NLS-1$
        }
        
        PreparedStatement ps = null;
        try
        {
            ps = conn.prepareStatement(COMBINE_SELECTIONS_INTO_THIRD);
            // Binds target and overrides, then base for the joined selects, then target and
            // overrides again for the second part of the UNION ALL.
            setUuidParam(ps, 1, target.getItemId());
            setUuidParam(ps, 2, overrides.getItemId());
            setUuidParam(ps, 3, base.getItemId());
            setUuidParam(ps, 4, target.getItemId());
            setUuidParam(ps, 5, overrides.getItemId());
            return cmpms.getDbProvider().executeUpdate(ps);
        }
        catch (SQLException ex)
        {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
        }
        finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e)
                {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }

    /**
     * Merges base into overrides in place and returns inserted rows minus deleted null rows, a net
     * change. Example: base {A:s1, B:s2, C:s3} with overrides {B:s4, C:null, D:s5} inserts A and
     * deletes C. It returns 0, while overrides ends up holding A, B and D.
     */
    public long combineConfigurations(Connection conn, ConfigurationHandle base, ConfigurationHandle overrides)
            throws InternalRepositoryException
    {
        if (base.sameItemId(overrides))
        {
            throw new IllegalArgumentException("Configurations must be distinct"); //$NON-NLS-1$
        }
        
        IDbProvider dbProvider = cmpms.getDbProvider();

        PreparedStatement ps = null;
        try
        {
            ps = conn.prepareStatement(COMBINE_SELECTIONS_INTO_OVERRIDES);
            setUuidParam(ps, 1, overrides.getItemId());
            setUuidParam(ps, 2, base.getItemId());
            setUuidParam(ps, 3, overrides.getItemId());
            // Starts as the number of base rows copied into overrides.
            long rowCount = dbProvider.executeUpdate(ps);
            // The first statement is closed and ps cleared before the second is prepared, so the
            // finally block closes only a statement that is still open.
            ps.close();
            ps = null;
            // The delete must come after the insert. The null-state rows it removes are what kept
            // their items' base rows out of the insert; deleting them first would let those base
            // rows back in.
            ps = conn.prepareStatement(DELETE_NULL_SELECTIONS);
            setUuidParam(ps, 1, overrides.getItemId());
            rowCount -= dbProvider.executeUpdate(ps);
            return rowCount;
        }
        catch (SQLException ex)
        {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
        }
        finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e)
                {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }

    /**
     * Deletes all selections of one configuration and returns how many rows were removed.
     */
    public long clearAllStateSelections(Connection conn, ConfigurationHandle configHandle)
        throws InternalRepositoryException
    {
        PreparedStatement ps = null;
        try  {
            ps = conn.prepareStatement(DELETE_ALL_SELECTIONS);
            
            setUuidParam(ps, 1, configHandle.getItemId());
            return cmpms.getDbProvider().executeUpdate(ps);
        }
        catch (SQLException ex) {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }
    }

    /**
     * Binds a UUID as its string value, or as SQL NULL of type CHAR when the UUID is null. Every
     * UUID-object marker in this class is bound through here.
     */
    protected static void setUuidParam(PreparedStatement ps, int parm, UUID uuid) throws SQLException {
        if(uuid == null) {
            ps.setNull(parm, java.sql.Types.CHAR);
        }
        else {
            ps.setString(parm, uuid.getUuidValue());
        }
    }
    
   /** 
    * Carries a checked InternalRepositoryException out of FetchRows.
    */
    private static class WrappedInternalRepositoryException extends RuntimeException {
        private static final long serialVersionUID = -4385478830837484585L;
        
        WrappedInternalRepositoryException(InternalRepositoryException cause) {
            super(cause);
        }
    }

    /**
     * Writes the configuration row, guarded by its predecessor state id, and fails unless exactly
     * one row changed.
     */
    public void jdbcUpdateConfigurationPrimary(Connection conn, Configuration config) throws InternalRepositoryException {
        IDbProvider dbProvider = cmpms.getDbProvider();
        PreparedStatement ps = null;
        try  {
            ps = conn.prepareStatement(UPDATE_CONFIGURATION);

            int arg=1;
            
            setUuidParam(ps, arg++, config.getStateId());
            // The timestamp is written through the provider because selectConfiguration reads it
            // back with dbProvider.getTimestamp.
            dbProvider.setTimestampArg(ps, arg++, config.getModified());
            setUuidParam(ps, arg++, config.getModifiedBy().getItemId());
            ps.setLong(arg++, config.getNumSelections());
            // Base configuration and change history may be absent and are bound as NULL.
            // modifiedBy and the overrides configuration are dereferenced directly, so both must
            // be set.
            setUuidParam(ps, arg++, config.getBaseConfiguration() == null ? null : config.getBaseConfiguration().getItemId());
            ps.setLong(arg++, config.getNumSelectionsInBase());
            setUuidParam(ps, arg++, config.getOverridesConfiguration().getItemId());
            setUuidParam(ps, arg++, config.getChangeHistory() == null ? null : config.getChangeHistory().getItemId());
            // The history node is stored in converted form; this is why the lock join puts the
            // same prefix on entry ids.
            ps.setString(arg++, dbProvider.convertInputStringData(config.getHistoryGraphNode()));
            setUuidParam(ps, arg++, config.getItemId());
            // The predecessor is the state id the row is expected to hold now. If another update
            // has changed it in the meantime, the WHERE clause matches no row.
            setUuidParam(ps, arg++, config.getPredecessor());
            
            long rowCount = dbProvider.executeUpdate(ps);

            // A count of zero means the row was missing or its state id was not the predecessor. A
            // count above one is rejected as well.
            if (rowCount != 1L) {
                InternalRepositoryException ire = new InternalRepositoryException("Updated unexpected number of rows in Configuration table"); //$NON-NLS-1$
                logger.error(LogMessageUtil.getIREMessage(), ire);
                throw ire;
            }
        }
        catch (SQLException ex) {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }        
    }

    /**
     * Reads a configuration by item id and throws if no row exists.
     */
    public Configuration selectConfigurationPrimary(Connection conn, UUID config_uuid) throws InternalRepositoryException {
        return selectConfiguration(conn, SELECT_CONFIGURATION, config_uuid, true, true);
    }

    /**
     * Reads a configuration by history graph node and returns null if no row matches.
     */
    public Configuration selectConfigurationPrimaryForHistoryGraphNode(Connection conn, String historyGraphNodeHash)
            throws InternalRepositoryException {
        return selectConfiguration(conn, SELECT_CONFIGURATION_FOR_HISTORY_GRAPH_NODE_HASH, historyGraphNodeHash, false, false);
    }
    
    /**
     * Binds param either as a UUID or as a converted string, reads the first row into a new
     * Configuration, and closes the result set and the statement in nested finally blocks.
     */
    private Configuration selectConfiguration(Connection conn, String sql, Object param, boolean isUUID, boolean mustExist) throws InternalRepositoryException  {
        
        IDbProvider dbProvider = cmpms.getDbProvider();
        PreparedStatement ps = null;
        try  {
            ps = conn.prepareStatement(sql);
            
            if (isUUID) {
                setUuidParam(ps, 1, (UUID) param);
            } else {
                // A string lookup compares against the stored, converted form of the hash.
                ps.setString(1, dbProvider.convertInputStringData((String) param));
            }
            // The result set has its own try block, so it is closed before the outer finally
            // closes the statement.
            ResultSet rs = ps.executeQuery();
    
            try {
                // mustExist decides whether a missing row is an error or a null result.
                if (!rs.next()) {  
                    if (mustExist) {
                        InternalRepositoryException ire = new InternalRepositoryException("Configuration " + param + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
                        logger.error(LogMessageUtil.getIREMessage(), ire);
                        throw ire;
                    } else {
                        return null;
                    }
                }
                
                // Item, state, modifier and overrides ids are parsed without a null check, so
                // those columns must hold values. The base and change-history columns are checked
                // for NULL.
                UUID itemId = UUID.valueOf(rs.getString(1));
                UUID stateId = UUID.valueOf(rs.getString(2));
                UUID modifiedBy = UUID.valueOf(rs.getString(3));
                Timestamp modified = dbProvider.getTimestamp(rs, 4);
                long numSelections = rs.getLong(5);
                String baseConfig = rs.getString(6);
                long numSelectionsInBase = rs.getLong(7);
                UUID overridesConfig = UUID.valueOf(rs.getString(8));
                String string = rs.getString(9);
                UUID history = string == null ? null : UUID.valueOf(string);
                String historyGraphNode = dbProvider.convertOutputStringData(rs.getString(10));
                
                Configuration cfg = ScmFactory.eINSTANCE.createConfiguration();
                cfg.setItemId(itemId);
                cfg.setStateId(stateId);
                cfg.setModifiedBy((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(modifiedBy, null));
                cfg.setModified(modified);
                cfg.setNumSelections(numSelections);
                // A change history handle is always attached, with a null id when its column is
                // NULL.
                cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
                cfg.getChangeHistory().setItemId(history);
                cfg.setHistoryGraphNode(historyGraphNode);
                
                // numSelectionsInBase is only set together with a base configuration; without one
                // it is left unset.
                if (baseConfig != null) {
                    ConfigurationHandle baseCfg = ScmFactory.eINSTANCE.createConfigurationHandle();
                    baseCfg.setItemId(UUID.valueOf(baseConfig));
                    cfg.setBaseConfiguration(baseCfg);
                    cfg.setNumSelectionsInBase(numSelectionsInBase);
                }
                
                ConfigurationHandle overridesCfg = ScmFactory.eINSTANCE.createConfigurationHandle();
                overridesCfg.setItemId(overridesConfig);
                cfg.setOverridesConfiguration(overridesCfg);
    
                return cfg;
            }
            finally {
                if(rs != null) {
                    try {
                        rs.close();
                        rs = null;
                    }
                    catch (SQLException e) {
                        logger.error(LogMessageUtil.getSQLEMessage(), e);
                    }    
                }
            }
        }
        catch (SQLException ex) {
            logger.error(LogMessageUtil.getSQLEMessage(), ex);
            throw new InternalRepositoryException(ex);
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                    ps = null;
                }
                catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                }
            }
        }        
    }

    /**
     * Finds locked selections, optionally narrowed to streams, components, one lock holder and
     * item ids, and returns them as an iterator of per-workspace reports. Each non-empty id list
     * becomes a sorted block split into chunks. One query runs for each combination of chunks, so
     * every value of one list is tried with every value of the others. Queries run lazily as the
     * iterator moves, and close() releases the open statement.
     */
    public Merger.ScmIterator<IStreamLockReport> findLocks(Connection conn, final List<IWorkspaceHandle> streamList,
            final List<IComponentHandle> componentList, final IContributorHandle contributor,
            UUID[] versionableItemIds, int expectedMax) throws InternalRepositoryException {
        
        // An empty list or array means no filter of that kind. The lists and the array themselves
        // must not be null.
        final boolean hasStreams = !streamList.isEmpty();
        final boolean hasComponents = !componentList.isEmpty();
        final boolean hasContributor = contributor != null;
        final boolean hasItems = versionableItemIds.length != 0;
        
        // Blocks are filled in a fixed order, streams, components, items, skipping absent filters.
        // So with only components and items, components are block 0.
        int numBlocks = 0;
        int[] numItems = new int[3];        // Number of entries in each block
        final String[][] ids = new String[3][];         // All the entries in the blocks
        final String[] queryFilterPrefix = new String[3];
        if(hasStreams) {
            numItems[numBlocks] = streamList.size();
            String[] streamItemIds = new String[numItems[numBlocks]];
            int i=0;
            for(IWorkspaceHandle stream : streamList) {
                streamItemIds[i++] = stream.getItemId().getUuidValue();
            }
            ids[numBlocks] = streamItemIds;
            queryFilterPrefix[numBlocks]=FIND_LOCKS_WS_FILTER;
            numBlocks++;
        }
        
        if(hasComponents) {
            numItems[numBlocks] = componentList.size();
            String[] componentItemIds = new String[numItems[numBlocks]];
            int i=0;
            for(IComponentHandle component : componentList) {
                componentItemIds[i++] = component.getItemId().getUuidValue();
            }
            ids[numBlocks] = componentItemIds;
            queryFilterPrefix[numBlocks]=FIND_LOCKS_COMP_FILTER;
            numBlocks++;
        }

        if(hasItems) {
            numItems[numBlocks] = versionableItemIds.length;
            String[] versionableItemIdsStr = new String[numItems[numBlocks]];
            int i=0;
            for(UUID versionableId : versionableItemIds) {
                versionableItemIdsStr[i++] = versionableId.getUuidValue();
            }
            ids[numBlocks] = versionableItemIdsStr;
            queryFilterPrefix[numBlocks]=FIND_LOCKS_ITEM_FILTER;
            numBlocks++;
        }
        
        // Sort the entries in each block.
        for(int i=0; i<numBlocks;i++)
            Arrays.sort(ids[i]);

        // The number of items in each block that can be included in query with one contributor.
        int[] blockSizes = new int[numBlocks];
        // Divides the IN budget among the blocks, sizing the last block first and leaving one slot
        // for each earlier block. Example: a budget of 100 with a contributor leaves 99. Blocks of
        // 10, 50 and 200 ids then get 97, then 1, then 1, so the sizes are [1, 1, 97]. Each query
        // then binds 99 ids plus the contributor.
        if(numBlocks != 0) {
            final int blocksRemaining = numBlocks;
            int available = blockSize; // This is the most we can use in an "IN" list.
            // One marker is reserved for the contributor filter.
            if(hasContributor) available--;
            
            if(available < blocksRemaining) 
                available = blocksRemaining; // At least one from each block.
            
            // available-(i-1) holds back one slot for each of the i-1 blocks not yet sized.
            for(int i=numBlocks; i!=0; --i) {
                blockSizes[i-1] = Math.min(available-(i-1), numItems[i-1]);
                available -= blockSizes[i-1];
            }
        }
        
        // This iterator produces each IStreamLockReport, running one query per combination
        // of blocks and chaining their result sets.
        return new Merger.ScmIterator<IStreamLockReport>() {
            
            // May be null if the final result set completed OK and there are no more, but always
            // null when State == Closed
            private ResultSet currentRS;

            // The prepared statement for the current query. Null when there are no more queries.
            private PreparedStatement currentPS;
            
            // state = Before (0), Open (1), or Closed (2).
            byte state;
            
            // Block sizes used by the current and the next query.
            final int[] currentBlockSizes = new int[blockSizes.length];
            final int[] nextBlockSizes = new int[blockSizes.length];

            final int[] position = new int[blockSizes.length];   // The next item to include.
                        
            // In state 0 the next row has not been fetched yet. So the first call runs the first
            // query, and later calls move past the row that next() used last.
            public boolean hasNext(int desiredMax) throws TeamRepositoryException {
                if(state==0) {
                    try {
                        return advance();
                    } catch (SQLException e) {
                        logger.error(LogMessageUtil.getSQLEMessage(), e);
                        throw new InternalRepositoryException(e);
                    }
                } else if(state == 1) {
                    return true;
                } else {
                    return false;
                }                
            }
            
            // Builds one report from consecutive rows of a single workspace, grouping runs with
            // the same component. It stops after desiredMax rows, at a workspace change, or at the
            // end. Example with desiredMax 3 and rows (W1,C1,a), (W1,C2,b), (W1,C2,c), (W2,C1,d):
            // one report for W1 covering C1 and C2 from three rows, and d is read by the following
            // call.
            public IStreamLockReport next(int desiredMax) throws TeamRepositoryException {
                if(!hasNext(desiredMax))
                    throw new NoSuchElementException();
                
                // Values outside 1 to 8192 fall back to 8192 rows per report.
                if(desiredMax < 1 || desiredMax > 8192)
                    desiredMax = 8192; // Ignore the bogus max value

                try {
                    // Result columns: workspace id, component id, versionable item id,
                    // item type, locked by contributor.

                    UUID wsid = UUID.valueOf(currentRS.getString(1));
                    IWorkspaceHandle newws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(wsid, null);
                    UUID compid = UUID.valueOf(currentRS.getString(2));
                    IComponentHandle component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(compid, null);
                    
                    UUID raw_item_uuid = UUID.valueOf(currentRS.getString(3));
                    int raw_item_type = currentRS.getInt(4);
                    ItemType type = ItemTypesToDBIDs.INSTANCE.getType(raw_item_type);
                    IVersionableHandle vh =  (IVersionableHandle) ItemUtil.createItemHandle(type, raw_item_uuid, null);

                    UUID raw_locked_by = UUID.valueOf(currentRS.getString(5));
                    IContributorHandle lockedBy = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(raw_locked_by, null);
                    
                    VersionableReport vr = new VersionableReport(lockedBy, vh);
                    ArrayList<IVersionableLock> vrs = new ArrayList<IVersionableLock>();
                    vrs.add(vr);
                    
                    ArrayList<IComponentLockReport> crs = new ArrayList<IComponentLockReport>();
                    while(true) {
                        if(desiredMax == 1) {
                            // The current row has been used; move past it on the next call.
                            state = 0;
                            break;
                        }
                        // Running out of queries ends the report. advance() has already closed the
                        // statement and set state 2.
                        if(!advance())
                            break;
                        desiredMax--;
                        
                        UUID newwsid = UUID.valueOf(currentRS.getString(1));
                        // A row from a new workspace is not consumed. state stays 1, so the next
                        // call to next() starts its report from that row.
                        if(!newwsid.equals(wsid))
                            break;

                        UUID newcompid = UUID.valueOf(currentRS.getString(2));
                        // A new component id closes the report for the current component and
                        // starts collecting for the new one.
                        if(!newcompid.equals(compid)) {
                            ComponentReport cr = new ComponentReport(component, vrs);
                            vrs.clear();
                            crs.add(cr);
                            compid = newcompid;
                            component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(compid, null);
                        }
                        
                        raw_item_uuid = UUID.valueOf(currentRS.getString(3));
                        raw_item_type = currentRS.getInt(4);
                        type = ItemTypesToDBIDs.INSTANCE.getType(raw_item_type);
                        vh =  (IVersionableHandle) ItemUtil.createItemHandle(type, raw_item_uuid, null);

                        raw_locked_by = UUID.valueOf(currentRS.getString(5));
                        lockedBy = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(raw_locked_by, null);

                        vr = new VersionableReport(lockedBy, vh);
                        vrs.add(vr);
                    }
                    
                    // The last component's report is added after the loop, whichever condition
                    // ended it.
                    ComponentReport cr = new ComponentReport(component, vrs);
                    crs.add(cr);
                   
                    // Rows are grouped only within one query's ordered result. A workspace whose
                    // locks come back from several chunk queries can therefore appear in more than
                    // one report.
                    return new LockReport(newws, crs);
                } catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                    throw new InternalRepositoryException(e);
                }
            }
            
            // Moves to the next row, running further queries as each result set runs out. It
            // returns false and sets state 2 once no query is left. With no blocks there is
            // exactly one query, so running it dry ends the iteration without calling
            // buildNextQuery again.
            private boolean advance() throws SQLException {
                if(currentRS != null) {
                    if(currentRS.next()) {
                        state = 1; // open
                        return true;
                    }
                        
                    // Need to advance to the next query
                    currentRS.close();
                    currentRS = null;
                    
                    if(position.length == 0) {
                        // No more queries! We're done!
                        currentPS.close();
                        currentPS = null;
                        state = 2; // closed
                        return false;
                    }
                }
                
                // Skips queries that return no rows. When buildNextQuery reports that none are
                // left, it has already closed the statement.
                for(;;) {
                    if(!buildNextQuery()) {
                        // No more queries! We're done!
                        state = 2; // closed
                        return false;
                    }
                    
                    if(currentRS.next()) {
                        state = 1; // open
                        return  true;
                    }

                    // Advance to the next query
                    currentRS.close();
                    currentRS = null;
                }
            }

            // Runs the query for the chunk combination at position, then moves position on like an
            // odometer. The last block advances by its chunk; a block that reaches its end wraps
            // to 0 and carries into the block before it. Example: budget 6, no contributor, blocks
            // of 10 and 5 ids give chunk sizes [1, 5]. Positions then run (0,0), (1,0) ... (9,0),
            // which is ten queries.
            private boolean buildNextQuery() throws SQLException {
                // Find out if there are any left...
                
                if(currentPS != null  && // If this is our first call currentPS is null...
                   // Blocks are initially zero-length. They have to query at least once... 
                   (position.length == 0 || position[0] == numItems[0])) {
                    // All done...
                    currentPS.close();
                    currentPS = null;
                    return false;
                }
                
                StringBuilder query;
                // When present, the contributor is the first parameter, because FIND_MY_LOCKS puts
                // its marker before any block filter.
                final ArrayList<String> params = new ArrayList<String>(blockSize); 
                if(hasContributor) {
                    query = new StringBuilder(FIND_MY_LOCKS);
                    params.add( contributor.getItemId().getUuidValue());
                } else {
                    query = new StringBuilder(FIND_ALL_LOCKS);
                }
                
                // If the blocks are zero-length we want the first call to do this block once
                if(position.length != 0) {
                    // The last chunk of a block can be shorter. With 200 ids in chunks of 97, the
                    // third chunk for that block takes the remaining 6.
                    for(int i=0; i<position.length; i++) {
                        nextBlockSizes[i] = Math.min(numItems[i] - position[i], blockSizes[i]);
                    }
                    
                    // The number of parameter for the blocks are easy enough using the nextBlockSizes...
                    
                    for(int i=0; i<position.length; i++) {
                        query.append(queryFilterPrefix[i]);
                        params.add(ids[i][position[i]]);
                        
                        // The filter text already holds the first marker, so j starts at 1 and
                        // adds one marker for each further id.
                        for(int j=1; j!=nextBlockSizes[i]; j++) {
                            query.append(", ?"); //$NON-NLS-1$
                            params.add(ids[i][position[i]+j]);
                        }
                        query.append(")"); //$NON-NLS-1$
                    }
                    
                    int i=position.length-1;
                    for(; i!=-1; --i) {
                        if(position[i] + nextBlockSizes[i] == numItems[i]) {
                            position[i] = 0;
                            continue;
                        }
                        position[i] += nextBlockSizes[i];
                        break;
                    }
                    
                    // If all the positions wrapped around we're done next time...
                    if(i == -1) {
                        position[0] = numItems[0]; 
                    }
                }
                
                // The ORDER BY is appended last so that it follows every IN list.
                query.append(FIND_LOCKS_ORDER_BY);
                
                // The statement text depends only on the filters and chunk sizes, so a prepared
                // statement is reused while the sizes repeat. A shorter final chunk changes the
                // marker count and forces a new statement.
                if(currentPS == null || !Arrays.equals(nextBlockSizes, currentBlockSizes)) {
                    // If the block size changed we need to prepare a new query
                    System.arraycopy(nextBlockSizes, 0 , currentBlockSizes, 0, nextBlockSizes.length);
                    
                    if(currentPS != null) {
                        currentPS.close();
                        currentPS = null;
                    }
                    currentPS = conn.prepareStatement(query.toString());
                }
                
                // Binds every parameter as a plain string in list order: the contributor first,
                // then each block's ids.
                int i=1;
                for(String param : params) {
                    currentPS.setString(i++, param);
                }
                // advance() has closed the previous result set before this call, so only one
                // result set is open at a time.
                currentRS = currentPS.executeQuery();
                return true;
            }
            
            // Closes the current result set and statement, then sets state 2. If a close throws,
            // the finally block still tries the remaining one before the exception leaves the
            // method.
            public void close() throws TeamRepositoryException {
                boolean success = false;
                try {
                    if(currentRS != null) {
                        currentRS.close();
                        currentRS = null;
                    }
                    if(currentPS != null) {
                        currentPS.close();
                        currentPS = null;
                    }
                    
                    success = true;
                } catch (SQLException e) {
                    logger.error(LogMessageUtil.getSQLEMessage(), e);
                    throw new InternalRepositoryException(e);
                } finally {
                    if(!success) {
                        try {
                            if(currentRS != null)
                                currentRS.close();
                        } catch (SQLException e) {
                            logger.error(LogMessageUtil.getSQLEMessage(), e);
                        } finally {
                            try {
                                if(currentPS != null)
                                    currentPS.close();
                            } catch (SQLException e) {
                                logger.error(LogMessageUtil.getSQLEMessage(), e);
                            } 
                        }
                    }
                }
                state = 2; // Closed
            }
        };
    }
}
