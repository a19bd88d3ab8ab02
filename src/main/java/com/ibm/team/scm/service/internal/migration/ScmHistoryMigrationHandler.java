package com.ibm.team.scm.service.internal.migration;

import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.BatchUpdate;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.db.metadata.StatementHandler;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Drives the offline history migration: first drains states left by online migration, then walks
 * components by root era, and finally fixes orphan configurations. Progress and errors go to the
 * configured log, or to stderr for errors when no log is set.
 */
public class ScmHistoryMigrationHandler extends ScmHistoryMigrationHelper {

	int blockSize = 0;

	private ScmMigrationStats stats = new ScmMigrationStats();

	private Log log = null;
	
	public ScmHistoryMigrationHandler(IAbstractScmService serviceProvider) throws TeamRepositoryException {
		// Delegates with no extra services; the helper is then registered with the migration
		// service only when the provider is of that type.
		this(serviceProvider, null);
		
		if (serviceProvider instanceof InternalScmMigrationService) {
			((InternalScmMigrationService)serviceProvider).setHelper(this);
		}
	}
	
	public ScmHistoryMigrationHandler(IAbstractScmService serviceProvider, Map<Class, Object> services) throws TeamRepositoryException {
		super(serviceProvider, services);
	}
	
	/**
	 * Migrates any history states left unmigrated by online migration, batch by batch,
	 * and then makes sure the deferred items queue is emptied.
	 * 
	 * @throws TeamRepositoryException
	 */
	private void completeOnlineMigration() throws TeamRepositoryException {
		//	Just in case there are unmigrated states from online migration, get those guys first
		List<Map.Entry<IItemHandle, IItem>> histories = getUnmigratedHistoryBatch(); 
		if (histories.size() > 0) {
			logInfo(MigrationMessages.migrationUnmigratedHistoryStates);
		}
		int processedStates = 0;
		// This loop only ends once getUnmigratedHistoryBatch returns nothing, so each batch has to
		// leave its states migrated or deferred, or the same states would be fetched forever.
		while (histories.size() > 0) {
			migrateBatch(histories);
			processedStates += histories.size();
			logInfo(NLS.bind(MigrationMessages.migrationProcessedNStates, processedStates));
			histories= getUnmigratedHistoryBatch();
		}

		checkOutstandingDeferredItems();
	}

