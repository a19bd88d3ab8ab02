package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This helper class provides access to the current RDBMS-transaction and maintains a list of
 * all modified items.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {
	
	private final IRdbRepositoryDataMediator txMediator;
	
	/** ids of all items that have been locked during the course of this transaction */
	private final Set<String> lockedItems = new HashSet<String>();
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
	private final String COMPONENT_ENTRY_ITEM_ID_COL;
	private final String COMPONENT_ENTRY_COMPONENT_COL;
	private final String COMPONENT_ENTRY_WORKSPACE_COL;
	private final String COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL;
	private final String COMPONENT_ENTRY_TABLE;	
	private final String WORKSPACE_ITEM_ID_COL;
	private final String WORKSPACE_TABLE;
	private final String CHANGE_SET_TABLE;
	private final String CHANGE_SET_ITEM_ID_COL;
	/**
	 * These flags choose the lock syntax. lockingPerTable puts an UPDLOCK/ROWLOCK hint after the
	 * table alias. Otherwise "for update of" is appended, followed by " with rs" when an isolation
	 * change is needed, and "use and keep update locks" only when both flags are set.
	 */
	private final boolean needsIsolationLevelChangeForLocking;
	private final boolean needsLockStatementToLock;
	private final boolean lockingPerTable;
	private final IAbstractScmService serviceCalled;
	
	/**
	 * Locks the given change sets in the database.
	 * 
	 * Change sets that have already been locked within this transaction are not locked again;
	 * they are simply added to the locked collection.
	 * 
	 * If there is even one change set left that needs to be locked, the database is queried
	 * to do the actual lock.
	 * 
	 * @param changeSetsToLock
	 * @param locked
	 * @throws TeamRepositoryException
	 */
	protected void lockChangeSets(Collection<IChangeSetHandle> changeSetsToLock, Collection<IChangeSetHandle> locked) throws TeamRepositoryException {
		// A null or empty request is a no-op and leaves locked untouched.
		if (changeSetsToLock == null || changeSetsToLock.isEmpty()) {
			// don't attempt to lock this, it's empty anyways
		} else {
			// Change sets already locked in this transaction are reported as locked without
			// another query. The filter only runs when something has been locked before.
			if (!lockedItems.isEmpty()) {
				List<IChangeSetHandle> toLock = new ArrayList<IChangeSetHandle>(changeSetsToLock.size());
				for (IChangeSetHandle h : changeSetsToLock) {
					if (lockedItems.contains(h.getItemId().getUuidValue())) {
						if (locked != null) {
							locked.add(h);
						}
					} else {
						toLock.add(h);
					}
				}
				// Only the local variable is replaced; the caller's collection is not modified.
				changeSetsToLock = toLock;
			}
			if (!changeSetsToLock.isEmpty()) {
				StringBuilder preStmtBuilder = new StringBuilder(32);
				preStmtBuilder.append("select"); //$NON-NLS-1$
				preStmtBuilder.append("\tw.").append(CHANGE_SET_ITEM_ID_COL).append(" from ").append(CHANGE_SET_TABLE).append(" w "); //$NON-NLS-1$ //$NON-NLS-2$
				if (lockingPerTable) {
					preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) "); //$NON-NLS-1$
				}
				preStmtBuilder.append("where").append("\tw.").append(CHANGE_SET_ITEM_ID_COL).append(" in "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String preStmt = preStmtBuilder.toString();
				
				StringBuilder postStmtBuilder = new StringBuilder(16);
				if (!lockingPerTable) {
					postStmtBuilder.append(" for update of ").append(CHANGE_SET_ITEM_ID_COL); //$NON-NLS-1$
					if (needsIsolationLevelChangeForLocking) {						
						postStmtBuilder.append(" with rs"); //$NON-NLS-1$
						if (needsLockStatementToLock) {
							postStmtBuilder.append(" use and keep update locks"); //$NON-NLS-1$
						}						
					}
				}
				String postStmt = postStmtBuilder.toString();				
				int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
				LockingHandler<IChangeSetHandle> handler = new LockingHandler<IChangeSetHandle>(preStmt, postStmt, maxParmForInOperation) {
					
					@Override
					protected IChangeSetHandle createHandle(UUID id) {
						// The handle carries only the id; no state is loaded.
						return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(id, null);
					}
				};
				
				handler.lock(txMediator, changeSetsToLock, locked);				
			}
		}
		
	}
	
	/**
	 * Locks the component entries of the given workspace and component pairs.
	 * 
	 * Component entries that have been modified in context are treated as locked already and
	 * are served from there. All others are locked in the database.
	 * 
	 * A null component collection for a workspace means that all component entries of that
	 * workspace are locked.
	 * 
	 * The locked components are added to componentsLocked and their history graph nodes to
	 * historyGraphNodesLocked, where these are not null.
	 */
	protected void lockComponents(Map<IWorkspaceHandle, Collection<IComponentHandle>> components, Map<IWorkspaceHandle, Collection<IComponentHandle>> componentsLocked, Map<UUID, Map<UUID, String>> historyGraphNodesLocked) throws TeamRepositoryException {
		// first check, whether this is in the set of items modified in the current context
		Set<String> processedComponentEntries = new HashSet<String>();
		if (components==null || components.isEmpty()) {
			// that's fine, basically means no locking of any components
		} else {
			IItemType componentEntryType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());
			Map<UUID, Map<UUID, ComponentEntry>> locked = new HashMap<UUID, Map<UUID, ComponentEntry>>();
			// Merged view of transaction and context modifications. A null value marks a deleted
			// entry.
			Map<UUID, ? extends IItemHandle> modified = getModifiedItems(componentEntryType);
			for (Map.Entry<UUID, ? extends IItemHandle> en : modified.entrySet()) {
				processedComponentEntries.add(en.getKey().getUuidValue());				
				IItemHandle h = en.getValue();				
				if (h == null) {
					// indicates that it has somehow been deleted
				} else {
					ComponentEntry e = (ComponentEntry) h;					
					// Context entries are grouped by workspace id, then component id.
					Map<UUID, ComponentEntry> cmp = locked.get(e.getWorkspace().getItemId());
					if (cmp == null) {
						cmp = new HashMap<UUID, ComponentEntry>();
						locked.put(e.getWorkspace().getItemId(), cmp);
					}
					cmp.put(e.getComponent().getItemId(), e);
				}
			}
			
			// Handles keyed by UUID string, shared by workspaces and components. The same handle
			// instance is reused wherever an id recurs, including as a key of componentsLocked.
			Map<String, IItemHandle> handles = new HashMap<String, IItemHandle>();
			
			if (!locked.isEmpty()) {
				// first we use what we found in context
				Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
				for (Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> e : components.entrySet()) {
					Collection<IComponentHandle> c = e.getValue();
					// Locking a whole workspace cannot be answered from context, so it always goes
					// to the database.
					if (c == null) {
						// all components of the workspace, must be locked in the database
						toLock.put(e.getKey(), null);
					} else if (c.isEmpty()) {
						// do not have to lock anything
					} else {
						IWorkspaceHandle w = e.getKey();
						Map<UUID, ComponentEntry> cmpL = locked.get(w.getItemId());
						if (cmpL != null) {							
							IWorkspaceHandle ws = (IWorkspaceHandle) handles.get(w.getItemId().getUuidValue());
							if (ws == null) {
								ws = w;
								handles.put(w.getItemId().getUuidValue(), w);
							}
							for (IComponentHandle cmp : c) {
								IComponentHandle cmpH = (IComponentHandle) handles.get(cmp.getItemId().getUuidValue());
								if (cmpH == null) {
									cmpH = cmp;
									handles.put(cmp.getItemId().getUuidValue(), cmp);
								}								
								ComponentEntry ce = cmpL.get(cmp.getItemId());
								if (ce != null) {
									// modified in context, so it counts as locked
									if (componentsLocked != null) {
										Collection<IComponentHandle> cL = (Collection<IComponentHandle>) componentsLocked.get(ws);
										if (cL == null) {
											cL = new ArrayList<IComponentHandle>();
											componentsLocked.put(ws, cL);
										}
										cL.add(cmpH);
									}
									if (historyGraphNodesLocked != null) {
										Map<UUID, String> cL = (Map<UUID, String>) historyGraphNodesLocked.get(ws.getItemId());
										if (cL == null) {
											cL = new HashMap<UUID, String>();
											historyGraphNodesLocked.put(ws.getItemId(), cL);
										}
										cL.put(cmpH.getItemId(), ce.getHistoryGraphNode());
									}
								} else {
									Collection<IComponentHandle> componentsToLock = (Collection<IComponentHandle>) toLock.get(ws);
									if (componentsToLock == null) {
										componentsToLock = new ArrayList<IComponentHandle>(c.size());
										toLock.put(ws, componentsToLock);
									}
									componentsToLock.add(cmpH);									
								}
							}
						} else {
							// nothing in context, so lock it in the database
							toLock.put(w, c);
						}
					}
					components = toLock;
				}
			}
			
			// Empty when every requested entry was served from the context.
			if (!components.isEmpty() ) {
				// now write the locking query.
				int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
				
				StringBuilder stmtQuery = new StringBuilder(2048);
				// candidate query:
				// select jjb_cid from scm_componen_entry ce where ce.WORKSPACE_ITEM_ID = 'AB34' and ce.COMPONENT_ITEM_ID in ('12', '54', '56', 'AC')
				stmtQuery.append("select"); //$NON-NLS-1$
				stmtQuery.append("\tce.").append(COMPONENT_ENTRY_ITEM_ID_COL);
				// Column order is fixed: 1 entry id, 2 component, 3 workspace, 4 history graph
				// node. The rs.getString indices below depend on it. Columns 2 and 3 are only
				// selected when one of the output maps is given, and column 4 only when history
				// nodes are wanted.
				if (componentsLocked != null || historyGraphNodesLocked != null) {
					stmtQuery.append(", ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(",\tce.").append(COMPONENT_ENTRY_WORKSPACE_COL); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (historyGraphNodesLocked != null) {
					stmtQuery.append(", ce.").append(COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL); //$NON-NLS-1$
				}
				stmtQuery.append(" from ").append(COMPONENT_ENTRY_TABLE).append(" ce "); //$NON-NLS-1$ //$NON-NLS-2$
				if (lockingPerTable) {
					stmtQuery.append("WITH (UPDLOCK, ROWLOCK) "); //$NON-NLS-1$
				}
				stmtQuery.append("where "); //$NON-NLS-1$
				boolean first = true;
				for (Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> e : components.entrySet()) {
					Collection<IComponentHandle> c = e.getValue();
					// A non-null empty collection means nothing to lock for that workspace. A null
					// collection adds no IN clause, so every entry of the workspace is matched.
					if (c != null && c.isEmpty()) {
						continue;
					}
					if (first) {
						first = false;
					} else {
						stmtQuery.append(" or "); //$NON-NLS-1$
					}
					stmtQuery.append(" (ce.").append(COMPONENT_ENTRY_WORKSPACE_COL).append("='").append(e.getKey().getItemId().getUuidValue()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (c != null) {
						stmtQuery.append(" and ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(" in ("); //$NON-NLS-1$ //$NON-NLS-2$
						boolean firstC = true;
						int counter = 1;
						for (IComponentHandle ch : c) {
							// Splits a long component list into several IN lists so that none
							// exceeds maxParmForInOperation. Because counter starts at 1, the
							// first list holds max-1 ids and each later list holds max. With max=3
							// and seven components: in (a, b) or in (c, d, e) or in (f, g).
							if (counter==maxParmForInOperation) {
								stmtQuery.append(") or ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(" in ("); //$NON-NLS-1$ //$NON-NLS-2$
								firstC = true;
								counter = 0;
							}
							counter++;
							if (firstC) {
								firstC = false;
							} else {
								stmtQuery.append(", "); //$NON-NLS-1$
							}
							stmtQuery.append("'").append(ch.getItemId().getUuidValue()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						stmtQuery.append(")"); //$NON-NLS-1$
					}
					stmtQuery.append(")"); //$NON-NLS-1$
				}
				if (!lockingPerTable) {
					stmtQuery.append(" for update of ").append(COMPONENT_ENTRY_ITEM_ID_COL); //$NON-NLS-1$
					if (needsIsolationLevelChangeForLocking) {
						stmtQuery.append(" with rs"); //$NON-NLS-1$
						if (needsLockStatementToLock) {
							stmtQuery.append(" use and keep update locks"); //$NON-NLS-1$
						}						
					}
				}
				// first stays true when every entry had an empty component list. The statement
				// would then end in a bare "where", so it is not run.
				if (!first) {
					try {
						// now finally run the locking query
						IDbProvider provider = txMediator.getProvider();
						Connection conn = txMediator.getTxConnection();
						Statement stmt = conn.createStatement();
						try {
							ResultSet rs = stmt.executeQuery(stmtQuery.toString());
							try {
								while (rs.next()) {
									String id = rs.getString(1);
									// Rows for entries modified in context were already reported
									// from the context, so they are skipped here.
									// processedComponentEntries also holds the ids of deleted
									// entries, whose map values are null. Only entries locked by
									// this query are recorded in lockedItems.
									if (!processedComponentEntries.contains(id)) {
										lockedItems.add(id);

										String componentId;
										String workspaceId;
										if (componentsLocked == null && historyGraphNodesLocked == null) {
											componentId = null;
											workspaceId = null;
										} else {
											componentId = rs.getString(2);
											workspaceId = rs.getString(3);
										}
										
										if (componentsLocked != null) {
											IComponentHandle cmp = (IComponentHandle) handles.get(componentId);
											if (cmp == null) {
												cmp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentId), null);
												handles.put(componentId, cmp);
											}								
											IWorkspaceHandle ws = (IWorkspaceHandle) handles.get(workspaceId);
											if (ws == null) {
												ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceId), null);
												handles.put(workspaceId, ws);
											}
											Collection<IComponentHandle> cL = (Collection<IComponentHandle>) componentsLocked.get(ws);
											if (cL == null) {
												cL = new ArrayList<IComponentHandle>();
												componentsLocked.put(ws, cL);
											}
											cL.add(cmp);
										}
										if (historyGraphNodesLocked != null) {
											UUID wsId = UUID.valueOf(workspaceId);
											UUID cmpId = UUID.valueOf(componentId);
											Map<UUID, String> cL = historyGraphNodesLocked.get(wsId);
											if (cL == null) {
												cL = new HashMap<UUID, String>();
												historyGraphNodesLocked.put(wsId, cL);
											}
											// The history graph node is converted through the
											// provider before it is handed out.
											cL.put(cmpId, provider.convertOutputStringData(rs.getString(4)));
										}
									}
								}
								// Closing and nulling here makes the finally block skip a second
								// close. Close failures in the finally are only logged, so they
								// cannot hide the exception already in flight.
								rs.close();
								rs = null;
							} finally {
								if (rs != null) {
									try {
										rs.close();
									} catch (SQLException ex) {
										serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
									}
								}
							}
							stmt.close();
							stmt = null;
						} finally {
							if (stmt != null) {
								try {
									stmt.close();
								} catch (SQLException ex) {
									serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
								}
							}
						}
					} catch (SQLException ex) {
						serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
						InternalRepositoryException cause = new InternalRepositoryException("Exception for query \""+stmtQuery.toString()+"\"", ex); //$NON-NLS-1$ //$NON-NLS-2$
						// A retryable SQL failure is reported as a lock timeout. Any other failure
						// is thrown as an internal exception that carries the query text.
						if (txMediator.getProvider().isRetryable(ex)) {
							throw createLockTimeoutException(cause);
						}
						throw cause;
					}
				}
			}
		}
	}	
	
	/**
	 * The following algorithm is used to lock the workspaces:
	 * 
	 * -> we determine whether the workspace has already been locked
	 * in which case we don't lock it again, if this is the case, we add it to the list of locked items as a convenience
	 * and continue
	 * -> if not, then we have to lock it
	 */
	protected void lockWorkspaces(Collection<IWorkspaceHandle> workspacesToLock, Collection<IWorkspaceHandle> locked) throws TeamRepositoryException {
		if (workspacesToLock == null || workspacesToLock.isEmpty()) {
			// don't attempt to lock this, it's empty anyways
		} else {
			// Same filtering as for change sets: workspaces already locked in this transaction
			// skip the query.
			if (!lockedItems.isEmpty()) {
				List<IWorkspaceHandle> toLock = new ArrayList<IWorkspaceHandle>(workspacesToLock.size());
				for (IWorkspaceHandle h : workspacesToLock) {
					if (lockedItems.contains(h.getItemId().getUuidValue())) {
						if (locked != null) {
							locked.add(h);
						}
					} else {
						toLock.add(h);
					}
				}
				workspacesToLock = toLock;
			}			
			if (!workspacesToLock.isEmpty()) {
			
				int size = workspacesToLock.size();		
				if (size==0) {				
					// no need to, 
				} else {
					StringBuilder preStmtBuilder = new StringBuilder(32);
					preStmtBuilder.append("select"); //$NON-NLS-1$
					preStmtBuilder.append("\tw.").append(WORKSPACE_ITEM_ID_COL).append(" from ").append(WORKSPACE_TABLE).append(" w ");  //$NON-NLS-1$ //$NON-NLS-2$
					if (lockingPerTable) {
						preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) "); //$NON-NLS-1$
					}
					preStmtBuilder.append("where").append("\tw.").append(WORKSPACE_ITEM_ID_COL).append(" in "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					String preStmt = preStmtBuilder.toString();					

					StringBuilder postStmtBuilder = new StringBuilder(16);
					if (!lockingPerTable) {
						postStmtBuilder.append(" for update of ").append(WORKSPACE_ITEM_ID_COL); //$NON-NLS-1$
						if (needsIsolationLevelChangeForLocking) {
							postStmtBuilder.append(" with rs"); //$NON-NLS-1$
							if (needsLockStatementToLock) {
								postStmtBuilder.append(" use and keep update locks"); //$NON-NLS-1$
							}											
						}
					}
					String postStmt = postStmtBuilder.toString();									
					
					int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
					LockingHandler<IWorkspaceHandle> handler = new LockingHandler<IWorkspaceHandle>(preStmt, postStmt, maxParmForInOperation) {
						
						@Override
						protected IWorkspaceHandle createHandle(UUID id) {
							return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(id, null);
						}
					};
					
					handler.lock(txMediator, workspacesToLock, locked);				
					
				}
			}	
		}
		
	}

	/**
	 * Only these four handle types are recorded; other handles are ignored. Ids are stored as UUID
	 * strings with no type, which is the form the lock methods look up.
	 */
	protected void addLock(IItemHandle h) {
		if (h instanceof ComponentEntryHandle) {
			lockedItems.add(h.getItemId().getUuidValue());
		} else if (h instanceof WorkspaceHandle) {
			lockedItems.add(h.getItemId().getUuidValue());
		} else if (h instanceof ContributorSCMRecordHandle) {
			lockedItems.add(h.getItemId().getUuidValue());
		} else if (h instanceof ChangeSetHandle) {
			lockedItems.add(h.getItemId().getUuidValue());
		}
	}

	@Override
	protected void addNewInitializedItem(ManagedItem item) {
		super.addNewInitializedItem(item);
		// New items are recorded as modified in context and as locked, so later lock requests for
		// them skip the database.
		item.setContextId(IContext.APPLICATION_MANAGED);
		addToModified(item, itemsModifiedInContext);
		addLock(item);
	}

	@Override
	public void removeFromCache(IItemHandle handle) {
		super.removeFromCache(handle);
		ICachePropertiesService cps = service(ICachePropertiesService.class);
		try {
			cps.clearCaches(service(IInternalTransactionService.class).getCurrentTransactionStatus());
		} catch (TeamRepositoryException e) {
			// removeFromCache declares no checked exception, so the failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
	

	@Override
	public void forgetNewItem(IItemHandle item) throws TeamRepositoryException {
		super.forgetNewItem(item);
		addToModifiedDeletion(item, itemsModifiedInContext, true);
	}
	

	/**
	 * Checks, whether the given monitor is cancelled or not.
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public void checkCancelled(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		ScmProgressMonitor.checkCancelled(serviceCalled.getService(IRepositoryItemService.class), monitor);
	}

	/**
	 * this method is used to retrieve the items of the given type that have been modified
	 * 
	 * this merges everything modified in this transaction
	 * with everything modified in context
	 * 
	 * @param type
	 * @return
	 */
	public Map<UUID, ? extends IItemHandle> getModifiedItems(IItemType type) {
		Map<UUID, ? extends IItemHandle> context = getItemsModifiedInContext(type);	
		Map<UUID, IItem> modified = itemsModifiedInTransaction.get(type);
		if (modified == null) {
			// The result is an unmodifiable view or the context map itself, except in the merge
			// case, which returns a new map. Callers must not write to it.
			return context;
		} else if (context.isEmpty()) {
			return Collections.unmodifiableMap(modified);
		} else {
			// For example, 6 context and 3 transaction entries give a requested capacity of 12.
			// HashMap rounds this to 16 buckets with a threshold of 12, so all 9 entries fit
			// without a resize.
			Map<UUID, IItemHandle> inContext = new HashMap<UUID, IItemHandle>((int) ((context.size()+modified.size())/.75)); // guarantees at most one resize operation
			inContext.putAll(modified);
			// Context entries are put last, so for the same id the context item wins over the
			// transaction item.
			inContext.putAll(context);
			return inContext;
		}
	}

}
