/*
 * Serves the SCM layer's database reads and writes over a relational repository mediator. The
 * constructor resolves table and column names once, from the mapping service and the SCM schema,
 * and checks whether the database can test bit flags in SQL. Most methods then take the current
 * transaction connection and hand the work to a per-EClass mediator service or to the history
 * graph node, historic entry, history migration or version identifier mediator taken from the SCM
 * metadata provider. Write methods first check read-only mode and mark the affected
 * configuration's cached item invalid. findChangeSets is the one method that builds its own SQL:
 * it assembles joins and UNION subqueries from search criteria. It returns either a lazy iterator
 * over a JDBC result set or a paging iterator that queries graph node hashes in blocks.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.Msg;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.compare.BaselineWrapper;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.changeset.IChangeSetMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.config.IConfigurationMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeMediator;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryMediator;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;
import com.ibm.team.scm.service.internal.db.metadata.identifiers.VersionIdentifierMediator;
import com.ibm.team.scm.service.internal.db.metadata.repositoryprogressmonitor.IRepositoryProgressMonitorMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.suspended.ISuspendedMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.versionable.VersionableMediatorService;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIterator;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIteratorProvider;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The "nls" suppression silences non-externalized string warnings for the many SQL fragments and
 * log literals. Every field is final and set in the constructor, so an instance keeps no mutable
 * state of its own between calls.
 */
@SuppressWarnings("nls")
public class ScmDataMediator implements IScmDataMediator {
    /**
     * Orders pairs newest first: a larger v sorts earlier, and equal v falls back to ascending
     * UUID. It is used when change sets are paged newest first, for example v=5 sorts before v=3.
     */
    private static final class InverseUUIDLongPairComparator implements
            Comparator<UUIDLongPair> {
        public int compare(UUIDLongPair o1, UUIDLongPair o2) {
            // Only the sign of the difference is used to pick the order.
            long r = o1.v - o2.v;
            // The UUID tie-break keeps two change sets with the same timestamp distinct in a
            // TreeSet, which treats a compare result of 0 as a duplicate.
            if (r == 0) return o1.id.compareTo(o2.id);
            if (r > 0) return -1;
            else return 1;
        }
    }

    /**
     * Orders pairs oldest first, by ascending v and then ascending UUID. It is used for
     * oldest-first paging, for example v=3 sorts before v=5.
     */
    private static final class UUIDLongPairComparator implements
            Comparator<UUIDLongPair> {
        public int compare(UUIDLongPair o1, UUIDLongPair o2) {
            long r = o1.v - o2.v;
            if (r == 0)return o1.id.compareTo(o2.id);
            if (r > 0) return 1;
            else return -1;
        }
    }


    /**
     * These EClasses are the keys passed to repoDataMediator.serviceFor to look up the matching
     * mediator service on each call.
     */
    private final EClass CHANGE_SET = ScmPackage.eINSTANCE.getChangeSet();
    private final EClass CONFIGURATION = ScmPackage.eINSTANCE.getConfiguration();
    private final EClass SUSPENDED = ScmPackage.eINSTANCE.getSuspended();
    /**
     * The versionable mediator service is looked up under the folder EClass.
     */
    private final EClass FOLDER = ScmPackage.eINSTANCE.getFolder();
    private final EClass REPOSITORY_PROGRESS_MONITOR = ScmPackage.eINSTANCE.getRepositoryProgressMonitor();

    /**
     * Supplies the transaction connection and the per-class services. rawRepoDataMediator casts it
     * to the concrete RDB class for cache invalidation and database provider access.
     */
    private final IRdbRepositoryDataMediator repoDataMediator;

    /**
     * Database column names of the change child table, each resolved by walking a feature path
     * that starts at the change set type and goes through its changes.
     */
    private final String CHANGE_INTERNAL_ID_COL;
    private final String CHANGE_ITEM_ID_COL;
    /**
     * Parent key of the change table, holding the owning change set's id. findChangeSets selects
     * it as csid.
     */
    private final String CHANGE_PARENT_ID_COL;
    private final String CHANGE_AFTER_COL;
    private final String CHANGE_BEFORE_COL;
    private final String CHANGE_KIND_COL;

    /**
     * Columns of the merge-state table that hangs under each change.
     */
    private final String MERGES_STATE_COL;
    /**
     * The root key links a merge row straight to its change set, while the parent key links it to
     * the change row's internal id.
     */
    private final String MERGES_ROOT_ID_COL;
    private final String MERGES_PARENT_ID_COL;
    private final String MERGES_KIND_COL;

    /**
     * Columns of the change set table itself, read or filtered in findChangeSets.
     */
    private final String CHANGE_SET_ITEM_ID_COL;
    private final String CHANGE_SET_OWNER_COL;
    private final String CHANGE_SET_MODIFIED_COL;
    private final String CHANGE_SET_COMPONENT_COL;
    /**
     * Maps the change set's original source id and is compared with the criteria's source id.
     */
    private final String CHANGE_SET_PORT_ID_COL;

    /**
     * Suspended-table columns linking a suspended entry to its change set and its contributor.
     */
    private final String SUSPENDED_CHANGE_SET_COL;
    private final String SUSPENDED_CONTRIBUTOR_COL;

    /**
     * Columns of the VERSIONABLE_QUERY table. The state column is joined to change before/after
     * states or merge states, and the normalized name column is matched with LIKE.
     */
    private final String VQR_STATE_COL;
    private final String VQR_NAME_COL;

    /**
     * Qualified table names that are spliced directly into SQL text.
     */
    private final String CHANGES_TABLE;
    private final String MERGES_TABLE;
    private final String VQR_TABLE;
    private final String CHANGE_SET_TABLE;
    private final String SUSPENDED_TABLE;

    /**
     * Table and columns for undone changes, searched as a second subquery when item search
     * includes intermediates.
     */
    private final String UNDONE_CHANGES_TABLE;
    private final String UNDONE_CHANGES_CS_ID_COL;
    private final String UNDONE_CHANGES_VER_ID_COL;

    /**
     * The provider's SQL type name for Types.INTEGER. It is used in CAST(? AS ...) so bound
     * parameters in bit and MOD expressions have an integer type.
     */
    private final String INTEGER_TYPE;

    /**
     * When true, kind-flag filters use a bitwise AND in SQL; otherwise they are expanded into MOD
     * comparisons.
     */
    private final boolean supportsBitOps;
    /**
     * Meaningful only when supportsBitOps is true: true selects the BITAND(a, b) function form,
     * false selects the infix a & b form.
     */
    private final boolean bitwiseAndFunc;

    private static final Log logger = LogFactory.getLog(ScmDataMediator.class);

    /**
     * Checked by assertWritesAllowed before every state-changing call.
     */
    private final IReadOnlyModeProvider readOnlyModeProvider;

    /**
     * These mediators come from the SCM metadata provider instead of serviceFor, and are shared
     * for the life of this instance.
     */
    private final HistoryGraphNodeMediator historyGraphNodeMediator;

    private final HistoricEntryMediator historicEntryMediator;

    private final HistoryMigrationMediator historyMigrationMediator;

    /**
     * History graph node table and columns, joined in findChangeSets when results must be limited
     * to given graph node hashes.
     */
    private final String GN_TABLE;
    private final String GN_CHANGE_SET_ID_COL;
    private final String GN_HASH_COL;

    /**
     * Target of the version identifier methods at the end of the class.
     */
    private final VersionIdentifierMediator versionIdentifierMediator;
    
