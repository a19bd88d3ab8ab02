package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.migration.internal.service.INewTypeMigrationService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeMediator;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryMediator;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

@SuppressWarnings("rawtypes")
public class ScmHistoryMigrationHelper {
	protected static final UUID CORRUPTED_ITEM_SENTINEL = UUID.valueOf("_LpdGwIVjEeS_epFCWqaDwg"); //$NON-NLS-1$

	//services we'll need
	protected IInternalTransactionService transactionService;
	protected IServerQueryService queryService;
	protected IComponentMetadataProviderManagerService cmpms;
	protected IMappingService mappingService;
	protected IRepositoryItemService itemService;
	
	//various internal mediators
	protected HistoryGraphNodeMediator historyGraphNodeMediator;
	protected HistoricEntryMediator historicEntryMediator;
	protected HistoryMigrationMediator migrationMediator;
	
	//functions available from the service that is using this API (for fetching services, getting items, etc)
	protected IAbstractScmService serviceProvider;
	
	// item types known to this helper, keyed by type name
	private Map<String, IItemType> typeMap;
	
	private Map<Class, INewTypeHandler> handlers = null;
	
	//component-level migration information, keyed by component ID
	// entries are added as components are encountered during migration, or prepopulated by the constructor
	protected Map<UUID, HistoryMigrationMediator.MigrationInfo> componentMigration = new HashMap<UUID, HistoryMigrationMediator.MigrationInfo>();
	
	//history graph nodes waiting to be saved, keyed by hash identifier
	private Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
	
	//RDB statements
	private String SELECT_ROOT_ERAS;
	private String SELECT_ROOT_ERAS_ORACLE;
	private String SELECT_NEXT_ROOT_ERAS;
	private String SELECT_NEXT_ROOT_ERAS_ORACLE;
	private String SELECT_DEFERRED;
	private String SELECT_OUTSTANDING_DEFERRED;
	private String INSERT_DEFERRED;
	private String REMOVE_DEFERRED;
	private String FIND_UNMIGRATED_STATES;
	
	// configuration updates run directly against the database
	protected String UPDATE_CONFIGURATION;
	protected String UPDATE_ORPHAN_CONFIGS;
	
	//stats recording
	private ScmMigrationStats stats;

	/**
	 * Construct a basic ScmHistoryMigrationHelper.  This is used in cases when no component
	 * migration information is available at construction time.  If the migration information
	 * exists at construction time, use {@link #ScmHistoryMigrationHelper(IAbstractScmService,HistoryMigrationMediator.MigrationInfo)}
	 * to prepopulate the component map. 
	 * @param ctx the IAbstractScmService context used to fetch services
	 * @throws TeamRepositoryException
	 */
	public ScmHistoryMigrationHelper(IAbstractScmService ctx) throws TeamRepositoryException {
		this(ctx, (Map<Class, Object>) null);
	}
	
	/**
	 * Construct a ScmHistoryMigrationHelper with a specific migration info for one component
	 * @param ctx the IAbstractScmService context used to fetch services
	 * @param info the component migration information
	 * @throws TeamRepositoryException
	 */
	public ScmHistoryMigrationHelper(IAbstractScmService ctx, HistoryMigrationMediator.MigrationInfo info) throws TeamRepositoryException {
		this(ctx, (Map<Class, Object>) null);
		// Prepopulates the component map so that getMigrationInfo returns this info instead of
		// creating a new one.
		componentMigration.put(info.getComponent().getItemId(), info);
	}

	/**
	 * Construct a ScmHistoryMigrationHelper with the optionally provided service map and IAbstractScmService context
	 * @param ctx the IAbstractScmService context to use for anything that isn't a passed in service
	 * @param serviceMap the optional map of services we'll use which will override the ones the IAbstractScmService context can provide
	 * @throws TeamRepositoryException
	 */
	@SuppressWarnings("unchecked")
	public ScmHistoryMigrationHelper(IAbstractScmService ctx, Map<Class, Object> serviceMap) throws TeamRepositoryException {
		serviceProvider = ctx;
		// Services given in the map override those from the context. Missing or null entries fall
		// back to ctx.getService.
		if (serviceMap != null) {
			this.transactionService = (IInternalTransactionService) serviceMap.get(IInternalTransactionService.class);
			this.cmpms = (IComponentMetadataProviderManagerService) serviceMap.get(IComponentMetadataProviderManagerService.class);
			this.mappingService = (IMappingService) serviceMap.get(IMappingService.class);
			this.queryService = (IServerQueryService) serviceMap.get(IServerQueryService.class);
			this.itemService = (IRepositoryItemService) serviceMap.get(IRepositoryItemService.class);
		}
		if (this.transactionService == null) {
			this.transactionService = ctx.getService(IInternalTransactionService.class);
		}
		if (this.cmpms == null) {
			this.cmpms = ctx.getService(IComponentMetadataProviderManagerService.class);
		}
		if (this.mappingService == null) {
			this.mappingService = ctx.getService(IMappingService.class);
		}
		if (this.queryService == null) {
			this.queryService = ctx.getService(IServerQueryService.class);
		}
		if (this.itemService == null) {
			this.itemService = ctx.getService(IRepositoryItemService.class);
		}

		// The providers for the graph node, historic entry and migration mediators must be
		// resolved before initSQLStatements, which uses the mapping service and the DB provider.
		ScmVerticalMetadataProvider2 provider = (ScmVerticalMetadataProvider2)this.cmpms.getProviderForPackage("com.ibm.team.scm"); //$NON-NLS-1$
		this.historyGraphNodeMediator = provider.getHistoryGraphNodeMediator();
		this.historicEntryMediator = provider.getHistoricEntryMediatorMediator();
		this.migrationMediator = (provider.getHistoryMigrationMediator());
		initSQLStatements();
		//fill the item type map
		initTypeMap(); 
	}

	/**
	 * Set up the item type map used by {@link #getItemType(String)}.  Only ChangeHistory
	 * and HistoricBasis are registered.
	 */
	private void initTypeMap() {
		this.typeMap = new HashMap<String, IItemType>();
		
		IItemType type = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getChangeHistory().getName(), "com.ibm.team.scm"); //$NON-NLS-1$
		this.typeMap.put(type.getName(), type);
		