	/**
	 * A quick method to ensure that the deferred items queue is emptied.  Any outstanding deferred items
	 * are removed from the queue and migrated; if some are still outstanding afterwards, an error is logged.
	 * 
	 * @throws TeamRepositoryException
	 */
	private void checkOutstandingDeferredItems() throws TeamRepositoryException {
		transactionService.runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				//	First check whether any deferred items are outstanding
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				List<IItemHandle> outstanding = getOutstandingDeferredItems(mediator.getTxConnection());
				if (outstanding.size() > 0) {
					// The outstanding items are removed from the deferred queue before they are
					// migrated, so an item that fails again can be re-deferred by migrateBatch and
					// then shows up in the recheck below.
					removeDeferred(outstanding);
					//	Now fetch and migrate them in batches
					for (int i = 0; i < outstanding.size(); i += 2048) {
						// The end index is clamped to the list size, so the last slice may be
						// shorter than 2048, e.g. 5000 items give slices of 2048, 2048 and 904.
						int endIndex = i + 2048;
						endIndex = (endIndex > outstanding.size()) ? outstanding.size() : endIndex;
						List<Map.Entry<IItemHandle, IItem>> batch = fetchBatch(outstanding.subList(i,endIndex));
						migrateBatch(batch);
					}

					//	If there are any left, record an error
					outstanding = getOutstandingDeferredItems(mediator.getTxConnection());
					if (outstanding.size() > 0) {
						logError(MigrationMessages.migrationUnmigratedItems);
					}
					
					return null;
				}
					
				return null;
			}
		});

	}

	/**
	 * Fetches the items for the list of handles and pairs each handle with its fetched item
	 * in the list expected by migrateBatch(...).
	 * 
	 * @param toFetch
	 * @throws TeamRepositoryException
	 */
	private List<Map.Entry<IItemHandle, IItem>> fetchBatch(List<? extends IItemHandle> toFetch) throws TeamRepositoryException {
		
		// fetchItems is expected to return results in the same order as the handles, and a null
		// marks an item that could not be fetched. Pairing by index keeps each handle even when
		// its item is missing.
		IItemHandle[] itemHandles = toFetch.toArray(new IItemHandle[toFetch.size()]);
		IItem[] fetched = itemService.fetchItems(itemHandles, null);
		List<Map.Entry<IItemHandle, IItem>> batch = new ArrayList<Map.Entry<IItemHandle, IItem>>(toFetch.size());
		for (int i = 0; i < itemHandles.length; i++) {
			batch.add(new HistoricEntryUtils.MapEntry(itemHandles[i], fetched[i]));
		}

		return batch;
	}

	private void removeDeferred(List<IItemHandle> items) throws TeamRepositoryException {
		List<UUID> ids = new ArrayList<UUID>(items.size());
		for (IItemHandle item : items) {
			ids.add(item.getItemId());
		}
		
		removeDeferredItems(ids);
	}
	
	/**
	 * Migrates each fetched item with the type handler for its class.  Items that could not be
	 * fetched are logged and deferred.
	 * 
	 * @param items
	 * @throws TeamRepositoryException
	 */
	private void migrateBatch(final List<Map.Entry<IItemHandle, IItem>> items) throws TeamRepositoryException {

		transactionService.runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				for (Map.Entry<IItemHandle, IItem> pair : items) {
					IItem item = pair.getValue();
					if (item != null) {
						INewTypeHandler handler = getTypeHandler(item.getClass());
						handler.handle(item, null, true);
					} else {
						IItemHandle handle = pair.getKey();
						logError(NLS.bind(MigrationMessages.migrationMissingItem, handle.getItemType().getName(), handle.getItemId().getUuidValue()));
						// Items that could not be fetched are deferred against a handle built on
						// the corrupted-item sentinel, so they stay in the queue rather than being
						// dropped.
						deferItem(handle, handle.getItemType().createItemHandle(CORRUPTED_ITEM_SENTINEL, null));
					}
				}

				// Once every item in the batch has gone through its handler, the change history
				// handler is notified before the transaction commits.
				INewTypeHandler changeHistoryHandler = getTypeHandler(ChangeHistory.class);
				changeHistoryHandler.onPreTransactionComplete();
				
				return null;
			}
		});
		
	}
	
	/**
	 * Fetches the next batch of at most 100 unmigrated change history states.
	 * 
	 * @throws TeamRepositoryException
	 */
	private List<Map.Entry<IItemHandle, IItem>> getUnmigratedHistoryBatch() throws TeamRepositoryException {
		return transactionService.runInTransaction(true, new IRepositoryRunnable<List<Map.Entry<IItemHandle, IItem>>>() {
			public List<Map.Entry<IItemHandle, IItem>> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
				Merger.ScmIterator<ChangeHistoryHandle> iterator = findUnmigratedStates(mediator.getTxConnection());

				try {
					List<ChangeHistoryHandle> histories = new ArrayList<ChangeHistoryHandle>();
					// The loop stops after 100 handles even though the iterator may have more. The
					// caller keeps asking for batches until one comes back empty, which relies on
					// migrated states no longer matching findUnmigratedStates.
					while (iterator.hasNext(2048)) {
						ChangeHistoryHandle next = iterator.next(1);
						histories.add(next);
						if (histories.size() == 100) {
							break;
						}
					}
					
					if (histories.size() > 0) {
						return fetchBatch(histories);
					} else {
						return Collections.emptyList();
					}
					
				} finally {
					// The iterator is closed on every path, including an early break or an
					// exception from fetchBatch.
					iterator.close();
				}
			}
		});
	}

	/**
	 * Migrates all components in the system: first any states left by online migration, then
	 * each component starting from its root era, and finally the orphan configurations.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void run() throws TeamRepositoryException {
		
		initHandlers();
		
		completeOnlineMigration();

		initStats();
		
		UUID previousMigration = null;
		List<ChangeHistoryHandle> initialEras = fetchNextRootEras(previousMigration);

		int i = 0;
		while (initialEras.size() > 0) {
			//	Fetch all component eras
			IItemHandle[] nextItems = initialEras.toArray(new ChangeHistoryHandle[initialEras.size()]);
			nextItems = itemService.fetchItems(nextItems, IRepositoryItemService.COMPLETE);
			for (IItemHandle item : nextItems) {
				// Eras that could not be fetched come back as null and are skipped, but they still
				// count toward the component total below, since nextItems.length includes the
				// nulls.
				if (item != null) {
					migrateComponent((ChangeHistory) item);
					
					//	Every now and then write out our progress 
					if (i++ % 20 == 0) {
						logProgress(stats);
					}
				}
			}

			stats.count(ScmMigrationStats.KIND_COMPONENT, nextItems.length);
			
			// The item id of the last era in this page is the cursor for the next query; the list
			// is never empty here because the loop condition checked its size.
			UUID last = initialEras.get(initialEras.size() - 1).getItemId();
			initialEras = fetchNextRootEras(last);
			// A fresh page of root eras starts with the last era of the previous page, so a page
			// of one or zero eras holds nothing new and ends the loop. Otherwise the repeated
			// first element is dropped to avoid migrating that component twice.
			if (initialEras.size() <= 1) {
				break;
			}
			//	The first era of the next batch is skipped
			initialEras = initialEras.subList(1, initialEras.size());
		};

		logProgress(stats);

		//	Clean up configurations for components that do not exist
		migrateOrphanConfigurations();
	}
	
	private void migrateComponent(ChangeHistory initialEra) throws TeamRepositoryException {
		IComponentHandle componentHandle = initialEra.getComponent();
		
		// The stats timers are restarted per component, and each stats.done call below marks the
		// end of one phase. Baselines run before component entries, which run before
		// configurations.
		stats.start();
		
		HistoryMigrationMediator.MigrationInfo info = fetchMigrationInfo(componentHandle);
		
		migrateUnconvertedBaselines(componentHandle, info);
		stats.done(ScmMigrationStats.KIND_UNCONVERTED_BASELINES);
		
		migrateComponentEntries(componentHandle, info);
		stats.done(ScmMigrationStats.KIND_COMPONENT_ENTRIES);
		
		migrateConfigurations(info);
		stats.done(ScmMigrationStats.KIND_CONFIGURATIONS);
	}

	/**
	 * Migrates the component entries of the component that have no history graph node yet.  Each
	 * entry gets its graph node, historic entry index and last operation set, and the configurations
	 * referencing its change history are updated afterwards.
	 * 
	 * @param component
	 * @param migrationInfo
	 * @throws TeamRepositoryException
	 */
	protected void migrateComponentEntries(IComponentHandle component, final HistoryMigrationMediator.MigrationInfo migrationInfo) throws TeamRepositoryException {
		// The provider block size is stored in the field, but this method itself reads batches
		// with a fixed page size of 2048.
		blockSize = cmpms.getDbProvider().getBlockSize();
		
		// The last operation recorded per workspace decides below whether an entry counts as an
		// add or as a baseline creation.
		final Map<UUID, HistoricEntry.OperationKind> operationMap = getLastOperations(component);
		
		BaseComponentEntryQueryModel.ComponentEntryQueryModel queryModel = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate filter = queryModel.component().itemId()._eq(query.newUUIDArg());
		filter = filter._and(queryModel.historyGraphNode()._eq("0"));
		query.filter(filter);
		
		IItemQueryResult page = queryService.queryItems(query, new Object[] { component.getItemId() });
		
		try {
			while (page.hasNext()) {
				IItemHandle[] nextItems = page.nextHandles(2048);
				nextItems = itemService.fetchItems(nextItems, IRepositoryItemService.COMPLETE);
				final IItemHandle[] batchItems = nextItems;
				
				transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
					public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
						final IDbProvider provider = mediator.getProvider();

						List<Map.Entry<UUID, String>> configurationUpdates = new ArrayList<Map.Entry<UUID, String>>();
						
						//	Migrate each unconverted component entry of this batch
						for (IItemHandle item : batchItems) {
							ComponentEntry ce = (ComponentEntry) item;
							// The item is checked again inside the transaction because the fetch
							// can return null, and the entry may already have a graph node by the
							// time it is processed.
							if (ce != null && "0".equals(ce.getHistoryGraphNode())) {
								// The original modified time is captured before the working copy
								// is taken and is restored with setRequestedModified, so migration
								// does not change it.
								Timestamp modifiedTime = new Timestamp(((IItem) item).modified().getTime());
								ce = (ComponentEntry) ((IItem) item).getWorkingCopy();
								String graphNode = getGraphNodeHash(mediator.getTxConnection(), migrationInfo, ce.getChangehistory());
								if (graphNode == null) {
									// fall back to the graph node of the component's initial baseline
									logError(NLS.bind(MigrationMessages.migrationMissingGraphNodeForCE, ce.getItemId().getUuidValue(), ce.getChangehistory().getItemId().getUuidValue()));
									Component component = (Component) itemService.fetchItem(ce.getComponent(), null);
                                    if(component!=null){
    									IBaselineHandle initialBaselineHandle = component.getInitialBaseline();
    									Baseline initialBaseline = (Baseline) itemService.fetchItem(initialBaselineHandle, null);
    									if (initialBaseline != null) {
    										graphNode = getGraphNodeHash(mediator.getTxConnection(), migrationInfo, initialBaseline.getHistory());
    									}
                                    }else{
                                        logError(NLS.bind(MigrationMessages.migrationUnableToFetchComponent, ce.getComponent().getItemId().getUuidValue()));
                                    }
									// When neither the entry's own history nor the initial
									// baseline gives a graph node, "0" is stored, which leaves the
									// entry matching the unmigrated filter.
									if (graphNode == null) {
										graphNode = "0";
									}
								}

								
								HistoricEntry.OperationKind previousKind = operationMap.get(ce.getWorkspace().getItemId());
								HistoricEntry.OperationKind kind = null;
								// No previous operation, or a previous removal, means the
								// component is being (re)added to that workspace; any other
								// previous kind is treated as a baseline creation.
								if (previousKind == null || previousKind == HistoricEntry.OperationKind.REMOVE_COMPONENT) {
									kind = HistoricEntry.OperationKind.ADD_COMPONENT;
								} else {
									kind = HistoricEntry.OperationKind.CREATE_BASELINE;
								}
								
								//	Record the configuration update for this change history
								configurationUpdates.add(new HistoricEntryUtils.MapEntry(ce.getChangehistory().getItemId(), ce.getItemId().getUuidValue()));
								
								UUID newChangeHistoryId = migrationInfo.getConsolidatedId(ce.getChangehistory());
								if (newChangeHistoryId != null) {
									ChangeHistoryHandle h = ScmFactory.eINSTANCE.createChangeHistoryHandle();
									h.setItemId(newChangeHistoryId);
									ce.setChangehistory(h);
								}
                                ce.setHistoryGraphNode(graphNode);
								// The old index becomes the historic entry index and the index is
								// bumped by one, e.g. an index of 3 gives historic index 3 and new
								// index 4.
								ce.setHistoricEntryIndex(ce.getIndex());
								ce.setIndex(ce.getIndex() + 1);
								ce.setLastOperation(kind.ordinal());
								ce.setRequestedModified(modifiedTime);
                                itemService.saveItemInTxn(ce);
								
								stats.count(ScmMigrationStats.KIND_COMPONENT_ENTRIES);
							}
							
						}//	end for
						
						BatchUpdate bu = new BatchUpdate() {
							public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
								@SuppressWarnings("unchecked")
								Map.Entry<UUID, String> entry = (Map.Entry<UUID, String>) arg;
								UUID historyId = entry.getKey();
								String nodeHash = entry.getValue();
								ps.setString(1, provider.convertInputStringData(nodeHash));
								ps.setString(2, historyId.getUuidValue());
							}
						};

						//	Now update the configurations for this batch
						bu.execute(mediator.getTxConnection(), UPDATE_CONFIGURATION, configurationUpdates.toArray(new Map.Entry[configurationUpdates.size()]));
						
						return null;
					}
				});

			}
		} finally {
			page.close();
		}
	}

	/**
	 * Migrates the baselines of the component that have no history graph node yet, one batch
	 * per transaction.
	 * 
	 * @param component
	 * @param migrationInfo
	 * @throws TeamRepositoryException
	 */
	protected void migrateUnconvertedBaselines(IComponentHandle component, final HistoryMigrationMediator.MigrationInfo migrationInfo) throws TeamRepositoryException {
		blockSize = cmpms.getDbProvider().getBlockSize();
		
		BaseBaselineQueryModel.BaselineQueryModel queryModel = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate filter = queryModel.component().itemId()._eq(query.newUUIDArg());
		filter = filter._and(queryModel.historyGraphNode()._eq("0"));
		query.filter(filter);
		
		IItemQueryResult page = queryService.queryItems(query, new Object[] { component.getItemId() });
		
		try {
			while (page.hasNext()) {
				IItemHandle[] nextItems = page.nextHandles(2048);
				nextItems = itemService.fetchItems(nextItems, IRepositoryItemService.COMPLETE);
				final IItemHandle[] batchItems = nextItems;
				
				transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
					public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
						migrateBaselines(mediator.getTxConnection(), batchItems, migrationInfo);
						stats.count(ScmMigrationStats.KIND_UNCONVERTED_BASELINES, batchItems.length);
						return null;
					}
				});

			}
		} finally {
			page.close();
		}
	}

	/**
	 * Sets the history graph node of the passed baselines, increments their creation date and points
	 * them at the consolidated change history, if there is one.  Must be called within a transaction.
	 * 
	 * If a baseline has been converted already (its history graph node is a full hash) then we ignore it.
	 * 
	 * @param connection
	 * @param baselines
	 * @param migrationInfo
	 * @throws TeamRepositoryException
	 */
	private void migrateBaselines(Connection connection, IItemHandle[] baselines, HistoryMigrationMediator.MigrationInfo migrationInfo) throws TeamRepositoryException {
		
		Set<UUID> alreadyProcessedBaselines = new HashSet<UUID>();
		
		for (IItemHandle item : baselines) {
			if (item != null) {
				UUID id = item.getItemId();
				// A baseline is skipped if its graph node is already a full hash, or if its id was
				// already handled within this call, so duplicate handles in one array are saved
				// only once.
				if (!HistoryGraphUtil.checkFullHash(((Baseline)item).getHistoryGraphNode()) && !alreadyProcessedBaselines.contains(id)) {
					Timestamp modifiedTime = new Timestamp(((IItem) item).modified().getTime());
					Baseline baseline = (Baseline) ((IItem) item).getWorkingCopy();
					
					String graphNode = getGraphNodeHash(connection, migrationInfo, baseline.getHistory());
					if (graphNode == null) {
						String message = NLS.bind(MigrationMessages.migrationMissingGraphNodeForBaseline, baseline.getItemId().getUuidValue(), baseline.getHistory().getItemId().getUuidValue());
						logError(message);
						// fall back to the graph node of the component's initial baseline
						Component component = (Component) itemService.fetchItem(baseline.getComponent(), null);
                        if(component!=null){
    						IBaselineHandle initialBaselineHandle = component.getInitialBaseline();
    						Baseline initialBaseline = (Baseline) itemService.fetchItem(initialBaselineHandle, null);
    						if (initialBaseline != null) {
    							graphNode = getGraphNodeHash(connection, migrationInfo, initialBaseline.getHistory());
    						}
                        }else{
                            logError(NLS.bind(MigrationMessages.migrationUnableToFetchComponent, baseline.getComponent().getItemId().getUuidValue()));
                        }
						if (graphNode == null) {
							graphNode = "0";
						}
					}
                    baseline.setHistoryGraphNode(graphNode);

					//	Before saving, increment the creation date (+1)
					Timestamp creationDate = new Timestamp(baseline.getCreationDate().getTime() + 1);
					baseline.setCreationDate(creationDate);
										
					baseline.setRequestedModified(modifiedTime);

					UUID newChangeHistoryId = migrationInfo.getConsolidatedId(baseline.getHistory());
                    if (newChangeHistoryId != null) {
                        ChangeHistoryHandle h = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                        h.setItemId(newChangeHistoryId);
                        baseline.setHistory(h);
                    }
					itemService.saveItemInTxn(baseline);
	
					alreadyProcessedBaselines.add(id);
				}
			}
		}
		
	}

	/**
	 * Runs the orphan configurations update in its own transaction.
	 *   
	 * @throws TeamRepositoryException
	 */
	private void migrateOrphanConfigurations() throws TeamRepositoryException {
		
		runUpdateInTransaction(new StatementHandler(UPDATE_ORPHAN_CONFIGS));
		
	}

	/**
	 * Migrates configuration information.  Sets the history graph node of each configuration returned
	 * by the history migration iterator to the consolidated id if its history was consolidated, otherwise
	 * to the node hash, or to "0" if there is none.  Updates run in batches of 2048.
	 *      
	 * @throws TeamRepositoryException
	 */
	protected void migrateConfigurations(final HistoryMigrationMediator.MigrationInfo migrationInfo) throws TeamRepositoryException {

		transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				final RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				final IDbProvider provider = mediator.getProvider();
				blockSize = provider.getBlockSize();
				
				BatchUpdate bu = new BatchUpdate() {
					public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
						@SuppressWarnings("unchecked")
						Map.Entry<UUID, String> entry = (Map.Entry<UUID, String>) arg;
						UUID historyId = entry.getKey();
						String nodeHash = entry.getValue();

						//  Consolidated histories use their id as graph node; otherwise the node hash,
						//  falling back to "0" when there is none
						String graphNode = null;
						
						// A consolidated history uses its own id as the graph node. Otherwise the
						// node hash is used, and a null becomes "0".
						if (migrationInfo.isConsolidatedId(historyId)) {
							graphNode = historyId.getUuidValue();
						} else {
							graphNode = nodeHash;
						}
						
						if (graphNode == null) {
							graphNode = "0";
						}
						
						ps.setString(1, provider.convertInputStringData(graphNode));
						ps.setString(2, historyId.getUuidValue());
					}
					// Not every history update has to match exactly one configuration row, so the
					// one-row check is turned off here.
					@Override
					public boolean resultMustBe1() {
						return false;
					}
				};
				
				Merger.ScmIterator<Map.Entry<UUID, String>> iterator = getHistoryMigrationIterator(mediator.getTxConnection(), migrationInfo);

				try {
					int max = 2048;
					List<Map.Entry<UUID, String>> batch = new ArrayList<Map.Entry<UUID, String>>(max);
					while (iterator.hasNext(max)) {
						// The inner loop fills batches of at most 2048 entries, and the outer loop
						// repeats while the iterator has more. The batch is cleared after every
						// execute so entries are never sent twice.
						while (batch.size() < max && iterator.hasNext(max)) {
							batch.add(iterator.next(max));
						}
	
						Map.Entry[] keys = batch.toArray(new Map.Entry[batch.size()]);
						//	Now update the configurations
						bu.execute(mediator.getTxConnection(), UPDATE_CONFIGURATION, keys);
						batch.clear();
					}
				} finally {
					iterator.close();
				}
				
				return null;
			}
			
		});		
	}

	/**
	 * How many states are we starting with; this will allow us to display 
	 * a nice looking % complete while migrating. 
	 * 
	 * @throws TeamRepositoryException
	 */
	private void initStats() throws TeamRepositoryException {
		int total = 0;
		int baselines = countUnmigratedBaselines();
		int ces = countUnmigratedComponentEntries();
		// The total stays 0 unless both counts are positive, so when only baselines or only
		// component entries remain, progress is reported without a percentage.
		if (baselines > 0 && ces > 0) {
			total = baselines + ces;
		}
		stats.setTotalStates(total);
	}
	
	private int countUnmigratedBaselines() throws TeamRepositoryException {
		BaseBaselineQueryModel.BaselineQueryModel queryModel = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
		query.select(query.count());
		query.filter(queryModel.historyGraphNode()._eq("0"));
		// A count query returns a single row; when no row comes back, the count is taken as 0.
		query.setResultLimit(1);
		IDataQueryResult page = queryService.queryData(query, new Object[] { });
		
		try {
			if (!page.hasNext()) {
				return 0;
			}
			
			IDataRow row = page.nextDataRow();
			return row.getInt(0);
		} finally {
			page.close();
		}
	}

	private int countUnmigratedComponentEntries() throws TeamRepositoryException {
		BaseComponentEntryQueryModel.ComponentEntryQueryModel queryModel = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
		query.select(query.count());
		query.filter(queryModel.historyGraphNode()._eq("0"));
		query.setResultLimit(1);
		IDataQueryResult page = queryService.queryData(query, new Object[] { });
		
		try {
			if (!page.hasNext()) {
				return 0;
			}
			
			IDataRow row = page.nextDataRow();
			return row.getInt(0);
		} finally {
			page.close();
		}
	}

	public void setLog(Log log) {
		this.log = log;
	}
	
	/**
	 * If a log is configured, writes a error message to that log, otherwise, output to stderr.
	 * @param message
	 */
	private void logError(String message) {
		if (log != null) {
			log.error(message);
		} else {
			System.err.println(message);
		}
	}
	
	/**
	 * If the log received at configuration is enabled for status, this method simply 
	 * writes the passed string to the log at "info."
	 * 
	 * @param message
	 */
	private void logInfo(String message) {
		// Info messages are dropped entirely when no log is set, unlike errors, which fall back to
		// stderr.
		if (log != null && log.isInfoEnabled()) {
			log.info(message);
		}
	}

	/**
	 * If logging is enabled, outputs one or the other message based on whether
	 * we have a count of total states or not.
	 * 
	 * @param stats
	 */
	private void logProgress(ScmMigrationStats stats) {
		if (log != null && log.isInfoEnabled()) {
			long migrated = stats.getCount(ScmMigrationStats.KIND_UNCONVERTED_BASELINES);
			migrated += stats.getCount(ScmMigrationStats.KIND_COMPONENT_ENTRIES);
			long total = stats.getTotalStates();
			String message = null;
			// A total of 0 means no percentage can be computed, and it also guards the division
			// below.
			if (total == 0) {
				message = NLS.bind(MigrationMessages.migrationProgressNoTotal, migrated);
			} else {
				// Multiplying before dividing keeps integer precision in long arithmetic, e.g. 150
				// migrated of 600 gives 25. Since the total is fixed before migration starts, the
				// percentage can exceed 100 if more states are migrated than were counted.
				int pctComplete = (int) ((migrated * 100) / total);
				message = MessageFormat.format(MigrationMessages.migrationProgress, migrated, total, pctComplete);
			}
			log.info(message);
		}
	}
}