    /**
     * Resolves every name and the bit-operation settings up front, so later queries only splice
     * strings. For the DB2 kinds it reads database metadata through the transaction connection, so
     * a transaction connection must be available during construction. A failure to read that
     * metadata makes construction throw.
     */
    public ScmDataMediator(IRdbRepositoryDataMediator repositoryDataMediator,
            IMappingService mappingService, IComponentMetadataProviderManagerService cmpms,
            IReadOnlyModeProvider readOnlyModeProvider)
            throws TeamRepositoryException {
        this.repoDataMediator = repositoryDataMediator;
        this.readOnlyModeProvider = readOnlyModeProvider;
        // The provider registered for "com.ibm.team.scm" must be a ScmVerticalMetadataProvider2;
        // any other type fails the cast.
        ScmVerticalMetadataProvider2 scmVerticalMetadataProvider2 = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm");
        historyGraphNodeMediator = scmVerticalMetadataProvider2.getHistoryGraphNodeMediator();
        historicEntryMediator = scmVerticalMetadataProvider2.getHistoricEntryMediatorMediator();
        historyMigrationMediator = scmVerticalMetadataProvider2.getHistoryMigrationMediator();
        versionIdentifierMediator = scmVerticalMetadataProvider2.getVersionIdentifierMediator();
        ScmPackage pkg = ScmPackage.eINSTANCE;
        RepositoryPackage rpkg  =RepositoryPackage.eINSTANCE;
        EClass csetCls = pkg.getChangeSet();
        // The change set and suspended item types are the roots of every mapping path resolved
        // below.
        ItemType csetType = ItemUtil.itemTypeFor(csetCls);
        EClass suspCls = pkg.getSuspended();
        ItemType suspType = ItemUtil.itemTypeFor(suspCls);

        // Each path walks features from the change set. For example changes, then item, then
        // itemId yields the column that holds a change's versionable item id.
        CHANGE_INTERNAL_ID_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), rpkg.getHelper_InternalId()});
        CHANGE_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Item(), rpkg.getItemHandle_ItemId()});
        // A parent key is reached only through the child table map, so the map's table map is cast
        // to ChildTableMap; the changes feature maps to a child table.
        CHANGE_PARENT_ID_COL = ((ChildTableMap) mappingService.getMapForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes()}).getTableMap()).getParentKeyColumn().getDbName();
        CHANGE_AFTER_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_After()});
        CHANGE_BEFORE_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Before()});
        CHANGE_KIND_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Kind()});

        MERGES_STATE_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges(), pkg.getMergeState_State()});
        // findChangeSets uses both merge keys. The root key lets a merge subquery yield change set
        // ids without the changes table, and the parent key joins merges to change rows.
        MERGES_ROOT_ID_COL = ((ChildTableMap) mappingService.getMapForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges()}).getTableMap()).getRootKeyColumn().getDbName();
        MERGES_PARENT_ID_COL = ((ChildTableMap) mappingService.getMapForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges()}).getTableMap()).getParentKeyColumn().getDbName();
        MERGES_KIND_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges(), pkg.getMergeState_Kind()});

        CHANGE_SET_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        CHANGE_SET_OWNER_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Owner(), rpkg.getItemHandle_ItemId()});
        CHANGE_SET_MODIFIED_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_LastUpdatedDate()});
        CHANGE_SET_COMPONENT_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Component(), rpkg.getItemHandle_ItemId()});
        CHANGE_SET_PORT_ID_COL = mappingService.getColumnDbNameForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_OriginalSourceId()});

        SUSPENDED_CHANGE_SET_COL = mappingService.getColumnDbNameForPath(suspType,
                new EStructuralFeature[]{pkg.getSuspended_ChangeSet(), rpkg.getItemHandle_ItemId()});
        SUSPENDED_CONTRIBUTOR_COL = mappingService.getColumnDbNameForPath(suspType,
                new EStructuralFeature[]{pkg.getSuspended_Contributor(), rpkg.getItemHandle_ItemId()});

        CHANGES_TABLE = mappingService.getMapForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes()}).getTableMap().getQualifiedName();
        MERGES_TABLE = mappingService.getMapForPath(csetType,
                new EStructuralFeature[]{pkg.getChangeSet_Changes(), pkg.getChange_Merges()}).getTableMap().getQualifiedName();

        // Tables that are not mapped from an EClass are looked up by name in the SCM schema.
        Schema schema = cmpms.getSchema("com.ibm.team.scm");
        Table vqrTable = schema.getTable("VERSIONABLE_QUERY");
        VQR_TABLE = vqrTable.getQualifiedName();
        VQR_STATE_COL = vqrTable.getColumnName("STATE");
        VQR_NAME_COL = vqrTable.getColumnName("NORMALIZED_NAME");

        CHANGE_SET_TABLE = mappingService.getTableMapForEClass(csetCls).getQualifiedName();
        SUSPENDED_TABLE = mappingService.getTableMapForEClass(suspCls).getQualifiedName();

        Table undoneChanges = schema.getTable("UNDONE_CHANGES");
        UNDONE_CHANGES_TABLE = undoneChanges.getQualifiedName();
        UNDONE_CHANGES_CS_ID_COL = undoneChanges.getColumnName("CHANGE_SET");
        UNDONE_CHANGES_VER_ID_COL = undoneChanges.getColumnName("VERSIONABLE");

        Table table = schema.getTable("HISTORY_GRAPH_NODE");
        GN_TABLE = table.getQualifiedName();
        GN_CHANGE_SET_ID_COL = table.getColumnName("CHANGE_SET");
        GN_HASH_COL = table.getColumnName("HASH");

        // The bit-operation choice depends on the database kind and, for the DB2 kinds, on the
        // server version.
        IDbProvider dbProvider = cmpms.getDbProvider();
        INTEGER_TYPE = dbProvider.getColumnType(Types.INTEGER);
        int kind = DBProviderUtil.getKind(dbProvider);
		try {
			// Oracle uses the BITAND function form.
			if (kind == DBProviderUtil.KIND_ORACLE) {
				supportsBitOps = true;
				bitwiseAndFunc = true;
			} else if (kind == DBProviderUtil.KIND_SQLSERVER) {
				supportsBitOps = true;
				bitwiseAndFunc = false;
			} else if (kind == DBProviderUtil.KIND_DB2) {
				// On DB2 the function form is used from version 9.5. For example 9.7 passes, since
				// the major is 9 and the minor is 7, which is at least 5; 9.1 fails; and 10.x
				// passes on the major alone.
				DatabaseMetaData md = rawRepoDataMediator().getTxConnection().getMetaData();
				int major = md.getDatabaseMajorVersion();
				if (major > 9 || (major == 9 && md.getDatabaseMinorVersion() >= 5)) {
					supportsBitOps = true;
					bitwiseAndFunc = true;
				} else {
					supportsBitOps = false;
					bitwiseAndFunc = false;
				}
			} else if (kind == DBProviderUtil.KIND_DB2z) {
				// DB2 for z/OS uses the function form when the major version is 10 or higher.
				DatabaseMetaData md = rawRepoDataMediator().getTxConnection().getMetaData();
				if (md.getDatabaseMajorVersion() >= 10) {
					supportsBitOps = true;
					bitwiseAndFunc = true;
				} else {
					supportsBitOps = false;
					bitwiseAndFunc = false;
				}
			} else if (kind == DBProviderUtil.KIND_DB2i) {
				// DB2 for i uses the function form when the major version is 7 or higher.
				DatabaseMetaData md = rawRepoDataMediator().getTxConnection().getMetaData();
				if (md.getDatabaseMajorVersion() >= 7) {
					supportsBitOps = true;
					bitwiseAndFunc = true;
				} else {
					supportsBitOps = false;
					bitwiseAndFunc = false;
				}
			} else {
				// Any other database falls back to the MOD expansion in findChangeSets.
				supportsBitOps = false;
				bitwiseAndFunc = false;
			}
		}
        
        catch (SQLException e) {
            // A metadata read failure is logged and rethrown wrapped, so construction fails and
            // the final flags are never left unset.
            logger.error(LogMessageUtil.getSQLEMessage(), e);
            throw new InternalRepositoryException(e);
        }
      
    }

   
	/**
	 * Both invalidateCachedItemAfterTxn and getDependencies need the concrete RDB mediator. The
	 * cast fails if a different IRdbRepositoryDataMediator implementation was supplied.
	 */
	private RdbRepositoryDataMediator rawRepoDataMediator(){
    	return (RdbRepositoryDataMediator)this.repoDataMediator;
    
    }
	
	/**
	 * Handed to some history graph node mediator calls along with the connection.
	 */
	public IRepositoryDataMediator mediator() {
		return this.repoDataMediator;
	}
	
    /**
     * Each call uses the connection of the current transaction; nothing in this class closes it.
     */
    private Connection getTxConnection() throws InternalRepositoryException {
        return repoDataMediator.getTxConnection();
    }

    /**
     * Services are looked up on every call instead of being cached in fields.
     */
    private IConfigurationMediatorService configService() throws InternalRepositoryException {
        return (IConfigurationMediatorService) repoDataMediator.serviceFor(CONFIGURATION);
    }

    private ISuspendedMediatorService suspendedService() throws InternalRepositoryException {
        return (ISuspendedMediatorService) repoDataMediator.serviceFor(SUSPENDED);
    }

    private IChangeSetMediatorService changeSetService() throws InternalRepositoryException {
        return (IChangeSetMediatorService) repoDataMediator.serviceFor(CHANGE_SET);
    }
    
    /**
     * The versionable service is registered under the folder EClass.
     */
    private VersionableMediatorService versionableService() throws InternalRepositoryException {
        return (VersionableMediatorService) repoDataMediator.serviceFor(FOLDER);
    }
    
    /**
     * Pads the fetched selections so that every configuration/item pair appears at least once.
     * Fetched rows come first, in fetched order. Then, for each configuration, every item without
     * a fetched row gets a new StateSelection carrying the configuration id and a handle built
     * from the item. For example, configurations C1 and C2, items A and B, and one fetched row
     * (C1,A) give (C1,A), (C1,B), (C2,A) and (C2,B).
     */
    private List<StateSelection> buildStateSelectionsList(Collection<? extends ConfigurationHandle>configurations,
            Collection<? extends IVersionableHandle> items, List<StateSelection> fetchedSelections) {
        // The capacity items × configurations is the result size when every fetched row is a
        // distinct pair.
        ArrayList<StateSelection> result = new ArrayList<StateSelection>(items.size()*configurations.size());
        Map<UUID,Set<UUID>> existing = new HashMap<UUID, Set<UUID>>();
        for(ConfigurationHandle c: configurations) {
            existing.put(c.getItemId(), new HashSet<UUID>());
        }
        for(StateSelection s: fetchedSelections) {
            // A fetched selection's internal id holds its configuration id, and that id must be
            // one of the given configurations.
            Set<UUID> found = existing.get(s.getInternalId());
            
            found.add(s.getItem().getItemId());
            result.add(s);
       }
       for(ConfigurationHandle c: configurations) {
           Set<UUID> found = existing.get(c.getItemId());
           for(IVersionableHandle h: items) {
               if (!found.contains(h.getItemId())) {
                   StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
                   ss.setInternalId(c.getItemId());
                   ss.setItem(SCMItemUtil.newVersionableHandle(h, false));
                   result.add(ss);
                   // Recording the placeholder stops a handle that appears twice in items from
                   // producing a second placeholder.
                   found.add(h.getItemId());
               }
           }
       }
       return result;
    }

    /**
     * The configuration is marked for cache invalidation before its selections are cleared, after
     * the read-only check passes.
     */
    public void clearAllStateSelections(ConfigurationHandle configHandle)
            throws InternalRepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("-- start clearAllStateSelections");
            logger.debug(Msg.create("parm1 => ",configHandle));
        }
        assertWritesAllowed();
        invalidateConfiguration(configHandle);
        IConfigurationMediatorService svc = configService();
        Connection conn = getTxConnection();
        svc.clearAllStateSelections(conn, configHandle);
        if (logger.isDebugEnabled()) {
            logger.debug("-- end clearAllStateSelections");
        }
    }

     /**
      * Rewraps the checked TeamRepositoryException as InternalRepositoryException, so methods that
      * declare only that type can call the check.
      */
     private void assertWritesAllowed() throws InternalRepositoryException {
        try {
            readOnlyModeProvider.assertWritesAllowed();
        } catch (TeamRepositoryException e) {
            throw new InternalRepositoryException(e);
        }
    }
    
     /**
      * Copies every selection from source to target and then compares the copied count with the
      * caller's expectation. The comparison runs after the copy, so a mismatch surfaces as an
      * exception once the copy has already executed on the transaction connection.
      */
     public void cloneAllStateSelections(ConfigurationHandle sourceConfigHandle,
                 ConfigurationHandle targetConfigHandle, long expectedRowsCopied)
                 throws InternalRepositoryException {
        	if (logger.isDebugEnabled()) {
        		logger.debug("-- start cloneAllStateSelections");
        		logger.debug(Msg.create("parm1 => ",sourceConfigHandle));
        		logger.debug(Msg.create("parm2 => ",targetConfigHandle));
        		logger.debug(Msg.create("parm3 => ",expectedRowsCopied));
        	}
        	assertWritesAllowed();
        	invalidateConfiguration(targetConfigHandle);
        	long rowsCopied = configService().cloneAllStateSelections(getTxConnection(), sourceConfigHandle, targetConfigHandle);
            if (logger.isDebugEnabled()) {
        		logger.debug("-- end cloneAllStateSelections");
        	}
        	// For example, with 120 rows expected and 118 copied, the exception message carries
        	// both numbers.
        	if (rowsCopied != expectedRowsCopied) {
            	InternalRepositoryException ire = new InternalRepositoryException("Updated unexpected number of rows in Configuration table, expecting " + expectedRowsCopied + " actually updated: " + rowsCopied);
        		logger.error(LogMessageUtil.getIREMessage(), ire);
        		throw ire;	
        	}
        }
     
    /**
     * Unlike cloneAllStateSelections, the row count is returned to the caller and is not checked
     * here.
     */
    public long cloneChangedStateSelections(ConfigurationHandle sourceConfigHandle, ConfigurationHandle baseConfigHandle,
                 ConfigurationHandle targetConfigHandle) throws InternalRepositoryException{
        	if (logger.isDebugEnabled()) {
        		logger.debug("-- start cloneChangedStateSelections");
        		logger.debug(Msg.create("parm1 => ",sourceConfigHandle));
        		logger.debug(Msg.create("parm2 => ",baseConfigHandle));
        		logger.debug(Msg.create("parm3 => ",targetConfigHandle));
        	}
        	assertWritesAllowed();
        	invalidateConfiguration(targetConfigHandle);
        	long rowsCopied = configService().cloneChangedStateSelections(getTxConnection(), sourceConfigHandle,
        	        baseConfigHandle, targetConfigHandle);
            if (logger.isDebugEnabled()) {
        		logger.debug("-- end cloneChangedStateSelections");
            }
            return rowsCopied;
        }

    /**
     * A read-only count, so there is no write check and no cache invalidation.
     */
    public long computeNumSelectionsInCombination(ConfigurationHandle baseConfiguration, ConfigurationHandle overrides,
                 boolean keepLocks) throws InternalRepositoryException {        	
        	if (logger.isDebugEnabled()) {
        		logger.debug("-- start computeNumSelectionsinCombination");
        		logger.debug(Msg.create("parm1 => ",baseConfiguration));
        		logger.debug(Msg.create("parm2 => ",overrides));
        	}
        	long result = configService().computeNumSelectionsInCombination(getTxConnection(), baseConfiguration,
        	        overrides, keepLocks);
            if (logger.isDebugEnabled()) {
        		logger.debug("-- end computeNumSelectionsinCombination");
        	}
        	return result;
        }

    /**
     * A read-only count over the overrides, used when planning a clone, with no write check.
     */
    public long computeNumChangedSelectionsInOverridesForClone(ConfigurationHandle baseConfiguration,
                 ConfigurationHandle overrides) throws InternalRepositoryException {        	
        	if (logger.isDebugEnabled()) {
        		logger.debug("-- start computeNumChangedSelectionsInOverridesForClone");
        		logger.debug(Msg.create("parm1 => ",baseConfiguration));
        		logger.debug(Msg.create("parm2 => ",overrides));
        	}
        	long result = configService().computeNumChangedSelectionsInOverridesForClone(getTxConnection(),
        	        baseConfiguration, overrides);
            if (logger.isDebugEnabled()) {
        		logger.debug("-- end computeNumChangedSelectionsInOverridesForClone");
        	}
        	return result;
        }

    /**
     * Only the target is invalidated; the base and override configurations are passed through as
     * inputs.
     */
    public long combineConfigurations(ConfigurationHandle baseConfiguration, ConfigurationHandle overrides,
                 ConfigurationHandle target) throws InternalRepositoryException {        	
        	if (logger.isDebugEnabled()) {
        		logger.debug("-- start combineConfigurations");
        		logger.debug(Msg.create("parm1 => ",baseConfiguration));
        		logger.debug(Msg.create("parm2 => ",overrides));
        		logger.debug(Msg.create("parm3 => ",target));
        	}
           	assertWritesAllowed();
        	invalidateConfiguration(target);
        	long result = configService().combineConfigurations(getTxConnection(),
                                                                baseConfiguration, overrides, target);
            if (logger.isDebugEnabled()) {
        		logger.debug("-- end combineConfigurations");
        	}
        	return result;
        }

    /**
     * Without a separate target, the overrides configuration is the one invalidated.
     */
    public long combineConfigurations(ConfigurationHandle baseConfiguration, ConfigurationHandle overrides)
                                                                        throws InternalRepositoryException {        	
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- start combineConfigurations");
    		logger.debug(Msg.create("parm1 => ",baseConfiguration));
    		logger.debug(Msg.create("parm2 => ",overrides));
    	}
       	assertWritesAllowed();
    	invalidateConfiguration(overrides);
    	long result = configService().combineConfigurations(getTxConnection(),
                                                            baseConfiguration, overrides);
        if (logger.isDebugEnabled()) {
    		logger.debug("-- end combineConfigurations");
    	}
    	return result;
    }

    /**
     * getIds keeps duplicates and order, so the configuration id array matches the input
     * collection one for one.
     */
    public List<StateSelection> retrieveAllStateSelections(Collection<? extends ConfigurationHandle>configHandles)
    		throws InternalRepositoryException {
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveAllStateSelections");
    	}
    	IConfigurationMediatorService svc = configService();
    	Connection conn = getTxConnection();
    	List<StateSelection> result = svc.selectAllItemStates(conn, getIds(configHandles));
        if (logger.isDebugEnabled()) {
    		logger.debug("-- end retrieveAllStateSelections");
    	}
    	return result;
    	
    }
    /**
     * Collapses handles with the same item id into one UUID string, in undefined HashSet order.
     * The capacity size*4/3 fits all ids under the default 0.75 load factor. For example, three
     * handles of which two share an id give two strings.
     */
    private static String[] getUniqueIds(Collection<? extends IItemHandle>args) {
    	Set<String> ids = new HashSet<String>(args.size()*4/3);
    	for(IItemHandle h: args) {
    		ids.add(h.getItemId().getUuidValue());
    	}
    	return ids.toArray(new String[ids.size()]);
    }
    /**
     * Returns one UUID string per handle, in iteration order, duplicates included.
     */
    private static String[] getIds(Collection<? extends IItemHandle>args) {
    	String[] result = new String[args.size()];
    	int i=0;
    	for(IItemHandle h: args) {
    		result[i++] = h.getItemId().getUuidValue();
    	}
    	return result;
    }

    /**
     * Returns null rather than an empty list for an empty input, and then reads nothing from the
     * database.
     */
    public List<HistoryGraphNode> retrieveGraphNodesReferencingChangeSets(List<IChangeSetHandle> changeSets) throws TeamRepositoryException {
       	if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveGraphNodesReferencingChangeSets");
    		logger.debug(Msg.create("parm1 => ",changeSets));
    	}
    	try {
    	    // The empty check runs before the connection is fetched, so an empty request does not
    	    // touch the transaction.
    	    if (changeSets.size() == 0) return null;
    	    Connection conn = getTxConnection();
    	    return historyGraphNodeMediator.retrieveGraphNodesReferencingChangeSets(conn, changeSets);
    	} finally {
    	    if (logger.isDebugEnabled()) {
    	        logger.debug("-- end retrieveRecentChangesAffecting");
    	    }
        }

    }
    
    /**
     * Same contract as the method above, including the null result for an empty list, but for
     * closed change sets.
     */
    public List<HistoryGraphNode> retrieveGraphNodesReferencingClosedChangeSets(List<IChangeSetHandle> changeSets) throws TeamRepositoryException {
       	if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveGraphNodesReferencingClosedChangeSets");
    		logger.debug(Msg.create("parm1 => ",changeSets));
    	}
    	try {
    	    if (changeSets.size() == 0) return null;
    	    Connection conn = getTxConnection();
    	    return historyGraphNodeMediator.retrieveGraphNodesReferencingClosedChangeSets(conn, changeSets);
    	} finally {
    	    if (logger.isDebugEnabled()) {
    	        logger.debug("-- end retrieveGraphNodesReferencingClosedChangeSets");
    	    }
        }

    }
    
    /**
     * Returns the graph node mediator's paged iterator directly; it receives the underlying
     * repository mediator as well as the connection.
     */
    public Merger.ScmPagedIterator<HistoryGraphNode> retrieveGraphNodesAffectingVersionables(String hgnHash, IVersionableHandle[] itemHandles) throws TeamRepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("-- start retrieveRecentChangesAffecting");
            logger.debug(Msg.create("parm1 => ",hgnHash));
            logger.debug(Msg.create("parm1 => ",itemHandles));
        }
        try {
            Connection conn = getTxConnection();
            return historyGraphNodeMediator.retrieveGraphNodesAffecting(conn, hgnHash, itemHandles, mediator());
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("-- end retrieveRecentChangesAffecting");
            }
        }
    }

    /**
     * The configuration service and the repository mediator are passed through so the graph node
     * mediator can resolve states itself.
     */
    public LatestStateForAllItemsInResult retrieveLatestStateForAllItemsIn(String hgnHash, boolean includeDeleted) throws TeamRepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("-- start retrieveLatestStateForAllItemsIn");
            logger.debug(Msg.create("parm1 => ",hgnHash));
            logger.debug(Msg.create("parm2 => ",includeDeleted));
        }
        try {
            Connection conn = getTxConnection();
            return historyGraphNodeMediator.retrieveLatestStateForAllItemsIn(configService(), mediator(), conn, hgnHash, includeDeleted);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("-- end retrieveLatestStateForAllItemsIn");
            }
        }
    }
    
    /**
     * Queries with deduplicated item ids and then pads the result through
     * buildStateSelectionsList, so every configuration/item pair appears at least once.
     */
    public List<StateSelection> retrieveStateSelectionsForItems(
			Collection<? extends ConfigurationHandle> configHandles,
			Collection<? extends IVersionableHandle> versionableItemHandles) throws InternalRepositoryException {
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveStateSelectionsForItems");
    	}
    	IConfigurationMediatorService svc = configService();
    	Connection conn = getTxConnection();
    	List<StateSelection> intermediate = svc.selectItemStates(conn, getIds(configHandles), getUniqueIds(versionableItemHandles));
        List<StateSelection> results = buildStateSelectionsList(configHandles, versionableItemHandles, intermediate);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end retrieveStateSelectionsForItems");
    	}
    	return results;
    }

    /**
     * The name is passed to the configuration service as given; no LIKE escaping is applied here,
     * unlike the name filter in findChangeSets.
     */
    public List<StateSelection> retrieveStateSelectionsWhichMatchName(
			Collection<? extends ConfigurationHandle> configHandles,
			String nameToMatch) throws InternalRepositoryException {
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveStateSelectionsWhichMatchName");
    	}
    	IConfigurationMediatorService svc = configService();
    	Connection conn = getTxConnection();
    	List<StateSelection> results = svc.selectItemStatesByName(conn, getIds(configHandles), nameToMatch);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end retrieveStateSelectionsWhichMatchName");
    	}
    	return results;
    }

    /**
     * Returns selections for items that have no parent in the given configurations.
     */
    public List<StateSelection> retrieveStateSelectionsForItemsWithoutParent(Collection<? extends ConfigurationHandle> configHandles)
			throws InternalRepositoryException {
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveStateSelectionsForItemsWithoutParent2");
    	}
       	List<StateSelection> roots = configService().selectRootItemStates(getTxConnection(), getIds(configHandles));
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end retrieveStateSelectionsForItemsWithoutParent2");
    	}
    	return roots;
    }
    
    /**
     * Parent ids are deduplicated before the query, so repeated parents do not repeat the lookup
     * keys.
     */
    public List<StateSelection> retrieveStateSelectionsForChildrenOfItems(
			Collection<? extends ConfigurationHandle> configHandles,
			Collection<? extends IVersionableHandle> parentHandles) throws InternalRepositoryException {
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveStateSelectionsForChildrenOfItems");
    	}
       	IConfigurationMediatorService svc = configService();
       	Connection conn = getTxConnection();
    	List<StateSelection> result = svc.selectChildItemStates(conn, getIds(configHandles), getUniqueIds(parentHandles));
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end retrieveStateSelectionsForChildrenOfItems");
    	}
    	return result;
    }

	/**
	 * Maps each state id to its components, sorted by item id. Pending change sets seen by the
	 * lookup go to the collector passed through to the change set service.
	 */
	public Map<UUID, Collection<IComponentHandle>> getComponentsForStates(Collection<IVersionableHandle> states,
			PendingChangesCollector<IChangeSetHandle> collector) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getComponentsForStates");
    	}
		Connection txConnection = getTxConnection();
		IChangeSetMediatorService.StateComponentRecord[] componentsForStates = changeSetService().getComponentsForStates(txConnection, states.toArray(new IVersionableHandle[states.size()]), collector);
		// The capacity length/.75 avoids rehashing, for example 30 records give a capacity of 40.
		Map<UUID, Collection<IComponentHandle>> result = new HashMap<UUID, Collection<IComponentHandle>>((int)(componentsForStates.length/.75));
		for (IChangeSetMediatorService.StateComponentRecord scr : componentsForStates) {
			// The item-id comparator keeps the components sorted and drops a component id that
			// appears twice in one record.
			Collection<IComponentHandle> treeSet = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
			for (UUID compId : scr.componentIds) {
				treeSet.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(compId, null));
			}
			// If two records share a state id, the later record replaces the earlier one in the
			// map.
			result.put(scr.stateId, treeSet);
		}
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end getComponentsForStates");
    	}
		return result;
	}

	/**
	 * Applies inserts, updates and deletes of selections in one delegated call after the read-only
	 * check.
	 */
	public void updateStateSelections(ConfigurationHandle configHandle, StateSelection[] newSelections,
			StateSelection[] updatedSelections, StateSelection[] deletedSelections) throws InternalRepositoryException {
	    if (logger.isDebugEnabled()) {
	        logger.debug("-- start updateStateSelections");
	        logger.debug(Msg.create("parm1 => ",configHandle));
	        logger.debug(Msg.create("parm2 => ",newSelections));
	        logger.debug(Msg.create("parm3 => ",updatedSelections));
	        logger.debug(Msg.create("parm4 => ",deletedSelections));
	    }
	    assertWritesAllowed();
	    UUID config_uuid = configHandle.getItemId();
	    IConfigurationMediatorService svc = configService();
	    Connection conn = getTxConnection();
	    try {
	        svc.jdbcUpdateStateSelections(config_uuid, conn, newSelections, updatedSelections, deletedSelections);
	    } finally {
	        // Invalidation sits in finally, so the cached configuration is dropped even when the
	        // update throws partway.
	        invalidateConfiguration(configHandle);
	    }
	    if (logger.isDebugEnabled()) {
	        logger.debug("-- end updateStateSelections");
	    }
	}
	
	/**
	 * Marks the configuration's cached item through the concrete RDB mediator, which every
	 * configuration write here calls.
	 */
	private void invalidateConfiguration(ConfigurationHandle configHandle) throws InternalRepositoryException {
		rawRepoDataMediator().invalidateCachedItemAfterTxn(configHandle);
	}

    /**
     * Writes the configuration's primary row; the finally block invalidates the cache whether or
     * not the write succeeds.
     */
    public void updateConfigurationPrimary(Configuration config) throws InternalRepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("-- start updateConfiguration");
            logger.debug(Msg.create("parm1 => ",config));
        }
        assertWritesAllowed();
        IConfigurationMediatorService svc = configService();
        Connection conn = getTxConnection();
        try {
        	svc.jdbcUpdateConfigurationPrimary(conn, config);
        } finally {
        	invalidateConfiguration(config);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("-- end updateConfiguration");
        }
    }

    /**
     * Reads the primary configuration row by item id without touching the cache invalidation path.
     */
    public Configuration retrieveConfigurationPrimary(ConfigurationHandle config)
            throws InternalRepositoryException {
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveConfigurationPrimary");
    		logger.debug(Msg.create("parm1 => ",config));
    	}
    	IConfigurationMediatorService svc = configService();
    	Connection conn = getTxConnection();
    	Configuration cfg = svc.selectConfigurationPrimary(conn, config.getItemId());
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end retrieveConfigurationPrimary");
    	}
    	return cfg;
    }

	/**
	 * Looks up the configuration recorded for a history graph node hash.
	 */
	public Configuration getConfigForHistoryGraphNode(String historyGraphNodeHash) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getConfigForHistoryGraphNode");
    		logger.debug(Msg.create("parm1 => ",historyGraphNodeHash));
    	}
    	IConfigurationMediatorService svc = configService();
    	Connection conn = getTxConnection();
    	Configuration cfg = svc.selectConfigurationPrimaryForHistoryGraphNode(conn, historyGraphNodeHash);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getConfigForHistoryGraphNode");
    	}
    	return cfg;
	}
	
	/**
	 * Routes SQL text either into the main query or, when subqueries are active, into every change
	 * subquery and every merge subquery. mergeSubQ must be non-null whenever changeSubQ is, which
	 * findChangeSets ensures by setting them together or giving merges an empty list.
	 */
	private static void appendToSubQueries(String toAppend, StringBuilder query, 
			List<StringBuilder> changeSubQ, List<StringBuilder> mergeSubQ) {
		if (changeSubQ != null) {
			for (StringBuilder b : changeSubQ) {
				b.append(toAppend);
			}
			for (StringBuilder b : mergeSubQ) {
				b.append(toAppend);
			}
		} else {
			query.append(toAppend);
		}
	}
	
	/**
	 * Like the text-only variant, but also appends one bound value to each receiving query's
	 * parameter list, so placeholder counts stay aligned. A null parameter means the text has no
	 * placeholder. For example, two change subqueries and one merge subquery get the text three
	 * times and the value three times.
	 */
	private static void appendToSubQueries(String toAppend, Object parameter,
			StringBuilder query, List<Object> parameters, 
			List<StringBuilder> changeSubQ, List<List<Object>> changeParameters,
			List<StringBuilder> mergeSubQ, List<List<Object>> mergeParameters) {
		if (changeSubQ != null) {
			for (StringBuilder b : changeSubQ) {
				b.append(toAppend);
			}
			for (StringBuilder b : mergeSubQ) {
				b.append(toAppend);
			}
			if (parameter != null) {
				for (List<Object> params : changeParameters) {
					params.add(parameter);
				}
				for (List<Object> params : mergeParameters) {
					params.add(parameter);
				}
			}
		} else {
			query.append(toAppend);
			if (parameter != null) {
				parameters.add(parameter);
			}
		}
	}
	
	/**
	 * Pairs a change set id with its modification time in milliseconds; the comparators order
	 * pages by v and break ties on id.
	 */
	private static final class UUIDLongPair {
		public final long v;
		public final UUID id;

		public UUIDLongPair(UUID id, long v) {
			this.id = id;
			this.v = v;
		}
	}
	
    /**
     * The comparators are stateless, so single shared instances serve every paging iterator.
     */
    private static final InverseUUIDLongPairComparator iulpc = new InverseUUIDLongPairComparator();
    private static final UUIDLongPairComparator ulpc = new UUIDLongPairComparator();
	
	/**
	 * Looks up the graph node hash that a migrated change history maps to.
	 */
	public String getMigratedHistoryHash(UUID changeHistoryUUID) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getMigratedHistoryHash");
    		logger.debug(Msg.create("parm1 => ",changeHistoryUUID));
    	}
		String nodeHash = historyMigrationMediator.fetchNodeHash(getTxConnection(), changeHistoryUUID);
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end getMigratedHistoryHash");
        }
		return nodeHash;
	}
	
	/**
	 * Uses the caller's migration info instead of a stored mapping to find the graph node hash.
	 */
	public String getMigratedHistoryHash(HistoryMigrationMediator.MigrationInfo migrationInfo, ChangeHistoryHandle history) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getMigratedHistoryHash");
    		logger.debug(Msg.create("parm1 => ",history.getItemId()));
    	}
		String nodeHash = historyMigrationMediator.getGraphNodeHash(getTxConnection(), migrationInfo, history.getItemId());
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end getMigratedHistoryHash");
        }
		return nodeHash;
	}

	/**
	 * Batch form returning hashes keyed by change history id.
	 */
	public Map<UUID, String> getMigratedHistoryHashes(List<ChangeHistoryHandle> changeHistories) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getMigratedHistoryHashes");
    	}
		Map<UUID, String> hashes = historyMigrationMediator.fetchNodeHashes(getTxConnection(), changeHistories);
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end getMigratedHistoryHashes");
        }
		return hashes;
	}


	/**
	 * A null or empty set returns an immutable empty map without a query. More than 100 ids throws
	 * IllegalArgumentException with no message, so callers must batch requests to at most 100.
	 */
	public Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>> getMigratedChangeHistoryEntries(Set<UUID> changeSets) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getChangeHistoryEntries");
    	}
		if (changeSets == null || changeSets.isEmpty()) return Collections.emptyMap();
		if (changeSets.size() > 100) throw new IllegalArgumentException();
		Map<UUID, List<Map.Entry<String, ChangeHistoryEntry>>> hashes = historyMigrationMediator.getChangeHistoryEntries(getTxConnection(), changeSets);
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end getMigratedHistoryHashes");
        }
		return hashes;
	}

	/**
	 * Query records are read through the versionable service, which is looked up under the folder
	 * EClass.
	 */
	public VersionableQueryRecord[] getQueryRecords(UUID[] stateIds) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getQueryRecords");
    	}
		Connection txConnection = getTxConnection();
		VersionableQueryRecord[] queryRecords = versionableService().getQueryRecords(txConnection, stateIds);
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end getQueryRecords");
    	}
		return queryRecords;
	}
	
	/**
	 * Returns the configuration service's lock iterator as is; the caller must close it.
	 */
	public ScmIterator<IStreamLockReport> findLocks(List<IWorkspaceHandle> streams, List<IComponentHandle> components,
			IContributorHandle contributor, UUID[] versionableItemIds, int expectedMax) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start findLocks");
    	}
		Connection txConnection = getTxConnection();
		ScmIterator<IStreamLockReport> locks = configService().findLocks(txConnection, streams, components, contributor, versionableItemIds, expectedMax);
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end findLocks");
        }
		return locks;
	}
	
	/**
	 * Returns the selections in the configuration that carry locks.
	 */
	public List<StateSelection> retrieveStateSelectionsForLockedItems(ConfigurationHandle configuration) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start retrieveStateSelectionsForLockedItems");
    	}
		Connection txConnection = getTxConnection();
		List<StateSelection> locks = configService().selectLockedSelections(txConnection, configuration);
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end retrieveStateSelectionsForLockedItems");
        }
		return locks;
	}

	/**
	 * Returns the contributor's suspended entries; pending entries go to the given collector.
	 */
	public List<SuspendedHandle> getSuspendedSet(IContributorHandle contributor,
			PendingChangesCollector<SuspendedHandle> collector) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getSuspendedSet");
    	}
		Connection txConnection = getTxConnection();
		List<SuspendedHandle> suspended = suspendedService().getSuspendedSet(contributor, txConnection, collector);
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end getSuspendedSet");
        }
		return suspended;
	}

	/**
	 * The progress monitor service is looked up per call under its own EClass key.
	 */
	public boolean isProgressMonitorDeleted(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start isProgressMonitorDeleted");
    	}
		IRepositoryProgressMonitorMediatorService ms = (IRepositoryProgressMonitorMediatorService) repoDataMediator.serviceFor(REPOSITORY_PROGRESS_MONITOR);
    	boolean result = ms.isDeleted(getTxConnection(), monitor.getItemId());
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end isProgressMonitorDeleted");
        }
		return result;
	}

	/**
	 * A null list is rejected up front; any other list, empty included, goes to the mediator.
	 */
	public List<HistoryGraphNode> fetchHistoryGraphNode(List<String> hashes) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start fetchHistoryGraphNode(List<String>)");
    		logger.debug(Msg.create("parm1 => ",hashes));
    	}
		if (hashes == null) throw new IllegalArgumentException("Expected non-null hashes input list");
		List<HistoryGraphNode> result = historyGraphNodeMediator.fetch(getTxConnection(), hashes);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end fetchHistoryGraphNode(List<String>)");
        }
		return result;
	}

	/**
	 * A null id is rejected before any database access.
	 */
	public HistoryGraphNode fetchHistoryGraphNode(UUID historyGraphNodeUUID) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start fetchHistoryGraphNode(UUID)");
    		logger.debug(Msg.create("parm1 => ",historyGraphNodeUUID));
    	}
		if (historyGraphNodeUUID == null) throw new IllegalArgumentException("Expected non-null uuid");
		HistoryGraphNode result = historyGraphNodeMediator.fetch(getTxConnection(), historyGraphNodeUUID);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end fetchHistoryGraphNode(UUID)");
        }
		return result;
	}

	/**
	 * A null node is rejected; the save runs on the transaction connection.
	 */
	public void saveHistoryGraphNode(HistoryGraphNode node) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start saveHistoryGraphNode");
    		logger.debug(Msg.create("parm1 => ",node));
    	}
		if (node == null) throw new IllegalArgumentException("Node should not be null");
		historyGraphNodeMediator.save(getTxConnection(), node);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end saveHistoryGraphNode");
        }
	}

	/**
	 * Delegates directly, with no argument checks and no debug logging.
	 */
	public Map<String, SortedSet<HistoricEntry>> fetchHistoricEntries(List<String> hashes, WorkspaceComponentPair pair,
			List<HistoricEntry.OperationKind> kinds) throws TeamRepositoryException {
		return historicEntryMediator.fetchHistoricEntries(getTxConnection(), hashes, pair, kinds);
	}

	/**
	 * Rejects null ids and a negative start; an index of 0 is accepted.
	 */
	public ScmIterator<HistoricEntry> getHistoricEntryIterator(UUID workspaceId, UUID componentId,
			long startingIndex, Direction direction, Set<HistoricEntry.OperationKind> operationKinds,
			int maxResults) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getHistoricEntryIterator");
    		logger.debug(Msg.create("parm1 => ",workspaceId));
    		logger.debug(Msg.create("parm2 => ",componentId));
    		logger.debug(Msg.create("parm3 => ",startingIndex));
    		logger.debug(Msg.create("parm4 => ",direction));
    		logger.debug(Msg.create("parm5 => ",operationKinds));
    		logger.debug(Msg.create("parm6 => ",maxResults));
    	}
		if (workspaceId == null || componentId == null || startingIndex < 0) throw new IllegalArgumentException("Wrong arguments: workspaceId and componentId cannot be null and starting index is greater or equal to zero");
		ScmIterator<HistoricEntry> result = historicEntryMediator.getHistoricEntryIterator(getTxConnection(), workspaceId, componentId, startingIndex, direction, operationKinds, maxResults);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getHistoricEntryIterator");
        }
		return result;
	}

	/**
	 * Both arguments must be non-null; the result pairs a long key with a string, as the mediator
	 * returns it.
	 */
	public Map.Entry<Long,String> findFirstEntryFromNode(ComponentEntry entry, HistoryGraphNode graphNode)
			throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start findFirstEntryFromNode");
    		logger.debug(Msg.create("parm1 => ",entry));
    		logger.debug(Msg.create("parm2 => ",graphNode));
    	}
		if (entry == null || graphNode == null) throw new IllegalArgumentException("Wrong arguments: workspaceId and componentId cannot be null and starting index is greater or equal to zero");
		Map.Entry<Long,String> result = historicEntryMediator.findFirstEntryFromNode(getTxConnection(), entry, graphNode);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getHistoricEntryIterator");
        }
		return result;
	}
	
	/**
	 * All three ids must be non-null.
	 */
	public HistoricEntry getHistoricEntryForBaseline(UUID workspaceId,
			UUID componentId, UUID baseline) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getHistoricEntryForBaseline");
    		logger.debug(Msg.create("parm1 => ",workspaceId));
    		logger.debug(Msg.create("parm2 => ",componentId));
    		logger.debug(Msg.create("parm3 => ",baseline));
    	}
		if (workspaceId == null || componentId == null || baseline == null) throw new IllegalArgumentException("Wrong arguments: workspaceId and componentId and baseline cannot be null");
		HistoricEntry result = historicEntryMediator.getHistoricEntryForBaseline(getTxConnection(), workspaceId, componentId, baseline);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getHistoricEntryForBaseline");
        }
		return result;
	}

	/**
	 * Only a negative index is rejected, so 0 is accepted.
	 */
	public HistoricEntry fetchHistoricEntry(UUID workspaceId, UUID componentId,
			long index) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start fetchHistoricEntry");
    		logger.debug(Msg.create("parm1 => ",workspaceId));
    		logger.debug(Msg.create("parm2 => ",componentId));
    		logger.debug(Msg.create("parm3 => ",index));
    	}
		if (workspaceId == null || componentId == null || index < 0) throw new IllegalArgumentException("Wrong arguments: workspaceId and componentId cannot be null and index must be greater than 0");
		HistoricEntry result = historicEntryMediator.fetchHistoricEntry(getTxConnection(), workspaceId, componentId, index);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end fetchHistoricEntry");
        }
		return result;
	}

	/**
	 * Only a negative basis count is rejected, so 0 is accepted.
	 */
	public HistoricEntry fetchHistoricBasisEntry(UUID workspaceId,
			UUID componentId, long basisCount) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start fetchHistoricBasisEntry");
    		logger.debug(Msg.create("parm1 => ",workspaceId));
    		logger.debug(Msg.create("parm2 => ",componentId));
    		logger.debug(Msg.create("parm3 => ",basisCount));
    	}
		if (workspaceId == null || componentId == null || basisCount < 0) throw new IllegalArgumentException("Wrong arguments: workspaceId and componentId cannot be null and basisCount must be greater than 0");
		HistoricEntry result = historicEntryMediator.fetchHistoricBasisEntry(getTxConnection(), workspaceId, componentId, basisCount);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end fetchHistoricEntry");
        }
		return result;
	}

	/**
	 * Iterates entries recording components removed from the workspace.
	 */
	public ScmIterator<HistoricEntry> getRemovedComponentsIterator(UUID workspaceId) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getRemovedComponentsIterator");
    		logger.debug(Msg.create("parm1 => ",workspaceId));
    	}
		if (workspaceId == null) throw new IllegalArgumentException("Wrong arguments: workspaceId cannot be null");
		ScmIterator<HistoricEntry> result = historicEntryMediator.getRemovedComponentsIterator(getTxConnection(), workspaceId);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getRemovedComponentsIterator");
        }
		return result;
	}

	/**
	 * The includeRemovals flag is passed through to the mediator's basis iterator.
	 */
	public ScmIterator<HistoricEntry> getHistoricBasisIterator(UUID workspaceId, 
			UUID componentId, 
			long startingIndex, 
			Direction direction, 
			boolean includeRemovals) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getHistoricBasisIterator");
    		logger.debug(Msg.create("parm1 => ",workspaceId));
    		logger.debug(Msg.create("parm2 => ",componentId));
    		logger.debug(Msg.create("parm3 => ",startingIndex));
    		logger.debug(Msg.create("parm4 => ",direction));
    		logger.debug(Msg.create("parm5 => ",includeRemovals));
    	}
		if (workspaceId == null || componentId == null || startingIndex < 0) throw new IllegalArgumentException("Wrong arguments: workspaceId and componentId cannot be null and starting index is greater or equal to zero");
		ScmIterator<HistoricEntry> result = historicEntryMediator.getHistoricBasisIterator(getTxConnection(), workspaceId, componentId, startingIndex, direction, includeRemovals);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getHistoricBasisIterator");
        }
		return result;
	}

	/**
	 * This overload calls the mediator's getHistoricEntryIterator with true and maxResults, not
	 * getHistoricBasisIterator.
	 */
	public ScmIterator<HistoricEntry> getHistoricBasisIterator(UUID workspaceId,
			UUID componentId, long startingIndex, Direction direction,
			int maxResults) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getHistoricBasisIterator");
    		logger.debug(Msg.create("parm1 => ",workspaceId));
    		logger.debug(Msg.create("parm2 => ",componentId));
    		logger.debug(Msg.create("parm3 => ",startingIndex));
    		logger.debug(Msg.create("parm4 => ",direction));
    		logger.debug(Msg.create("parm5 => ",maxResults));
    	}
		if (workspaceId == null || componentId == null || startingIndex < 0) throw new IllegalArgumentException("Wrong arguments: workspaceId and componentId cannot be null and starting index is greater or equal to zero");
		ScmIterator<HistoricEntry> result = historicEntryMediator.getHistoricEntryIterator(getTxConnection(), workspaceId, componentId, startingIndex, direction, true, maxResults);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getHistoricBasisIterator");
        }
		return result;
	}

	/**
	 * Calls the mediator's getHistoricBasisIterator overload that takes maxResults and yields
	 * entries with basis hashes.
	 */
	@Override
	public ScmIterator<HistoricBasisEntry> getHistoricEntryWithBasisHashIterator(UUID workspaceId, UUID componentId, long startingIndex,
			Direction direction, int maxResults) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getHistoricEntryWithBasisHashIterator");
    		logger.debug(Msg.create("parm1 => ",workspaceId));
    		logger.debug(Msg.create("parm2 => ",componentId));
    		logger.debug(Msg.create("parm3 => ",startingIndex));
    		logger.debug(Msg.create("parm4 => ",direction));
    	}
		if (workspaceId == null || componentId == null || startingIndex < 0) throw new IllegalArgumentException("Wrong arguments: workspaceId and componentId cannot be null and starting index is greater or equal to zero");
		ScmIterator<HistoricBasisEntry> result = historicEntryMediator.getHistoricBasisIterator(getTxConnection(), workspaceId, componentId, startingIndex, direction, maxResults);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getHistoricEntryWithBasisHashIterator");
        }
		return result;
	}

	/**
	 * Needs at least one workspace and between 1 and 512 basis hashes; anything outside that range
	 * throws.
	 */
	@Override
	public ScmIterator<HistoricBasisEntry> getHistoricEntriesWithBasisHash(UUID[] workspaceIds, UUID componentId,
			Set<String> basisHash, Direction direction) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getHistoricEntriesWithBasisHash");
    		logger.debug(Msg.create("parm1 => ",workspaceIds));
    		logger.debug(Msg.create("parm2 => ",componentId));
    		logger.debug(Msg.create("parm3 => ",basisHash));
    		logger.debug(Msg.create("parm4 => ",direction));
    	}
		if (workspaceIds == null || workspaceIds.length == 0 || componentId == null || basisHash == null || basisHash.size() == 0 || basisHash.size() > 512) throw new IllegalArgumentException("Wrong arguments: workspaceId, componentId and nodeHash cannot be null");
		ScmIterator<HistoricBasisEntry> result = historicEntryMediator.getHistoricBasisForHash(getTxConnection(), workspaceIds, componentId, basisHash, direction);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getHistoricEntriesWithBasisHash");
        }
		return result;
	}
	
	/**
	 * Iterates the graph nodes starting from the given hash.
	 */
	public ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String hash) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getHistoryGraphNodeIterator");
    		logger.debug(Msg.create("parm1 => ",hash));
    	}
		if (hash == null) throw new IllegalArgumentException("Wrong argument: hash cannot be null");
		ScmIterator<HistoryGraphNode> result = historyGraphNodeMediator.getHistoryGraphNodeIterator(getTxConnection(), hash);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getHistoryGraphNodeIterator");
        }
		return result;
	}

	/**
	 * Iterates the baselines recorded for a graph node.
	 */
	@Override
	public ScmIterator<BaselineWrapper> getBaselineIterator(String graphNodeHash) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start getBaselineIterator");
    		logger.debug(Msg.create("parm1 => ",graphNodeHash));
    	}
		if (graphNodeHash == null) throw new IllegalArgumentException("Wrong argument: hash cannot be null");
		ScmIterator<BaselineWrapper> result = historyGraphNodeMediator.getNodeBaselineIterator(getTxConnection(), graphNodeHash);
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- end getBaselineIterator");
        }
		return result;
	}
	
	/**
	 * A null entry is rejected before the save.
	 */
	public void saveHistoricEntry(HistoricEntry entry) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start saveHistoricEntry");
    		logger.debug(Msg.create("parm1 => ",entry));
    	}
		if (entry == null) throw new IllegalArgumentException("entry should not be null");
		historicEntryMediator.save(getTxConnection(), entry);
		if (logger.isDebugEnabled()) {
    		logger.debug("-- end saveHistoricEntry");
        }
	}

	/**
	 * Passes the hashes before the connection, matching the mediator's parameter order.
	 */
	public List<HistoryGraphNode> getExistingGraphNodes(Collection<String> hashes) throws TeamRepositoryException {
		return historyGraphNodeMediator.getExistingGraphNodes(hashes, getTxConnection());
	}

	/**
	 * Builds a SELECT DISTINCT of change set id and modified date over the change set table,
	 * adding a join, WHERE clause or UNION subquery for each criterion. A change type of 0 returns
	 * an empty iterator and -1 means no kind filter. Without a graph node provider it executes the
	 * query and returns a lazy result-set iterator, ordered by modified date. With one, it hands
	 * the query to queryUniqCSByBlocks, which adds "gn.hash IN (...)" blocks and pages in memory.
	 */
	@Override
	public ScmIterator<IChangeSetHandle> findChangeSets(ChangeSetSearchCriteria criteria,
			ScmIteratorProvider<HistoryGraphNode> iteratorProvider, int expectedMax) throws InternalRepositoryException {
		if (criteria == null) throw new IllegalArgumentException();
		// A mask of 0 requests no kind bits, so nothing could match and the database is never
		// queried.
		if (criteria.getChangeType() == 0) return Merger.emptyIterator();
		if (logger.isDebugEnabled()) {
    		logger.debug("-- start findChangeSets");
    		logger.debug(Msg.create("parm1 => ",criteria));
    	}
		boolean filterSusp = criteria.getSuspendedBy() != null;
		boolean filterCH = (iteratorProvider != null);
		// With a graph node provider, the change set component column is not tested; results are
		// limited by graph node hashes instead.
		boolean filterCSComponent = !filterCH && criteria.getComponent() != null;
		boolean filterChange = criteria.getItem() != null;
		boolean filterName = criteria.getName() != null && criteria.getName().length() != 0;
		// -1 means every kind; any other nonzero value is a bit mask.
		boolean filterFlags = criteria.getChangeType() != -1;
		boolean filterCS = filterCSComponent || 
							criteria.getAuthor() != null || 
							criteria.getSourceId() != null || 
							criteria.getModifiedAfter() != null ||
							criteria.getModifiedBefore() != null;
		boolean needWhere = true;

		// With no criterion at all, the query selects every change set with no WHERE clause;
		// filterCS only marks that branch.
		if (!filterCS && !filterSusp && !filterCH && !filterChange && !filterName && !filterFlags) {
			filterCS = true;
			needWhere = false;
		}

		boolean oldestFirst = criteria.isOldestFirst();

		StringBuilder query = new StringBuilder();
		// Bound values are kept in placeholder order for the main query; subquery values are
		// merged in when the UNION is assembled.
		List<Object> parameters = new ArrayList<Object>(); //arg list
        
		query.append("SELECT DISTINCT ");

        // The aliases are cs, susp, change, gn, vqr, merges and undone. Each join flag records
        // whether that table's join predicate is already written, so it is added at most once.
        String csCol = new StringBuilder("cs.").append(CHANGE_SET_ITEM_ID_COL).toString();
        boolean joinSusp = false;
        String suspCol = new StringBuilder("susp.").append(SUSPENDED_CHANGE_SET_COL).toString();
        boolean joinChange = false;
        String changeCol = new StringBuilder("change.").append(CHANGE_PARENT_ID_COL).toString();
        boolean joinGN = false;
        String gnCol = new StringBuilder("gn.").append(GN_CHANGE_SET_ID_COL).toString();
        boolean joinVQR = false;
        boolean joinMerges = false;
        String undoneCol = new StringBuilder("undone.").append(UNDONE_CHANGES_CS_ID_COL).toString();

        // The second selected column is the modified date, which the ORDER BY sorts on and
        // queryUniqCSByBlocks reads as column 2.
        query.append(new StringBuilder(csCol).append(", cs.").append(CHANGE_SET_MODIFIED_COL).toString());
		query.append(" FROM ");
		query.append(new StringBuilder(CHANGE_SET_TABLE).append(" cs ").toString());

		// When non-null, filters are written into these UNION subqueries, each yielding csid, and
		// the UNION becomes a derived table aliased change. When null, filters go straight into
		// the main query.
		List<StringBuilder> changeSubQ;
		List<StringBuilder> mergeSubQ;
		List<List<Object>> changeParameters;
		List<List<Object>> mergeParameters;
		boolean first;
		
		if (filterName || (filterFlags)) {
			// A name or kind filter builds one change subquery and one merge subquery, each with
			// its own parameter list.
			changeSubQ = new ArrayList<StringBuilder>();
			changeParameters = new ArrayList<List<Object>>();
			mergeSubQ = new ArrayList<StringBuilder>();
			mergeParameters = new ArrayList<List<Object>>();
			StringBuilder changeSubQ1 = new StringBuilder();
			StringBuilder mergeSubQ1 = new StringBuilder();
			changeSubQ.add(changeSubQ1);
			changeParameters.add(new ArrayList<Object>());
			mergeSubQ.add(mergeSubQ1);
			mergeParameters.add(new ArrayList<Object>());
			// Query looks like: query, ", (sub1)", having matching parameters.
			changeSubQ1.append(new StringBuilder("SELECT ").append(changeCol).toString());
			changeSubQ1.append(" AS csid FROM ");
			changeSubQ1.append(new StringBuilder(CHANGES_TABLE).append(" change").toString());
			// With a kind or item filter, the merge subquery also reads the changes table and
			// yields the change's parent id; its join to merges is added later. Otherwise it
			// yields the merge root id directly, so no join is needed and joinMerges is set now.
			if (filterFlags || filterChange) {
				mergeSubQ1.append(new StringBuilder("SELECT ").append(changeCol).toString());
			} else {
				mergeSubQ1.append(new StringBuilder("SELECT merges.").append(MERGES_ROOT_ID_COL).toString());
				joinMerges = true;
			}
			mergeSubQ1.append(" AS csid FROM ");
			mergeSubQ1.append(new StringBuilder(MERGES_TABLE).append(" merges").toString());
			if (filterFlags || filterChange) {
				mergeSubQ1.append(", ");
				mergeSubQ1.append(new StringBuilder(CHANGES_TABLE).append(" change").toString());
			}
			// The change subquery is copied after vqr is added to its FROM list and before any
			// WHERE text. Both copies then get the same filters, except that the first joins vqr
			// to the after state and the copy joins it to the before state.
			if (filterName) {
				changeSubQ1.append(", ");
				changeSubQ1.append(new StringBuilder(VQR_TABLE).append(" vqr").toString());
				changeSubQ.add(new StringBuilder(changeSubQ1));
				changeParameters.add(new ArrayList<Object>());
				mergeSubQ1.append(", ");
				mergeSubQ1.append(new StringBuilder(VQR_TABLE).append(" vqr").toString());
			}
			// The changes table is inside the subqueries, so the main query needs no change join
			// predicate.
			joinChange = true;
		}
        else {
            // An item search with intermediates uses two subqueries, one over changes by item and
            // one over undone changes by versionable. There is no merge subquery, and the empty
            // lists make the merge loops do nothing.
            if (filterChange && criteria.getSearchIntermediatesForItem()) {
                changeSubQ = new ArrayList<StringBuilder>();
                changeParameters = new ArrayList<List<Object>>();
            
                StringBuilder changeSubQ1 = new StringBuilder();
                StringBuilder changeSubQ2 = new StringBuilder();
                
                changeSubQ.add(changeSubQ1);
                changeSubQ.add(changeSubQ2);
                changeParameters.add(new ArrayList<Object>());
                changeParameters.add(new ArrayList<Object>());
    			mergeSubQ = Collections.emptyList();
    			mergeParameters = Collections.emptyList();
    			
    			changeSubQ1.append(new StringBuilder("SELECT ").append(changeCol).toString());
    			changeSubQ1.append(" AS csid FROM ");
    			changeSubQ1.append(new StringBuilder(CHANGES_TABLE).append(" change").toString());
                joinChange = true;
    
    			changeSubQ2.append(new StringBuilder("SELECT ").append(undoneCol).toString());
    			changeSubQ2.append(" AS csid FROM ");
    			changeSubQ2.append(new StringBuilder(UNDONE_CHANGES_TABLE).append(" undone").toString());
            } else {
        		// A plain item filter joins changes directly in the main FROM list; its join
        		// predicate is written when the filter is applied.
        		if (filterChange) {
        			query.append(", ");
                    query.append(new StringBuilder(CHANGES_TABLE).append(" change").toString());
        		}
                // Null lists make appendToSubQueries write into the main query.
                changeSubQ = null;
                changeParameters = null;
                mergeSubQ = null;
                mergeParameters = null;
            }
		}
		// The suspended and graph node tables are always joined in the main query, never inside
		// subqueries.
		if (filterSusp) {
			query.append(", ");
			query.append(new StringBuilder(SUSPENDED_TABLE).append(" susp").toString());
		}
		if (filterCH) {
			query.append(", ");
			query.append(new StringBuilder(GN_TABLE).append(" gn").toString());
		}
		// These hold the positions in parameters of the modified-after and modified-before values,
		// so block paging can overwrite them; -1 means the criterion is absent.
		int afterDateParam = -1;
		int beforeDateParam = -1;
		// If an exception escapes after result is assigned, the outer finally closes the iterator.
		boolean success = false;
		Merger.ScmIterator<IChangeSetHandle> result = null;
		try {
		  // The labeled block lets the graph-node path break out before the ORDER BY and the
		  // direct execution.
		  execute: {
			//We will build filters now
			if (needWhere) {
				// WHERE goes into every subquery, or into the main query when there are none; each
				// filter below follows it, joined with AND.
				appendToSubQueries(" WHERE ", query, changeSubQ, mergeSubQ);
				first = true;
				//
				// For each filter type, we create either a join on the base biggest table
				// or subselect for the simple criterium
				//
				if (criteria.getItem() != null) {
				    // With intermediates, the item test is split by hand: the changes subquery
				    // gets the item column and the undone subquery gets the versionable column,
				    // each with the same UUID value.
				    if (criteria.getSearchIntermediatesForItem()) {
	                    {
                            StringBuilder changeQ = changeSubQ.get(0);
                            changeQ.append(new StringBuilder("change.").append(CHANGE_ITEM_ID_COL).append(" = ?").toString());
                            changeParameters.get(0).add(criteria.getItem().getItemId().getUuidValue());
	                    }
	                    {
                            StringBuilder undoneQ = changeSubQ.get(1);
                            undoneQ.append(new StringBuilder("undone.").append(UNDONE_CHANGES_VER_ID_COL).append(" = ?").toString());
                            changeParameters.get(1).add(criteria.getItem().getItemId().getUuidValue());
	                    }
	    			} else {
    					// This is the plain item case. The join predicate precedes the item test,
    					// producing "change.P=cs.ID AND change.ITEM = ?".
    					if (!joinChange) {
                            query.append(new StringBuilder(changeCol).append("=").append(csCol).append(" AND ").toString());
    						joinChange = true;
    					}
					    appendToSubQueries(new StringBuilder("change.").append(CHANGE_ITEM_ID_COL).append(" = ?").toString(), criteria.getItem().getItemId().getUuidValue(), query, parameters, changeSubQ, changeParameters, mergeSubQ, mergeParameters);
				    }
					first = false;
				}
				if (criteria.getName() != null && criteria.getName().length() != 0) {
					if (!first) {
						appendToSubQueries(" AND ", query, changeSubQ, mergeSubQ);
					}
					// A merge subquery that also reads changes needs the change-to-merge join
					// before its own filters.
					if (!joinMerges) {
						for (int i = mergeSubQ.size(); i != 0; i--) {
                            StringBuilder subQ = mergeSubQ.get(i - 1);
                            subQ.append(new StringBuilder("change.").append(CHANGE_INTERNAL_ID_COL).append(" = merges.").append(MERGES_PARENT_ID_COL).append(" AND ").toString());
						}
						joinMerges = true;
					}
					if (!joinVQR) {
						// The name filter expects exactly the after-state and before-state change
						// subqueries plus one merge subquery; any other shape throws
						// IllegalStateException.
						if (changeSubQ.size() != 2 || mergeSubQ.size() != 1) {
						    IllegalStateException ise = new IllegalStateException();
						    logger.error(LogMessageUtil.getISEMessage(), ise);
						    throw ise;
						}
						{
                            StringBuilder subQ = changeSubQ.get(0);
                            // The three vqr joins match a name against the change's after state,
                            // the change's before state and the merge state, so a rename matches
                            // by either name.
                            subQ.append(new StringBuilder("vqr.").append(VQR_STATE_COL).append(" = change.").append(CHANGE_AFTER_COL).append(" AND ").toString());
						}
						{
                            StringBuilder subQ = changeSubQ.get(1);
                            subQ.append(new StringBuilder("vqr.").append(VQR_STATE_COL).append(" = change.").append(CHANGE_BEFORE_COL).append(" AND ").toString());
						}
						{
                            StringBuilder subQ = mergeSubQ.get(0);
                            subQ.append(new StringBuilder("vqr.").append(VQR_STATE_COL).append(" = merges.").append(MERGES_STATE_COL).append(" AND ").toString());
                        }
						joinVQR = true;
					}
					// Backslash is escaped first so the escapes added for _ and % are not doubled.
					// For example "a_b%" becomes "a\_b\%", and the trailing "%" added below makes
					// it a prefix match.
					String normalized = LocaleUtil.localeIndependentSafeNormalization(criteria.getName());
					normalized = normalized.replace("\\", "\\\\");
					normalized = normalized.replace("_", "\\_");
					normalized = normalized.replace("%", "\\%");
					appendToSubQueries(new StringBuilder("vqr.").append(VQR_NAME_COL).append(" LIKE ? ESCAPE '\\'").toString(), new StringBuilder(normalized).append("%").toString(), query, parameters, changeSubQ, changeParameters, mergeSubQ, mergeParameters);
					first = false;
				}
				// The kind filter tests change kinds in the change subqueries and merge kinds in
				// the merge subqueries.
				if (criteria.getChangeType() != -1) {
					if (!first) {
						appendToSubQueries(" AND ", query, changeSubQ, mergeSubQ);
					}
					if (!joinMerges) {
						for (int i = mergeSubQ.size(); i != 0; i--) {
                            StringBuilder subQ = mergeSubQ.get(i - 1);
                            subQ.append(new StringBuilder("change.").append(CHANGE_INTERNAL_ID_COL).append(" = merges.").append(MERGES_PARENT_ID_COL).append(" AND ").toString());
						}
						joinMerges = true;
					}
					// A nonzero AND of kind and mask matches a row that has any requested bit. For
					// example, mask 5 and kind 4 give 4, which matches.
					if (supportsBitOps) {
                        for (int i = changeSubQ.size(); i != 0; i--) {
                            StringBuilder subQ = changeSubQ.get(i - 1);
                            List<Object> subParams = changeParameters.get(i - 1);
                            if (bitwiseAndFunc) {
                                subQ.append(new StringBuilder("BITAND(change.").append(CHANGE_KIND_COL).append(", CAST(? AS ").append(INTEGER_TYPE).append(" )) <> 0").toString());
                            } else {
                                subQ.append(new StringBuilder("(change.").append(CHANGE_KIND_COL).append(" & CAST(? AS ").append(INTEGER_TYPE).append(")) <> 0").toString());
                            }
                            // Each subquery gets its own copy of the mask, because each has its
                            // own placeholder.
                            subParams.add(criteria.getChangeType());
                        }
                        for (int i = mergeSubQ.size(); i != 0; i--) {
                            StringBuilder subQ = mergeSubQ.get(i - 1);
                            List<Object> subParams = mergeParameters.get(i - 1);
                            if (bitwiseAndFunc) {
                                subQ.append(new StringBuilder("BITAND(merges.").append(MERGES_KIND_COL).append(", CAST(? AS ").append(INTEGER_TYPE).append(" )) <> 0").toString());
                            } else {
                                subQ.append(new StringBuilder("(merges.").append(MERGES_KIND_COL).append(" & CAST(? AS ").append(INTEGER_TYPE).append(")) <> 0").toString());
                            }
                            subParams.add(criteria.getChangeType());
                        }
                    }
                    else {
						// Without bit operations, each set flag is tested as MOD(kind, 2^(n+1)) >= 2^n
						appendToSubQueries("(", query, changeSubQ, mergeSubQ);
						// For example, mask 5 (bits 0 and 2) gives "(MOD(k,2) >= 1 OR MOD(k,8) >=
						// 4)". Kind 6 fails the first test, since 6 mod 2 = 0, and passes the
						// second, since 6 mod 8 = 6 ≥ 4.
						long modulus = 2;
						long min = 1;
						boolean firstMod = true;
						// The unsigned shift ends the loop after at most 32 steps even when the
						// sign bit is set. The long modulus can reach 2^32 without overflow.
						for (int flags = criteria.getChangeType(); flags != 0; flags >>>=1) {
							if ((flags & 1) != 0) {
								if (!firstMod) {
									appendToSubQueries(" OR ", query, changeSubQ, mergeSubQ);
								} else {
									firstMod = false;
								}
								for (int i = changeSubQ.size(); i != 0; i--) {
	                                StringBuilder subQ = changeSubQ.get(i - 1);
	                                List<Object> subParams = changeParameters.get(i - 1);
                                    subQ.append(new StringBuilder("MOD(change.").append(CHANGE_KIND_COL).append(", CAST(? AS ").append(INTEGER_TYPE).append(")) >= ?").toString());
	                                subParams.add(modulus);
	                                subParams.add(min);
	                            }
	                            for (int i = mergeSubQ.size(); i != 0; i--) {
	                                StringBuilder subQ = mergeSubQ.get(i - 1);
	                                List<Object> subParams = mergeParameters.get(i - 1);
                                    subQ.append(new StringBuilder("MOD(merges.").append(MERGES_KIND_COL).append(", CAST(? AS ").append(INTEGER_TYPE).append(")) >= ?").toString());
	                                subParams.add(modulus);
	                                subParams.add(min);
	                            }
							}
							// modulus and min double on every bit position, set or not, so they
							// stay equal to 2^(n+1) and 2^n.
							min <<= 1;
							modulus <<= 1;
						}
						appendToSubQueries(")", query, changeSubQ, mergeSubQ);
					}
					first= false;
				}
				// Assembles the subqueries into the derived table. Subqueries are appended in
				// reverse list order, and their parameter lists are appended in the same order, so
				// the placeholders line up. The main query's WHERE starts here with the csid join,
				// and the null lists send every later filter to the main query.
				if (changeSubQ != null) {
					query.append(", (");
					boolean firstUnion = true;
                    for (int i = changeSubQ.size(); i != 0; i--) {
                        StringBuilder subQ = changeSubQ.get(i - 1);
                        List<Object> subParams = changeParameters.get(i - 1);
						if (!firstUnion) {
							query.append(" UNION ");
						} else {
							firstUnion = false;
						}
						query.append(subQ);
						parameters.addAll(subParams);
					}
                    for (int i = mergeSubQ.size(); i != 0; i--) {
                        StringBuilder subQ = mergeSubQ.get(i - 1);
                        List<Object> subParams = mergeParameters.get(i - 1);
						if (!firstUnion) {
							query.append(" UNION ");
						} else {
							firstUnion = false;
						}
						query.append(subQ);
						parameters.addAll(subParams);
					}
					query.append(new StringBuilder(") change WHERE change.csid = ").append(csCol).toString());
					changeSubQ = null;
					changeParameters = null;
					mergeSubQ = null;
					mergeParameters = null;
					first = false;
				}
				// Author, source, component and date filters test change set columns in the main
				// query.
				if (criteria.getAuthor() != null) {
					if (!first) {
						query.append(" AND ");
					}
	                query.append(new StringBuilder("cs.").append(CHANGE_SET_OWNER_COL).append(" = ?").toString());
					parameters.add(criteria.getAuthor().getItemId().getUuidValue());
					first = false;
				}
				if (criteria.getSourceId() != null) {
					if (!first) {
						query.append(" AND ");
					}
	                query.append(new StringBuilder("cs.").append(CHANGE_SET_PORT_ID_COL).append(" = ?").toString());
					parameters.add(criteria.getSourceId().getUuidValue());
					first = false;
				}
				if (filterCSComponent) {
					if (!first) {
						query.append(" AND ");
					}
	                query.append(new StringBuilder("cs.").append(CHANGE_SET_COMPONENT_COL).append(" = ?").toString());
					parameters.add(criteria.getComponent().getItemId().getUuidValue());
					first = false;
				}
				if (criteria.getModifiedAfter() != null) {
					if (!first) {
						query.append(" AND ");
					}
	                query.append(new StringBuilder("cs.").append(CHANGE_SET_MODIFIED_COL).append(" > ?").toString());
					// The index is recorded before the add, so it points at this value's position.
					afterDateParam = parameters.size();
					parameters.add(criteria.getModifiedAfter());
					first = false;
				}
				if (criteria.getModifiedBefore() != null) {
					if (!first) {
						query.append(" AND ");
					}
	                query.append(new StringBuilder("cs.").append(CHANGE_SET_MODIFIED_COL).append(" < ?").toString());
					beforeDateParam = parameters.size();
					parameters.add(criteria.getModifiedBefore());
					first = false;
				}
				if (criteria.getSuspendedBy() != null) {
					if (!first) {
						query.append(" AND ");
					}
					if (!joinSusp) {
                        // The suspended join predicate is written once, right before the
                        // contributor test.
                        query.append(new StringBuilder(suspCol).append("=").append(csCol).append(" AND ").toString());
						joinSusp = true;
					}
	                query.append(new StringBuilder("susp.").append(SUSPENDED_CONTRIBUTOR_COL).append(" = ?").toString());
					parameters.add(criteria.getSuspendedBy().getItemId().getUuidValue());
					first = false;
				}
				// The graph-node path joins gn to cs and picks how paging will bound the modified
				// date.
				if (filterCH) {
					if (!first) {
						query.append(" AND ");
					}
					if (!joinGN) {
						query.append(new StringBuilder(gnCol).append("=").append(csCol).append(" AND ").toString());
						joinGN = true;
					}

					String dateFilter;
					int sortParamIdx;
					// Oldest first, later pages need "modified > ?". An existing modified-after
					// value is overwritten when present; otherwise a new filter is appended.
					// Newest first mirrors this with "modified < ?" and the modified-before value.
					if (oldestFirst) {
						if (afterDateParam == -1) {
							dateFilter = new StringBuilder("cs.").append(CHANGE_SET_MODIFIED_COL).append(" > ? AND ").toString();
							sortParamIdx = -1;
						} else {
							dateFilter = null;
							sortParamIdx = afterDateParam;
						}
					} else {
						if (beforeDateParam == -1) {
							dateFilter = new StringBuilder("cs.").append(CHANGE_SET_MODIFIED_COL).append(" < ? AND ").toString();
							sortParamIdx = -1;
						} else {
							dateFilter = null;
							sortParamIdx = beforeDateParam;
						}
					}
					// The suffix is followed by a "(?,?,...)" block of hashes for each statement
					// run.
					String suffix =  new StringBuilder("gn.").append(GN_HASH_COL).append(" IN ").toString();
					// No ORDER BY is added on this path; pages are sorted in memory by the pair
					// comparators.
					result = queryUniqCSByBlocks(query.toString(), parameters.toArray(), dateFilter, sortParamIdx, suffix, iteratorProvider, expectedMax, oldestFirst);
					break execute;
				}
			}

			query.append(new StringBuilder(" ORDER BY cs.").append(CHANGE_SET_MODIFIED_COL).append(oldestFirst ? " ASC" : " DESC").toString());

			Connection conn = getTxConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(query.toString());
				// Timestamps are bound through the database provider and all other values through
				// setObject.
				IDbProvider provider = rawRepoDataMediator().getDependencies().getDbProvider();

				// Binds from the last value down to the first. JDBC indexes are 1-based, so list
				// element i-1 goes to placeholder i.
				for (int i = parameters.size(); i != 0; i--) {
					Object param = parameters.get(i - 1);
					if (param instanceof Timestamp) {
						provider.setTimestampArg(stmt, i, (Timestamp)param);
					} else {
						stmt.setObject(i, param);
					}
				}

				rs = stmt.executeQuery();
				final ResultSet finalRS = rs;
				final PreparedStatement finalSTMT = stmt;
				// Reads lazily from the open result set; the statement and result set belong to
				// this iterator once it is created.
				result = new Merger.ScmIterator<IChangeSetHandle>() {

					// Starts at 0, so the first hasNext call advances the cursor.
					byte state;//0=missing value, 1=present value, 2=no more values

					// The cursor moves only in state 0, so calling hasNext repeatedly does not
					// skip rows.
					public boolean hasNext(int desiredMax) throws TeamRepositoryException {
						if (state == 0) {
							try {
								if (finalRS.next()) {
									state = 1;
								} else state = 2;
							} catch (SQLException e) {
								logger.error(LogMessageUtil.getSQLEMessage(), e);
								throw new InternalRepositoryException(e);
							}
						}
						if (state == 1) return true;
						else return false;
					}

					// Reads the change set id from column 1, then resets the state so the next
					// hasNext advances the cursor.
					public IChangeSetHandle next(int desiredMax) throws TeamRepositoryException {
						if (!hasNext(desiredMax)) throw new NoSuchElementException();
						IChangeSetHandle result;
						try {
							result = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(finalRS.getString(1)), null);
						} catch (SQLException e) {
							logger.error(LogMessageUtil.getSQLEMessage(), e);
							throw new InternalRepositoryException(e);
						}
						state = 0;
						return result;
					}

					// Closes the result set, then the statement. If the result set close fails,
					// that exception propagates and a statement failure is only logged; if only
					// the statement close fails, its exception propagates.
					public void close() throws TeamRepositoryException {
						boolean success = false;
						try {
							finalRS.close();
							success = true;
						} catch (SQLException e1) {
							logger.error(LogMessageUtil.getSQLEMessage(), e1);
							throw new InternalRepositoryException(e1);
						} finally {
							try {
                                finalSTMT.close();
                            }
    						catch (SQLException e2) {
                                logger.error(LogMessageUtil.getSQLEMessage(), e2);
    							if (success) throw new InternalRepositoryException(e2);
    						}
						}
					}
				};
			} catch (SQLException e) {
				logger.error(LogMessageUtil.getSQLEMessage(), e);
				throw new InternalRepositoryException(e);
			} finally {
                // If the iterator was never created, the statement and result set are closed here
                // and close failures are only logged.
                if (result == null && stmt != null) {
                    try {
                        if (rs != null) rs.close();
                    }
                    catch (SQLException e) {
                        logger.error(LogMessageUtil.getSQLEMessage(), e);
                    }
                    finally {
                        try {
                            stmt.close();
                        }
                        catch (SQLException e) {
                            logger.error(LogMessageUtil.getSQLEMessage(), e);
                        }
                    }
                }
			}
		  }
			if (logger.isDebugEnabled()) {
				logger.debug("-- end findChangeSets");
			}
			success = true;
		} finally {
			// Only an iterator that was created, but not returned because of a later failure, is
			// closed here.
			if (!success && result != null) {
				try {
					result.close();
				} catch (TeamRepositoryException e1) {
					logger.error(LogMessageUtil.getTREMessage(), e1);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns an iterator that builds each page by rerunning the query over every graph node hash
	 * from the provider, in blocks of the provider's block size. Each page keeps up to desiredMax
	 * unique (change set, timestamp) pairs that sort after the last returned pair, and the page is
	 * then served from memory. Each next page tightens the date bound to the last pair's
	 * timestamp.
	 */
	private ScmIterator<IChangeSetHandle> queryUniqCSByBlocks(final String query, 
			final Object[] paramsBefore, 
			final String dateFilter, 
			final int sortParamIdx, 
			final String suffix, 
			final ScmIteratorProvider<HistoryGraphNode> iteratorProvider, 
			final int expectedMax,
			final boolean oldestFirst) throws InternalRepositoryException {
		// The connection is captured once and used for every page, so the iterator must be
		// consumed while that transaction is open.
		final Connection conn = getTxConnection();
 
		// Pages through the change sets, querying the graph node hashes in blocks
		// and resuming after the timestamp of the last returned change set
		return new ScmIterator<IChangeSetHandle>() {
			// Iterates the current page, and is reset to null once the page is drained.
			Iterator<UUIDLongPair> currentIterator;
			// Becomes true after the first page query, after which the date bound from lastPair
			// applies.
			boolean ranInitial;
			// The last pair kept on the current page. It stays null after the final page, which
			// ends iteration.
			UUIDLongPair lastPair;
			// Ascending order for oldest first, descending otherwise, matching the direction of
			// the date bound.
			Comparator<UUIDLongPair> comparator = oldestFirst? ulpc : iulpc;
			
			public boolean hasNext(int desiredMax) throws TeamRepositoryException {
				// Out-of-range page sizes are clamped, for example 0 or 10000 becomes 8192.
				if (desiredMax < 1 || desiredMax > 8192) {
					desiredMax = 8192;
				}
				
				if (currentIterator != null) {
					if (currentIterator.hasNext()) return true;
					else currentIterator = null;
				}
				// Once a page has run and left no lastPair, there is nothing further to fetch.
				if (lastPair == null && ranInitial) return false;
				
				//Step 0: allocate a correct query
				String queryToRun;
				Object[] actualParamsBefore;
				// On a later page with no caller date bound, the bound is appended as a new final
				// parameter ahead of the hash parameters. The value is shifted 1 ms so rows
				// sharing the last timestamp stay candidates. For example, oldest first with a
				// last v of 1000 binds "> 999", which still admits other change sets stamped at
				// 1000.
				if (ranInitial && (sortParamIdx == -1)) {
					queryToRun = new StringBuilder(query).append(dateFilter).append(suffix).toString();
					actualParamsBefore = new Object[paramsBefore.length + 1];
					System.arraycopy(paramsBefore, 0, actualParamsBefore, 0, paramsBefore.length);
					long ts = lastPair.v;
					if (oldestFirst) {
						--ts;
					} else ++ts;
					actualParamsBefore[paramsBefore.length] = new Timestamp(ts);
				} else {
					queryToRun = new StringBuilder(query).append(suffix).toString();
					actualParamsBefore = paramsBefore;
					if (ranInitial) {
						long ts = lastPair.v;
						if (oldestFirst) {
							--ts;
						} else ++ts;
						// The same array is updated in place, so the caller's date value is
						// overwritten with the paging bound on each later page.
						actualParamsBefore[sortParamIdx] = new Timestamp(ts);
					}
				}
				
				//Step 1: prepare variables to run the query in blocks
				IDbProvider provider = rawRepoDataMediator().getDependencies().getDbProvider();
				// The block size caps how many hash placeholders one statement carries.
				int blocksize = provider.getBlockSize();
				List<String> params = new ArrayList<String>(blocksize);
				// The sorted set keeps the page in order and drops a pair returned again for
				// another hash in a later block.
				TreeSet<UUIDLongPair> items = new TreeSet<UUIDLongPair>(comparator);
				ranInitial = true;
				int lastNumParams = 0;
				boolean hasMore = false;
				PreparedStatement ps = null;
				// A fresh graph node iterator is taken for every page, so all hashes are scanned
				// again; it is closed in finally.
				ScmIterator<HistoryGraphNode> iterator = iteratorProvider.getScmIterator();
				try {
					while (true) {
						StringBuilder builder = new StringBuilder(queryToRun).append("(");
						boolean first = true;
						params.clear();
						for (int i = 0; i < blocksize; i++) {
							// Collects up to blocksize hashes and writes one placeholder each;
							// 2048 is passed as the fetch hint.
							if (!iterator.hasNext(2048)) break;
							HistoryGraphNode node = iterator.next(2048);
							params.add(node.getHashIdentifier());
							if (!first) {
								builder.append(",");
							} else first = false;
							builder.append("?");
						}
						// No hashes left means every block has run. If trimming happened, the
						// page's last pair becomes the resume point; otherwise this is the final
						// page, and an empty final page ends iteration.
						if (params.isEmpty()) {
							// so nothing collected for the last pass, just return
							if (!hasMore) {
								lastPair = null;
								if (items.isEmpty()) return false;
							} else lastPair = items.last();
							currentIterator = items.iterator();
							return true;
						}
						builder.append(")");
						// The statement is prepared again only when the placeholder count changes.
						// For example, block size 100 with 250 hashes runs blocks of 100, 100 and
						// 50 and prepares twice.
						if (lastNumParams != params.size()) {
							lastNumParams = params.size();
							if (ps != null) {
								ps.close();
								ps = null;
							}
							ps = conn.prepareStatement(builder.toString());
						}
						int idx = 1;
						// Main query values are bound first, then the hashes, matching the
						// placeholder order in the SQL text.
						for (int i = 0; i != actualParamsBefore.length; i++) {
							DBProviderUtil.setParam(actualParamsBefore[i], idx++, ps, provider);
						}
						for (String node : params) {
							ps.setString(idx++, provider.convertInputStringData(node));
						}
						ResultSet rs = ps.executeQuery();
						try {
							while (rs.next()) {
								UUID csId = UUID.valueOf(rs.getString(1));
								// Column 2 is the change set's modified date, taken as
								// milliseconds for ordering and paging.
								long ts = provider.getTimestamp(rs, 2).getTime();
								UUIDLongPair newPair = new UUIDLongPair(csId, ts);
								//filter out old items
								if (lastPair == null || comparator.compare(newPair, lastPair) > 0) {
									if (items.add(newPair)) {
										// Past desiredMax the furthest pair is dropped, so the
										// page holds the earliest pairs in order, and hasMore
										// records that another page is needed.
										if (items.size() > desiredMax) {
											items.remove(items.last());
											hasMore = true;
										}
									}
								}
							}
							// Nulling the reference after closing stops the finally block from
							// closing it a second time.
							rs.close();
							rs = null;
						} finally {
							if (rs != null) {
								try {
									rs.close();
								} catch (SQLException e) {
									logger.error(LogMessageUtil.getSQLEMessage(), e);
								}
							}
						}
					}
				} catch (SQLException e) {
					logger.error(LogMessageUtil.getSQLEMessage(), e);
					throw new InternalRepositoryException(e);
				} finally {
					// The graph node iterator is closed before the statement, and the statement is
					// still closed if that close throws.
					try {
						iterator.close();
					} finally {
						if (ps != null) {
							try {
								ps.close();
							} catch (SQLException e) {
								logger.error(LogMessageUtil.getSQLEMessage(), e);
							}
						}
					}
				}
			}

			public IChangeSetHandle next(int desiredMax)
					throws TeamRepositoryException {
				if (!hasNext(desiredMax)) throw new NoSuchElementException();
				// hasNext has just ensured currentIterator is non-null and has an element.
				UUIDLongPair pair = currentIterator.next();
				return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(pair.id, null);
			}

			// Nothing to release here, because each hasNext call closes its own statements and
			// graph node iterator.
			public void close() throws TeamRepositoryException {
			}
		};
	}

    /**
     * The four ids must be non-null, which Assert enforces with an AssertionFailedException. The
     * duplicate-key flag is passed through to the mediator.
     */
    public void assignVersionIdentifier(
			UUID itemId,
			UUID itemStateId,
			String versionId,
			UUID repositoryId,
			boolean isRemoteObject,
			boolean ignoreDuplicateKeyErrors)
		throws TeamRepositoryException {

		Assert.isNotNull(itemId);
		Assert.isNotNull(itemStateId);
		Assert.isNotNull(versionId);
		Assert.isNotNull(repositoryId);

		versionIdentifierMediator.assignVersionIdentifier(
				getTxConnection(), itemId, itemStateId, versionId, repositoryId, isRemoteObject, ignoreDuplicateKeyErrors);
	}

    /**
     * Resolves the state id recorded for an item, version id and repository; all three must be
     * non-null.
     */
    public UUID getState(UUID itemId, String versionId, UUID repositoryId)
			throws TeamRepositoryException {

		Assert.isNotNull(itemId);
		Assert.isNotNull(versionId);
		Assert.isNotNull(repositoryId);

		return versionIdentifierMediator.getState(getTxConnection(), itemId, versionId, repositoryId);
	}

    /**
     * Returns every state with this version id across repositories, so no repository id is needed.
     */
    public UUID[] getStates(UUID itemId, String versionId)
			throws TeamRepositoryException {

		Assert.isNotNull(itemId);
		Assert.isNotNull(versionId);

		return versionIdentifierMediator.getStates(getTxConnection(), itemId, versionId);
	}

    /**
     * Reverse lookup from a state id to its version identifier.
     */
    public IVersionableIdentifier getVersionableIdentifier(UUID itemStateId)
			throws TeamRepositoryException {

		Assert.isNotNull(itemStateId);
		return versionIdentifierMediator.getVersionableIdentifier(getTxConnection(), itemStateId);
	}

    /**
     * Both the array and each element are checked for null before the batch lookup.
     */
    public IVersionableIdentifier[] getVersionableIdentifiers(UUID[] itemStateIds)
			throws TeamRepositoryException {

		Assert.isNotNull(itemStateIds);
		for (UUID itemStateId : itemStateIds) {
			Assert.isNotNull(itemStateId);
		}

		return versionIdentifierMediator.getVersionableIdentifiers(getTxConnection(), itemStateIds);
	}

    /**
     * Only the item id is checked; the repository id is passed through as given.
     */
    public int getLargestVersionNumber(UUID itemId, UUID repositoryId)
			throws TeamRepositoryException {

		Assert.isNotNull(itemId);
		// repositoryId may be null

		return versionIdentifierMediator.getLargestVersionNumber(getTxConnection(), itemId, repositoryId);
}
}