		type = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getHistoricBasis().getName(), "com.ibm.team.scm"); //$NON-NLS-1$
		this.typeMap.put(type.getName(), type);
	}

	/**
	 * Get the IItemType for the passed in type name.
	 * @param type the type name to look up
	 * @return the IItemType for the given type
	 * @throws IllegalArgumentException if the type is unknown
	 */
	private IItemType getItemType(String type) {
		// Only type names registered by initTypeMap resolve. A deferred row naming any other type
		// makes the result-set processing throw IllegalArgumentException.
		IItemType itemType = this.typeMap.get(type);
		if (itemType == null) {
			throw new IllegalArgumentException();
		}
		return itemType;
	}

	/**
	 * Set up the handlers for ChangeHistory and HistoricBasis, using the ones registered with
	 *  the migration service if present and new ones otherwise.
	 */
	protected void initHandlers() {
		this.handlers = new HashMap<Class, INewTypeHandler>();
		
		INewTypeMigrationService migrationService = this.serviceProvider.getService(INewTypeMigrationService.class);
		
		INewTypeHandler tmp = null;
		ChangeHistoryTypeHandler changeHistoryHandler = null;
		tmp = migrationService.getNewTypeHandlerForItemType(ChangeHistory.class);
		if (tmp != null) {
			// A handler registered with the migration service must wrap these concrete handler
			// classes, or the cast fails. Either way the handler is bound to this helper.
			changeHistoryHandler = (ChangeHistoryTypeHandler)tmp.getImplementation();
		} else {
			changeHistoryHandler = new ChangeHistoryTypeHandler();
		}
		changeHistoryHandler.setHelper(this);
		this.handlers.put(ChangeHistory.class, changeHistoryHandler);
		
		HistoricBasisTypeHandler historicBasisHandler = null;
		tmp = migrationService.getNewTypeHandlerForItemType(HistoricBasis.class);
		if (tmp != null) {
			historicBasisHandler = (HistoricBasisTypeHandler)tmp.getImplementation();
		} else {
			historicBasisHandler = new HistoricBasisTypeHandler();
		}
		historicBasisHandler.setHelper(this);
		this.handlers.put(HistoricBasis.class, historicBasisHandler);
	}
	
	/**
	 * Retrieve the handler for the given class type.  Tries to use a cached handler if possible.
	 *  If not, query the migration service.
	 * @param type the class for which the handler should be returned
	 * @return the handler for the class
	 */
	public INewTypeHandler getTypeHandler(Class type) {
		// Returns the first registered handler whose class is a supertype of the given type.
		// Because the map is a HashMap, if more than one handler matched, which one wins would be
		// unspecified. Falls back to the migration service when initHandlers has not run or
		// nothing matches.
		if (this.handlers != null) { //common case, the map was populated early
			for (Map.Entry<Class, INewTypeHandler> handlerEntry : this.handlers.entrySet()) {
				if (handlerEntry.getKey().isAssignableFrom(type)) {
					return (INewTypeHandler) handlerEntry.getValue().getImplementation();
				}
			}
		}
		//look up a handler which may not have been covered by the eager fetch
		INewTypeMigrationService migrationService = this.serviceProvider.getService(INewTypeMigrationService.class);
		return migrationService.getNewTypeHandlerForItemType(type);
	}
	
	/**
	 * Retrieve the IItem for the given handle.
	 * @param handle the handle to look up
	 * @return the IItem for the handle
	 * @throws TeamRepositoryException
	 */
	protected IItem fetchItem(IItemHandle handle) throws TeamRepositoryException {
		return itemService.fetchItem(handle, null);
	}
	
	protected IItem[] fetchItems(IItemHandle[] handles) throws TeamRepositoryException {
		return itemService.fetchItems(handles, null);
	}
	
	/**
	 * Run the given statement handler's update in the internal transaction service. 
	 * @param hdlr the statement handler to run
	 * @throws TeamRepositoryException
	 */
	protected void runUpdateInTransaction(final StatementHandler hdlr) throws TeamRepositoryException {
		List<StatementHandler> handlers = new ArrayList<StatementHandler>();
		handlers.add(hdlr);
		runUpdateInTransaction(handlers);
	}
	
	/**
	 * Run all of the updates for the given statement handlers in the internal transaction service.
	 * @param hdlrs the list of statement handlers to run
	 * @throws TeamRepositoryException
	 */
	protected void runUpdateInTransaction(final List<StatementHandler> hdlrs) throws TeamRepositoryException {
		transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			@SuppressWarnings("synthetic-access")
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
				try {
					// Statements run in list order inside one transaction. Any SQLException aborts
					// the rest and is rethrown as a TeamRepositoryException.
					for (Iterator iter = hdlrs.iterator(); iter.hasNext();) {
						StatementHandler hdlr = (StatementHandler) iter.next();
						PreparedStatement ps = mediator.getTxConnection().prepareStatement(hdlr.getStatement());
						hdlr.setParameters(ps);
						try {
							mediator.getProvider().executeUpdate(ps);
							// Setting the statement to null after a successful close stops the
							// finally block from closing it again. On failure the finally block
							// closes it and swallows any close error, so the original exception
							// propagates.
							ps.close();
							ps = null;
						} finally {
							if (ps != null) {
								try {
									ps.close();
								} catch (Throwable ignore) {}
							}
						}	
					}
				} catch (SQLException e) {
					String msg = DbUtil.sqlExceptionString(e);
					throw new TeamRepositoryException(msg, e);
				}
				return null;
			}
		});
	}
	
	/**
	 * Set up the SQL statements used here for root eras, deferred items, unmigrated change histories
	 * and configuration updates.
	 * @throws MappingException 
	 */
	private void initSQLStatements() throws MappingException {
		StringBuilder query;
		IDbProvider provider = cmpms.getDbProvider();

		ScmPackage pkg = ScmPackage.eINSTANCE;
		RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
		
		EClass changeHistoryClass = pkg.getChangeHistory();
		EClass cfgCls = pkg.getConfiguration();
		
		ItemType changeHistoryType = ItemUtil.itemTypeFor(changeHistoryClass);
		ItemType cfgType = ItemUtil.itemTypeFor(cfgCls);
		
		//get our table mappings
		String CHANGE_HISTORY_TABLE = this.mappingService.getTableMapFor(changeHistoryType).getQualifiedName();
		String CH_ITEM_ID_COL = this.mappingService.getColumnDbNameForPath(changeHistoryType, new EStructuralFeature[] { rpkg.getItemHandle_ItemId()});
		String CH_MODIFIED = this.mappingService.getColumnDbNameForPath(changeHistoryType, new EStructuralFeature[] { rpkg.getItem_Modified()});
		String CH_PREV_COL = this.mappingService.getColumnDbNameForPath(changeHistoryType, new EStructuralFeature[] { pkg.getChangeHistory_Previous(), rpkg.getItemHandle_ItemId()});
		
		String CONFIG_TABLE = this.mappingService.getTableMapFor(cfgType).getQualifiedName();
		String CONFIG_HISTORY_NODE_COL = this.mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] { ScmPackage.eINSTANCE.getConfiguration_HistoryGraphNode()});
		String CONFIG_CHANGE_HISTORY_COL = this.mappingService.getColumnDbNameForPath(cfgType, new EStructuralFeature[] { ScmPackage.eINSTANCE.getConfiguration_ChangeHistory(), RepositoryPackage.eINSTANCE.getItemHandle_ItemId()});
		
		//select all states without a previous item (root states)
		query = new StringBuilder().append("SELECT ").append(CH_ITEM_ID_COL); //$NON-NLS-1$
		query.append(" FROM ").append(CHANGE_HISTORY_TABLE); //$NON-NLS-1$
		query.append(" WHERE ").append(CH_PREV_COL).append(" IS NULL "); //$NON-NLS-1$ //$NON-NLS-2$
		query.append(" ORDER BY "); //$NON-NLS-1$
		this.SELECT_ROOT_ERAS = query + CH_ITEM_ID_COL + " ASC"; //$NON-NLS-1$ 
		// The two statements share the SELECT and WHERE text and differ only in the ORDER BY
		// expression appended after it.
		this.SELECT_ROOT_ERAS_ORACLE = query + "NLSSORT(" + CH_ITEM_ID_COL + ", 'NLS_SORT = BINARY') ASC"; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ 
		
		//select all states without a previous item (root states) with an ID at or after {@code nextEra}  (for subsequent queries)
		query = new StringBuilder();
		query = new StringBuilder().append("SELECT ").append(CH_ITEM_ID_COL);//$NON-NLS-1$ 
		query.append(" FROM ").append(CHANGE_HISTORY_TABLE);  //$NON-NLS-1$ 
		query.append(" WHERE ").append(CH_PREV_COL).append(" IS NULL ");  //$NON-NLS-1$ //$NON-NLS-2$ 
		// Starting from an inclusive lower bound lets fetchNextRootEras resume paging in the same
		// ID order as the first page.
		query.append(" AND ").append(CH_ITEM_ID_COL).append(" >= ? ");//$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" ORDER BY "); //$NON-NLS-1$
		this.SELECT_NEXT_ROOT_ERAS = query + CH_ITEM_ID_COL + " ASC"; //$NON-NLS-1$ 
		this.SELECT_NEXT_ROOT_ERAS_ORACLE = query + "NLSSORT(" + CH_ITEM_ID_COL + ", 'NLS_SORT = BINARY') ASC"; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		
		//set the history graph node of configurations for a change history whose node is still '0'
		query = new StringBuilder();
		query.append("UPDATE ").append(CONFIG_TABLE);//$NON-NLS-1$ 
		query.append(" SET ").append(CONFIG_HISTORY_NODE_COL).append("= ?");//$NON-NLS-1$ 
		query.append(" WHERE ").append(CONFIG_CHANGE_HISTORY_COL).append(" = ?");//$NON-NLS-1$ 
		query.append(" AND ").append(CONFIG_HISTORY_NODE_COL).append(" = '");//$NON-NLS-1$ 
		// Matches only configurations whose graph node column still holds the literal '0', so
		// configurations that already have a node are never overwritten. The value goes through
		// the provider's string conversion so that it compares equal to stored data.
		query.append(provider.convertInputStringData("0")).append("'");//$NON-NLS-1$ 
		
		this.UPDATE_CONFIGURATION = query.toString();
		
		//update configurations whose history graph node is still '0': set it to the config's ChangeHistory ID
		Schema schema = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		
		query = new StringBuilder();
		query.append("UPDATE ").append(CONFIG_TABLE);//$NON-NLS-1$ 
		// Sets the node column to the configuration's own change history ID in a single statement,
		// for every configuration whose node is still '0'.
		query.append(" SET ").append(CONFIG_HISTORY_NODE_COL).append(" = ").append(CONFIG_CHANGE_HISTORY_COL);//$NON-NLS-1$ 
		query.append(" WHERE ").append(CONFIG_HISTORY_NODE_COL).append(" = '");//$NON-NLS-1$ 
		query.append(provider.convertInputStringData("0")).append("'");//$NON-NLS-1$ 
		this.UPDATE_ORPHAN_CONFIGS = query.toString();

		//query for looking up deferred items (and their types) by required ID
		Table migrationDeferredTable = schema.getTable("MIGRATION_DEFERRED"); //$NON-NLS-1$ 
		String MIGRATION_DEFERRED_TABLE = migrationDeferredTable.getQualifiedName();
		String MIGRATION_DEFERRED_ITEM_ID_COL = migrationDeferredTable.getColumnName("ITEM_ID"); //$NON-NLS-1$ 
		String MIGRATION_DEFERRED_ITEM_TYPE_COL = migrationDeferredTable.getColumnName("ITEM_TYPE"); //$NON-NLS-1$ 
		String MIGRATION_DEFERRED_REQUIRED_ID_COL = migrationDeferredTable.getColumnName("REQUIRED_ID"); //$NON-NLS-1$ 
		
		query = new StringBuilder();
		query.append("SELECT ").append(MIGRATION_DEFERRED_ITEM_ID_COL).append(", ").append(MIGRATION_DEFERRED_ITEM_TYPE_COL); //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" FROM ").append(MIGRATION_DEFERRED_TABLE); //$NON-NLS-1$ 
		// Left open-ended. The parenthesised parameter list is appended per block by
		// StatementHandler.queryByBlocks.
		query.append(" WHERE ").append(MIGRATION_DEFERRED_REQUIRED_ID_COL).append(" IN "); //$NON-NLS-1$ 
		
		this.SELECT_DEFERRED = query.toString();
		
		//all deferred items, ordered by the modified time of their item state
		Schema repositorySchema = cmpms.getSchema("com.ibm.team.repository"); //$NON-NLS-1$
		Table itemStatesTable = repositorySchema.getTable("ITEM_STATES");  //$NON-NLS-1$
		String ITEM_STATES_TABLE = itemStatesTable.getQualifiedName();
		String ITEM_STATES_ITEM_UUID = itemStatesTable.getColumnName("ITEM_UUID"); //$NON-NLS-1$
		String ITEM_STATES_MODIFIED = itemStatesTable.getColumnName("MODIFIED");  //$NON-NLS-1$
		
		query = new StringBuilder();
		query.append("SELECT ").append(MIGRATION_DEFERRED_ITEM_ID_COL).append(", ").append(MIGRATION_DEFERRED_ITEM_TYPE_COL); //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" FROM ").append(MIGRATION_DEFERRED_TABLE).append(" d "); //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" JOIN ").append(ITEM_STATES_TABLE).append(" s "); //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" ON d.").append(MIGRATION_DEFERRED_ITEM_ID_COL).append(" = s.").append(ITEM_STATES_ITEM_UUID); //$NON-NLS-1$ //$NON-NLS-2$ 
		// Deferred items are ordered by their item state's modified time, so older items are
		// retried first. A deferred row with no matching item state is dropped by the inner join.
		query.append(" ORDER BY s.").append(ITEM_STATES_MODIFIED).append(" ASC"); //$NON-NLS-1$ //$NON-NLS-2$ 
		
		this.SELECT_OUTSTANDING_DEFERRED = query.toString();

		//insert query for deferring items
		query = new StringBuilder();
		query.append("INSERT INTO ").append(MIGRATION_DEFERRED_TABLE).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(MIGRATION_DEFERRED_ITEM_ID_COL).append(", ").append(MIGRATION_DEFERRED_ITEM_TYPE_COL).append(","); //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(MIGRATION_DEFERRED_REQUIRED_ID_COL).append(") VALUES (?,?,?)");//$NON-NLS-1$ 
		this.INSERT_DEFERRED = query.toString();
		
		//query for removing from the deferred table
		query = new StringBuilder();
		query.append("DELETE FROM ").append(MIGRATION_DEFERRED_TABLE); //$NON-NLS-1$ 
		// Left open-ended. removeDeferredItems appends a "(?,?,...)" list with at most blockSize
		// markers per statement.
		query.append(" WHERE ").append(MIGRATION_DEFERRED_ITEM_ID_COL).append(" IN "); //$NON-NLS-1$ //$NON-NLS-2$ 
		this.REMOVE_DEFERRED = query.toString();
		
		//Populate the query to select change histories that:
		// Are not in the migration
		// Are not in the deferred table
		Schema scmSchema = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
		Table migrationTable = scmSchema.getTable("HGN_MIGRATION"); //$NON-NLS-1$ 
		String MIGRATION_TABLE = migrationTable.getQualifiedName();
		String MIGRATION_CHANGE_HISTORY_COL = migrationTable.getColumnName("CHANGE_HISTORY_ID"); //$NON-NLS-1$

		query = new StringBuilder();
		query.append("SELECT ch.").append(CH_ITEM_ID_COL).append(" FROM ").append(CHANGE_HISTORY_TABLE).append(" ch ");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		query.append(" LEFT OUTER JOIN ").append(MIGRATION_TABLE).append(" m ");  //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" ON ch.").append(CH_ITEM_ID_COL).append(" = m.").append(MIGRATION_CHANGE_HISTORY_COL); //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" LEFT OUTER JOIN ").append(MIGRATION_DEFERRED_TABLE).append (" d ");  //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" ON ch.").append(CH_ITEM_ID_COL).append(" = d.").append(MIGRATION_DEFERRED_ITEM_ID_COL); //$NON-NLS-1$ //$NON-NLS-2$ 
		// The outer joins plus IS NULL checks keep only change histories that have no migration
		// row and no deferred row. Results come oldest first by modified time.
		query.append(" WHERE m.").append(MIGRATION_CHANGE_HISTORY_COL).append(" IS NULL");//$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" AND d.").append(MIGRATION_DEFERRED_ITEM_ID_COL).append(" IS NULL"); //$NON-NLS-1$ //$NON-NLS-2$ 
		query.append(" ORDER BY ch.").append(CH_MODIFIED).append(" ASC"); //$NON-NLS-1$ //$NON-NLS-2$ 
		this.FIND_UNMIGRATED_STATES = query.toString();
		
	}
	
	/**
	 * Find the deferred items waiting on any of the given required item IDs.
	 * @param required the IDs of the required items
	 * @return the list of IItemHandles for the deferred items
	 * @throws TeamRepositoryException
	 */
	protected List<IItemHandle> fetchDeferredItems(List<UUID> required) throws TeamRepositoryException {
		// An empty ID list would produce an empty IN clause, so it returns early without querying.
		if (required.isEmpty()) {
			return Collections.emptyList();
		}
		StatementHandler<List<IItemHandle>> handler = new StatementHandler<List<IItemHandle>>(SELECT_DEFERRED) {
			public List<IItemHandle> processResultSet(ResultSet resultSet) throws SQLException {
				List<IItemHandle> resultList = new ArrayList<IItemHandle>();
				while (resultSet.next()) {
					UUID id = UUID.valueOf(resultSet.getString(1));
					IItemType itemType = getItemType(resultSet.getString(2));
					IItemHandle handle = itemType.createItemHandle(id, null);
					resultList.add(handle);
				}
				return resultList;
			}
		};
		String[] args = new String[required.size()];
		int i = 0;
		for (UUID id: required) {
			args[i++] = id.getUuidValue();
		}
		
		return handler.queryByBlocks(transactionService, new Object[0], args);
	}
	
	/**
	 * Get all items from the deferred items table, ordered by the modified time of their item states.
	 * @param connection the connection to use
	 * @return the List of IItemHandles in the deferred items table
	 * @throws TeamRepositoryException
	 */
	protected List<IItemHandle> getOutstandingDeferredItems(Connection connection) throws TeamRepositoryException {
		StatementHandler<List<IItemHandle>> handler = new StatementHandler<List<IItemHandle>>(SELECT_OUTSTANDING_DEFERRED) {		
			public List<IItemHandle> processResultSet(ResultSet resultSet) throws SQLException, TeamRepositoryException {
				List<IItemHandle> results = new ArrayList<IItemHandle>();
				
				while (resultSet.next()) {
					UUID id = UUID.valueOf(resultSet.getString(1));
					IItemType itemType = getItemType(resultSet.getString(2));
					IItemHandle handle = itemType.createItemHandle(id, null);
					results.add(handle);
				}
				return results;
			}
		};
		
		return handler.runWithConnection(connection);
	}

	/**
	 * Get an iterator for change histories that are neither migrated nor deferred.
	 * @param connection the database connection to use
	 * @return the iterator for change history handles that need migration inspection
	 * @throws TeamRepositoryException
	 */
	protected Merger.ScmIterator<ChangeHistoryHandle> findUnmigratedStates(Connection connection) throws TeamRepositoryException {
		StatementHandler<ChangeHistoryHandle> handler = new StatementHandler<ChangeHistoryHandle>(this.FIND_UNMIGRATED_STATES) {

			public ChangeHistoryHandle processNextElement(ResultSet resultSet) throws SQLException {
				ChangeHistoryHandle handle = ScmFactory.eINSTANCE.createChangeHistoryHandle();
				handle.setItemId(UUID.valueOf(resultSet.getString(1)));
				return handle;
			}
		};
		return handler.getIterator(connection);
	}
	
	/**
	 * Save the deferred items to the deferred items table in a new transaction.
	 * @param deferred the map describing which items need to be deferred until the key item has been migrated
	 * @throws TeamRepositoryException
	 */
	public void saveDeferredItems(Map<UUID, List<IItemHandle>> deferred) throws TeamRepositoryException {
		List<StatementHandler> handlers = new ArrayList<StatementHandler>();
		// One INSERT per deferred item, keyed by the ID it waits on. All rows are written in a
		// single transaction, so either every deferral is stored or none is.
		for (Map.Entry<UUID, List<IItemHandle>> entry : deferred.entrySet()) {
			final String id = entry.getKey().getUuidValue();
			for (IItemHandle handle : entry.getValue()) {
				final String itemId = handle.getItemId().getUuidValue();
				final String itemType = handle.getItemType().getName();
				StatementHandler statementHandler = new StatementHandler(INSERT_DEFERRED) {
					public void setParameters(PreparedStatement statement) throws SQLException {
						statement.setString(1, itemId);
						statement.setString(2, itemType);
						statement.setString(3, id);
					}
				};
				handlers.add(statementHandler);
			}
		}
		runUpdateInTransaction(handlers);
	}
	
	/**
	 * Remove the given items from the deferred items table, in blocks, each in a new transaction.
	 * @param items the IDs of the items to remove
	 * @throws TeamRepositoryException
	 */
	protected void removeDeferredItems(List<UUID> items) throws TeamRepositoryException {
		// Returns early without building any statement when there are no IDs.
		if (items.isEmpty()) {
			return;
		}
		int blockSize = cmpms.getDbProvider().getBlockSize();
		int remaining = items.size();
		int start = 0;
		//build an IN clause of at most blockSize parameters per statement
		while (remaining > 0) {
			// Each statement takes at most blockSize IDs. For example, 230 IDs with a block size
			// of 100 produce statements of 100, 100 and 30, each committed in its own transaction,
			// so a failure midway leaves the earlier blocks removed.
			int count = (blockSize < remaining ? blockSize : remaining);
			StringBuilder sql = new StringBuilder(REMOVE_DEFERRED);
			sql.append('(');
			for (int i = 0; i < count; i++) {
				sql.append('?');
				if ((i+1) < count) {
					sql.append(',');
				}
			}
			sql.append(')');
			// subList is a view of the caller's list. The list must not be changed structurally
			// until this chunk's transaction has run.
			final List<UUID> chunk = items.subList(start, start+count);
			StatementHandler statementHandler = new StatementHandler(sql.toString()) {
				public void setParameters(PreparedStatement statement) throws SQLException {
					int i = 1;
					for (UUID id: chunk) {
						statement.setString(i++, id.getUuidValue());
					}
				}
			};
			runUpdateInTransaction(statementHandler);
			
			remaining -= count;
			start += count;
		}
	}
	
	/**
	 * Fetch up to 2048 root change histories, ordered by ID, starting at {@code nextEra}.
	 * @param nextEra the ID to start from (inclusive); if <code>null</code>, start from the first root
	 * @return the list of root change histories
	 * @throws TeamRepositoryException
	 */
	protected List<ChangeHistoryHandle> fetchNextRootEras(final UUID nextEra) throws TeamRepositoryException {
		IDbProvider provider = this.cmpms.getDbProvider();
		// The query choice depends on the provider kind. A null provider yields -1 and so the
		// plain ORDER BY.
		int kind = provider == null ? DBProviderUtil.KIND_UNKNOWN : DBProviderUtil.getKind(provider);

		// kind 4 uses the NLSSORT ordering
		String query;
		if (nextEra == null) {
			// Kind 4 sorts IDs with NLSSORT binary ordering so the order matches the >= comparison
			// used for paging; the other kinds use the plain column sort.
			query = (kind == DBProviderUtil.KIND_ORACLE ? SELECT_ROOT_ERAS_ORACLE : SELECT_ROOT_ERAS);
		} else {
			query = (kind == DBProviderUtil.KIND_ORACLE ? SELECT_NEXT_ROOT_ERAS_ORACLE : SELECT_NEXT_ROOT_ERAS);
		}
 
		StatementHandler<List<ChangeHistoryHandle>> statementHandler = new StatementHandler<List<ChangeHistoryHandle>>(query) {
			
			public void setParameters(PreparedStatement statement) throws SQLException {
				if (nextEra != null) {
					statement.setString(1, nextEra.getUuidValue());
				}
			}

			public List<ChangeHistoryHandle> processResultSet(ResultSet resultSet) throws SQLException {
				List<ChangeHistoryHandle> results = new ArrayList<ChangeHistoryHandle>(2048);
				// Stops after 2048 rows; the caller pages by passing the next start ID. The start
				// bound is inclusive (>=), so a caller that passes the last ID seen gets that root
				// again.
				while (resultSet.next() && results.size() < 2048) {
					ChangeHistoryHandle handle = ScmFactory.eINSTANCE.createChangeHistoryHandle();
					handle.setItemId(UUID.valueOf(resultSet.getString(1)));
					results.add(handle);
				}
				return results;
			}
		};
		return statementHandler.runInTransaction(this.transactionService);
	}
	
	/**
	 * Fetch the state needed for migrating *one* component
	 * @param component the component whose migration info is to be retrieved
	 * @return the MigrationInfo instance of the requested component
	 * @throws TeamRepositoryException
	 */
	protected HistoryMigrationMediator.MigrationInfo fetchMigrationInfo(final IComponentHandle component) throws TeamRepositoryException {
		return this.transactionService.runInTransaction(true, new IRepositoryRunnable<HistoryMigrationMediator.MigrationInfo>() {

			public HistoryMigrationMediator.MigrationInfo run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
				return ScmHistoryMigrationHelper.this.migrationMediator.fetchMigrationInfo(mediator.getTxConnection(), component);
			}
		});
	}

	/**
	 * Call through to retrieve the graph node hash for a change history.
	 * @param connection the database connection to use
	 * @param migrationInfo the migration info for the component that the change history belongs to
	 * @param canditate the change history for which the hash should be retrieved
	 * @return the graph node hash
	 * @throws TeamRepositoryException
	 */
	protected String getGraphNodeHash(Connection connection, HistoryMigrationMediator.MigrationInfo migrationInfo, ChangeHistoryHandle canditate) throws TeamRepositoryException {
		return this.migrationMediator.getGraphNodeHash(connection, migrationInfo, canditate);
	}
	
	/**
	 * Call through to retrieve the graph node hash for a change history.
	 * @param connection the database connection to use
	 * @param migrationInfo the migration info for the component that the change history belongs to
	 * @param candidate the change history UUID for which the hash should be retrieved
	 * @return the graph node hash
	 * @throws TeamRepositoryException
	 */
	protected String getGraphNodeHash(Connection connection, HistoryMigrationMediator.MigrationInfo migrationInfo, UUID candidate) throws TeamRepositoryException {
		return this.migrationMediator.getGraphNodeHash(connection, migrationInfo, candidate);
	}

	/**
	 * Proxy access to the history migration iterator of the migration mediator.
	 * @param connection the database connection to use
	 * @param migrationInfo the migration info of the component
	 * @return the iterator
	 * @throws TeamRepositoryException 
	 */
	protected Merger.ScmIterator<Map.Entry<UUID, String>> getHistoryMigrationIterator(Connection connection, HistoryMigrationMediator.MigrationInfo migrationInfo) throws TeamRepositoryException {
		return this.migrationMediator.getHistoryMigrationIterator(connection, migrationInfo);
	}
	
	/**
	 * Saves the historic entry.
	 * A duplicate check is performed against the DB, so if this entry already exists, it will not be saved.
	 * 
	 * @param connection the database connection to use
	 * @param entry the historic entry to save
	 * @throws TeamRepositoryException if there was a problem fetching or saving the historic entry
	 */
	protected void saveHistoricEntry(Connection connection, HistoricEntry entry) throws TeamRepositoryException {
		// duplicate check
		HistoricEntry existing = this.historicEntryMediator.fetchHistoricEntry(connection, entry.getWorkspaceId(), entry.getComponentId(), entry.getIndex());
		if (existing == null) {
			this.historicEntryMediator.save(connection, entry);
		}
	}
	
	/**
	 * Saves the historic entry in its own transaction.
	 * A duplicate check is performed against the DB, so if this entry already exists, it will not be saved.
	 * 
	 * @param entry the historic entry to save
	 * @throws TeamRepositoryException if there was a problem fetching or saving the historic entry
	 */
	protected void saveHistoricEntry(final HistoricEntry entry) throws TeamRepositoryException {
		this.transactionService.runInTransaction(false, new IRepositoryRunnable<HistoricEntry>() {
			public HistoricEntry run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
				ScmHistoryMigrationHelper.this.saveHistoricEntry(mediator.getTxConnection(), entry);
				return null;
			}
		});
	}
	
	/**
	 * Retrieves the most recent operations that caused baseline membership to change for a given component.
	 * 
	 * @param component the component whose baseline membership operations we are interested in
	 * @return a map of the most recent operations
	 * @throws TeamRepositoryException 
	 */
	protected Map<UUID, HistoricEntry.OperationKind> getLastOperations(final IComponentHandle component) throws TeamRepositoryException {
		return this.transactionService.runInTransaction(true, new IRepositoryRunnable<Map<UUID, HistoricEntry.OperationKind>>() {
			public Map<UUID, HistoricEntry.OperationKind> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return ScmHistoryMigrationHelper.this.historicEntryMediator.fetchLastOperations(((RdbRepositoryDataMediator)txMediator).getTxConnection(), component);
			}
		});
	}
	
	/**
	 * Collects new instances of HistoryGraphNode; they are persisted later by {@link #saveUpdates()}.
	 * 
	 * @param connection the database connection
	 * @param graphNodes the graph nodes to persist
	 * @throws TeamRepositoryException
	 */
	protected void saveGraphNodes(Connection connection, List<HistoryGraphNode> graphNodes) throws TeamRepositoryException {
		for (HistoryGraphNode node : graphNodes) {
			// The first node collected for a hash is kept and later ones are ignored. Nodes are
			// only buffered here and written in saveUpdates' transaction, so a failed batch can
			// drop them via onTransactionFailed.
			if (!this.newGraphNodes.containsKey(node.getHashIdentifier())) {
				// don't persist the graph node here.
				this.newGraphNodes.put(node.getHashIdentifier(), node);
			}
		}
	}
	
	/**
	 * Fetches an instance of HistoryGraphNode from the DB, or from the not yet saved nodes.
	 * 
	 * This method does not execute in its own transaction and should be called by a method that does.
	 *
	 * @param connection the database connection to use
	 * @param nodeHash hash identifier of the node to fetch
	 * @return the graph node, or <code>null</code> if none was found
	 * @throws TeamRepositoryException if there was a problem fetching the graph node
	 */
	protected HistoryGraphNode fetchGraphNode(Connection connection, String nodeHash) throws TeamRepositoryException {
		List<HistoryGraphNode> result = this.historyGraphNodeMediator.fetch(connection, Collections.singletonList(nodeHash));
		HistoryGraphNode newNode = this.newGraphNodes.get(nodeHash);
		// A node already in the database wins over a pending one with the same hash. The pending
		// entry is replaced by the stored instance so that saveUpdates later writes the stored
		// state rather than a diverging copy.
		if (result.size() == 1 && result.get(0) != null) {
			HistoryGraphNode existingNode =  result.get(0);
			if (newNode != null) {
				// this node is in the DB, but is also in the new node map.  Replace to preserve integrity
				this.newGraphNodes.put(nodeHash, existingNode);
			}
			return existingNode;
		}
		// if fetching the node from the DB failed, we should then return the node from the map if applicable
		return newNode;
	}
	
	/**
	 * Wrapper method to fetch a graph node in its own transaction.
	 * @param nodeHash graph node's hash ID
	 * @return the HistoryGraphNode that was fetched
	 * @throws TeamRepositoryException
	 */
	public HistoryGraphNode fetchGraphNode(final String nodeHash) throws TeamRepositoryException {
		// A null hash is rejected before any transaction is opened.
		if (nodeHash == null) {
			throw new IllegalArgumentException();
		}
		return this.transactionService.runInTransaction(true, new IRepositoryRunnable<HistoryGraphNode>() {
			public HistoryGraphNode run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return fetchGraphNode(((RdbRepositoryDataMediator)txMediator).getTxConnection(), nodeHash);
			}					
		});
	}
	
	/**
	 * Note another processing step being done.
	 * @param what
	 */
	public void statsDone(String what) {
		if (this.stats == null) {
			this.stats = new ScmMigrationStats();
			this.stats.start();
		}
		this.stats.done(what);
	}

	/**
	 * Count a thing
	 * @param what
	 */
	public void statsCount(String what) {
		if (this.stats == null) {
			this.stats = new ScmMigrationStats();
			this.stats.start();
		}
		this.stats.count(what);
	}
	
	/**
	 * Ask for the line to print to the log
	 * @return stats result, or <code>null</code> if no stats were recorded
	 */
	public String statsGetDisplayLine() {
		return this.stats == null ? null : this.stats.displayLine();
	}
	
	private List<UUID> processed = new ArrayList<UUID>();
	private Map<UUID, List<IItemHandle>> deferredItems = new HashMap<UUID, List<IItemHandle>>();
	private static final String STATS_DEFERRED_COUNT = "deferred items"; //$NON-NLS-1$
	private static final String STATS_REMOVE_DEFERRED = "Remove deferred"; //$NON-NLS-1$
	private static final String STATS_SAVE_DEFERRED = "Save deferred"; //$NON-NLS-1$
	private static final String STATS_FETCH_DEFERRED = "fetch deferred"; //$NON-NLS-1$
	
	/**
	 * Note that an item just got migrated
	 * @param item
	 */
	public void processedItem(IItem item) {
		this.processed.add(item.getItemId());
	}
	
	/**
	 * Note that an item is deferred from migration due to a required item.
	 * @param itemHandle
	 * @param requiredItem
	 * @throws TeamRepositoryException 
	 */
	public void deferItem(IItemHandle itemHandle, IItemHandle requiredItem) throws TeamRepositoryException {
		// Deferrals are grouped in memory by the ID of the item they wait on, until handleDeferred
		// releases or persists them.
		UUID requiredId = requiredItem.getItemId();
		List<IItemHandle> list = this.deferredItems.get(requiredId);
		if (list == null) {
			list = new ArrayList<IItemHandle>();
			this.deferredItems.put(requiredId, list);
		}
		list.add(itemHandle);
		// Stats are recorded only once statsDone or statsCount has created the stats object;
		// deferring never creates it.
		if (this.stats != null) {
			this.stats.done(STATS_DEFERRED_COUNT);
			this.stats.count(STATS_DEFERRED_COUNT);
		}
	}
	
	/**
	 * Remove processed items from the deferred items table,
	 * then see what the processed items would be blocking, recursively gathering the items which can now be migrated in this batch.
	 * The remaining deferred items are saved to the deferred items table.
	 * @return the items which can now be migrated
	 */
	public List<IItemHandle> handleDeferred() throws TeamRepositoryException {
		// Clears the persisted deferred rows of items migrated in this batch before anything else.
		// This must happen before the remaining in-memory deferrals are saved, or rows for items
		// already processed would linger in the table.
		removeDeferredItems(this.processed);  
		if (this.stats != null) {
			this.stats.done(STATS_REMOVE_DEFERRED);
		}

		List<IItemHandle> toProcess = new ArrayList<IItemHandle>();

		if (this.deferredItems.size() > 0) {
			//recursively get all of the blocked items
			List<UUID> toCheck = new ArrayList<UUID>(this.processed);
			
			while (toCheck.size() > 0) {
				UUID id = toCheck.remove(0);
				List<IItemHandle> items = this.deferredItems.remove(id);
				if (items != null) {
					for (IItemHandle item : items) {
						toCheck.add(item.getItemId());
					}
					toProcess.addAll(items);
				}
			}
			
			// save off all of the deferred items that are left
			saveDeferredItems(this.deferredItems);
			if (this.stats != null) {
				this.stats.done(STATS_SAVE_DEFERRED);
			}
			this.deferredItems.clear();
		}
		
		if (this.processed.size() > 0) {
			//fetch anything that was waiting on a processed item and add it to the migrate immediately list
			toProcess.addAll(fetchDeferredItems(this.processed));
			if (this.stats != null) {
				this.stats.done(STATS_FETCH_DEFERRED);
			}
			this.processed.clear();
		}

		return toProcess;
	}
		
	/**
	 * Get the state IDs of the change sets of the active entries of a history.
	 * @param history
	 * @return Map from change set ID to state ID
	 * @throws TeamRepositoryException
	 */
	public Map<UUID, UUID> getActiveStateIds(ChangeHistory history) throws TeamRepositoryException {
		if (history.getActiveCount() == 0) {
			//no active states to talk about here
			return Collections.emptyMap();
		}
		int blockSize = cmpms.getDbProvider().getBlockSize();
		int total = history.getRecentEntries().size();
		int activeCount = history.getActiveCount();
		// The active entries are the last getActiveCount() entries of the recent list. For
		// example, with 10 recent entries and 3 active, this takes indexes 7 to 9. This assumes
		// activeCount never exceeds the list size.
		List<ChangeHistoryEntry> activeEntries = history.getRecentEntries().subList(total - activeCount, total);
		
		BaseChangeSetQueryModel.ChangeSetQueryModel queryModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		
	    ISelectionElement[] selects = { queryModel.itemId(), queryModel.stateId() };
		// The map is sized so that activeCount entries fit without rehashing at the default load
		// factor of 0.75. For example, 30 active entries give a capacity of 40.
		Map<UUID, UUID> states = new HashMap<UUID,UUID>(activeCount * 4 / 3);
	    
	    Iterator<ChangeHistoryEntry> iterator= activeEntries.iterator();
	    // Queries in blocks of at most the provider's block size to bound the number of IN
	    // parameters. For example, 250 active entries with a block size of 100 run 100, 100 and
	    // then 50.
	    while (activeCount > 0) {
	    	IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
	    	
	    	int size = activeCount < blockSize ? activeCount : blockSize;
	    	
	    	Object[] queryParameters = new Object[size];
	    	IUUIDInputArg[] parmList = new IUUIDInputArg[size];
	    	
	    	for (int i = 0; i < size && iterator.hasNext(); i++) {
	    		ChangeHistoryEntry entry = iterator.next();
	    		queryParameters[i] = entry.getChangeSet().getItemId();
	    		parmList[i] = query.newUUIDArg();
	    	}
	    	activeCount -= size;
	    	
	    	query.select(selects);
			query.filter(queryModel.itemId()._in(parmList));
			IDataQueryResult page = queryService.queryData(query, queryParameters);
			
			while (page.hasNext()) {
				IDataRow row = page.nextDataRow();
				states.put(row.getUUID(0), row.getUUID(1));
			}
			page.close();
	    }
		return states;
	}
	
	/**
	 * Get the MigrationInfo for the component, creating it if none is known yet
	 * @param component
	 * @return the MigrationInfo
	 * @throws TeamRepositoryException
	 */
	public HistoryMigrationMediator.MigrationInfo getMigrationInfo(IComponentHandle component) throws TeamRepositoryException {
		// Creates and caches an empty MigrationInfo the first time a component is seen, so later
		// calls within the batch share the same instance.
		UUID id = component.getItemId();
		HistoryMigrationMediator.MigrationInfo info = componentMigration.get(id);
		if (info == null) {
			info = new HistoryMigrationMediator.MigrationInfo(component);
			componentMigration.put(id, info);
		}
		return info;
	}
	
	/**
	 * Save the pending component migration updates and new graph nodes in a new transaction.
	 * @throws TeamRepositoryException 
	 */
	@SuppressWarnings("synthetic-access")
	public void saveUpdates() throws TeamRepositoryException {
		this.transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Connection connection = ((RdbRepositoryDataMediator)txMediator).getTxConnection();

				// A component's info is dropped from the map once saving it reports zero updates.
				// Components with pending changes stay cached for the next batch.
				for (Iterator iter = componentMigration.keySet().iterator(); iter.hasNext();) {
					UUID componentId = (UUID) iter.next();
					HistoryMigrationMediator.MigrationInfo migrationInfo = componentMigration.get(componentId);
					int numUpdates = ScmHistoryMigrationHelper.this.migrationMediator.saveMigrationUpdates(connection, migrationInfo);
					if (numUpdates == 0) {
						iter.remove();  //WARNING: must use an iterator to remove it in-line in a Map
					}
				}
				
				// Pending graph nodes are written in the same transaction as the migration updates
				// and are cleared only after every save returns. If a save throws, the map is left
				// intact for onTransactionFailed to discard.
				if (!newGraphNodes.isEmpty()) {
					for (HistoryGraphNode node : newGraphNodes.values()) {
						ScmHistoryMigrationHelper.this.historyGraphNodeMediator.save(connection, node);
					}
					newGraphNodes.clear();
				}
				return null;
			}
		});
	}
	
	public IInternalTransactionService getTransactionService() {
		return this.transactionService;
	}
	
	/**
	 * Tell the helper that things went south, so it can drop the memory for
	 * anything that might have been added.
	 */
	public void onTransactionFailed() {
		this.processed.clear();
		this.deferredItems.clear();
		this.newGraphNodes.clear();
		this.componentMigration.clear();
	}
}
