package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.Merger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("restriction")
public class ScmTransactionContext extends RepositoryTransactionContext {

    private final IRdbRepositoryDataMediator txMediator;
	
    private boolean ranLock;
    
    // ids of the items already locked in this transaction
    private final Set<String> lockedItems = new HashSet<String>();
    // constants for table / column names
    private final String CONTRIBUTOR_RECORD_IDENTITIES_TABLE;
    private final String CONTRIBUTOR_RECORD_IDENTITIES_ID_COL;
    private final String CONTRIBUTOR_SUSPEND_RECORD_TABLE;
    private final String CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL;
    private final boolean needsIsolationLevelChangeForLocking;
    private final boolean needsLockStatementToLock;
    
    /**
     * This picks between a table-hint lock and a FOR UPDATE lock in the generated select
     * statements.
     */
    private final boolean lockingPerTable;

	@SuppressWarnings("unchecked")
	protected <T extends IItemHandle> void lockAndVerify(Collection<T> _items, Collection<T> _locked) throws TeamRepositoryException {
		if (_items == null || _items.size() == 0)
			return;

		// The item type is read from the first element only. Every element must share it, or the
		// dispatch below picks the wrong locker. An unknown type throws IllegalArgumentException.
		final IItemType itemType = _items.iterator().next().getItemType();

		// set of items we still need to acquire lock on
		Map<UUID, T> toAcquire = new HashMap<UUID, T>();
		// Items are keyed by item id, so duplicate handles for one item are requested once.
		for (T item : _items) 
			toAcquire.put(item.getItemId(), item);

		// these are temporary receptacles for the items we have managed
		// to lock at any point int time in the current retry loop.
		List<T> received = new ArrayList<T>(_items.size());

		// There are at most three lock rounds, and each round asks only for items still missing.
		// The map's live values view is passed, so it must not be changed while the lock call
		// runs.
		for(int ii = 0; ii < 3 && toAcquire.size() > 0; ii++){			
			if(IWorkspace.ITEM_TYPE.equals(itemType))
				lockWorkspaces((Collection<IWorkspaceHandle>)toAcquire.values(), (Collection<IWorkspaceHandle>)received);
			else if(IContributor.ITEM_TYPE.equals(itemType))
				lockContributors((Collection<IContributorHandle>)toAcquire.values(), (Collection<IContributorHandle>)received);
			else if(IChangeSet.ITEM_TYPE.equals(itemType))
				lockChangeSets((Collection<IChangeSetHandle>)toAcquire.values(), (Collection<IChangeSetHandle>)received);
			else if(ScmPackage.eINSTANCE.getContributorSCMRecord().getName().equals(itemType.getName()) && "com.ibm.team.scm".equals(itemType.getNamespaceURI()))
				lockContributorRecords((Collection<ContributorSCMRecordHandle>)toAcquire.values(), (Collection<ContributorSCMRecordHandle>)received);
			else
				throw new IllegalArgumentException();
			
			// Items locked on every round are reported, so _locked grows across retries.
			if(_locked != null) // return info on which items we successfully locked
				_locked.addAll(received);
			
			// The sizes are compared, not the ids. When every remaining item came back, the map is
			// cleared. Otherwise only the received ids are removed. For example, 5 requested and 3
			// locked leaves 2 for the next round, and 2 of 2 locked on that round ends the loop.
			if (received.size() != toAcquire.size() ){ // keep only the items that are still missing
				for (T t : received)
					toAcquire.remove(t.getItemId());				
				received.clear();
			}
			else
				toAcquire.clear();
		}
		// Anything not locked after three rounds is reported as not found, not as a lock failure.
		if (toAcquire.size() > 0) {
			// items still not locked after the retries are treated as not found
			throw new ItemNotFoundException(Messages.getString("ScmTransactionContext.4"));
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void lockAndVerifyComponents(Map<IWorkspaceHandle, Collection<IComponentHandle>> components, Map<IWorkspaceHandle, Collection<IComponentHandle>> _retWorkspacesAndComponents, Map<UUID, Map<UUID, String>> _retHistoryGraphNodesHandles) throws TeamRepositoryException {
			
		if(components == null || components.isEmpty())
			return;	
		
		// This maps an item id to the first handle seen for it. Every later lookup then uses that
		// same handle object as the key in toAcquire and in the results, even when callers pass
		// several handle instances for one item.
		Map<UUID, IItemHandle> handles = new HashMap<UUID, IItemHandle>();
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toAcquire = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
		
		for(Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> e : components.entrySet()) {
			IWorkspaceHandle workspace = e.getKey();
			if(handles.containsKey(workspace.getItemId())) {
				workspace = (IWorkspaceHandle)handles.get(workspace.getItemId());
			} else {
				handles.put(workspace.getItemId(), workspace);
			}
			
			Collection<IComponentHandle> comps = e.getValue();
			// A null component collection means all components of the workspace. An empty
			// collection adds nothing, so that workspace is not locked at all.
			if(comps == null) {
				toAcquire.put(workspace, null);
			} else if(comps.size() > 0) {
				Set<IComponentHandle> cs = (Set<IComponentHandle>)toAcquire.get(workspace);
				if(cs == null) {
					cs = new HashSet<IComponentHandle>();
					toAcquire.put(workspace, cs);
				}
				for(IComponentHandle component : comps) {
					if(handles.containsKey(component.getItemId())) {
						cs.add((IComponentHandle)handles.get(component.getItemId()));
					} else {
						cs.add(component);
						handles.put(component.getItemId(), component);
					}
				}
			}
		}
		
		
		Map<IWorkspaceHandle, Collection<IComponentHandle>> receivedComponents = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>(); 
		Map<UUID, Map<UUID, String>> receivedHistoryGraphNodes = null;
		if(_retHistoryGraphNodesHandles != null)
			receivedHistoryGraphNodes = new HashMap<UUID, Map<UUID, String>>();
		
		for(int ii = 0; ii < 3 && toAcquire.size() > 0; ii++) {			
			lockComponents(toAcquire, receivedComponents, receivedHistoryGraphNodes);
		
			for(Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> e : receivedComponents.entrySet()) {
				final IWorkspaceHandle workspace = (IWorkspaceHandle)handles.get(e.getKey().getItemId());
				final Collection<IComponentHandle> cs = e.getValue();
				// The cast holds because a non-null value in toAcquire is always the HashSet made
				// below.
				final Set<IComponentHandle> requestedComponents = (Set<IComponentHandle>)toAcquire.get(workspace);
				if(requestedComponents != null) {
					for (IComponentHandle c : cs) {
						requestedComponents.remove(handles.get(c.getItemId()));
					}
					if (requestedComponents.size() == 0)
						toAcquire.remove(workspace);
				} else {
					toAcquire.remove(workspace);
				}
			
				if(_retWorkspacesAndComponents != null) {
					Collection<IComponentHandle> resultComponents = _retWorkspacesAndComponents.get(workspace);
					if(resultComponents == null) {
						resultComponents = new ArrayList<IComponentHandle>();
						_retWorkspacesAndComponents.put(workspace, resultComponents);
					}
					resultComponents.addAll(cs);
				}
			}
			
			receivedComponents.clear();
			
			if(_retHistoryGraphNodesHandles != null) {
				for(Map.Entry<UUID, Map<UUID, String>> e : receivedHistoryGraphNodes.entrySet()) {
					final UUID workspaceId = e.getKey();
					final Map<UUID, String> changes = e.getValue();
					Map<UUID, String> resultHandles = _retHistoryGraphNodesHandles.get(workspaceId);
					if(resultHandles == null) {
						resultHandles = new HashMap<UUID, String>();
						_retHistoryGraphNodesHandles.put(workspaceId, resultHandles);
					}
					resultHandles.putAll(changes);
				}
				
				receivedHistoryGraphNodes.clear();
			}
		}
		
		// Only workspaces with named components still missing raise an error. A workspace
		// requested with null that was never received is dropped quietly.
		if (toAcquire.size() > 0) {
			// components still not locked after the retries are treated as not in the workspace
			for(Collection<IComponentHandle> entry : toAcquire.values()) {
				if(entry != null && entry.size() > 0) {
					throw new ComponentNotInWorkspaceException(Messages.getString("ScmTransactionContext.3"));
				}
			}
		}
	}
	
	
	/* 
	 * Acquires all the locks of the transaction; may only be called once.
	 * Locks that could not be acquired are retried up to three times.
	 */
	public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> workspacesAndComponents, Map<IWorkspaceHandle, Collection<IComponentHandle>> allActiveChangesets, Collection<IChangeSetHandle> changeSets, 
			Collection<IWorkspaceHandle> _retWorkspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> _retWorkspacesAndComponents, List<? extends IContributorHandle> contributors) throws TeamRepositoryException {
		// A transaction takes its locks once. A second call is logged and then rejected.
		if (ranLock) {
		    IllegalStateException ise = new IllegalStateException("Can only acquire once");
		    getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		ranLock = true;
		
		// The order is workspaces, then components, then contributor records, then change sets.
		// Active change sets can only be found after their components' history nodes are locked.
		lockAndVerify(workspaces, _retWorkspaces);
		
		Map<UUID, Map<UUID, String>> historyGraphNodesHandles = null;
    	// History node handles are collected only when active change sets are wanted. A null map
    	// makes the component locker skip them.
    	if(allActiveChangesets != null && !allActiveChangesets.isEmpty()) {
    		historyGraphNodesHandles = new HashMap<UUID, Map<UUID, String>>();
    	}

        lockAndVerifyComponents(workspacesAndComponents, _retWorkspacesAndComponents, historyGraphNodesHandles);

        if(contributors != null && !contributors.isEmpty()) {
        	lockContributorSCMRecord(contributors);
        }
		
    	if(historyGraphNodesHandles != null && !historyGraphNodesHandles.isEmpty()) {
    		// cm is reused across workspaces. It is always empty again after a check passes,
    		// because a non-empty set throws.
    		Set<UUID> cm = new HashSet<UUID>();
    		List<IChangeSetHandle> activeChangeSets = new ArrayList<IChangeSetHandle>();
    		for(Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> entry : allActiveChangesets.entrySet()) {
    			final IWorkspaceHandle ws = entry.getKey();
    			// Active change sets may be asked for only in workspaces whose components are also
    			// being locked.
    			if(!workspacesAndComponents.containsKey(ws)) {
    			    IllegalStateException ise = new IllegalStateException("Cannot lock active changesets for components that we are not locking");
    			    getLog().error(LogMessageUtil.getISEMessage(), ise);
    			    throw ise;
    			}
    			final Map<UUID, String> locked = historyGraphNodesHandles.get(ws.getItemId());
    			final Collection<IComponentHandle> locking = workspacesAndComponents.get(ws); // components to be locked in the workspace or null for all components
    			final Collection<IComponentHandle> c = entry.getValue(); // components for which we want all the active changesets
    			
    			// A null locking collection means the whole workspace is locked, so every
    			// component is covered and no check is needed.
    			if(locking != null && c != null && !c.isEmpty()) { // verify that all components in active changesets are locked
	    			for(IComponentHandle ch : c) {
	    				cm.add(ch.getItemId());
	    			}
	    			for(IComponentHandle ch : locking) {
	    				cm.remove(ch.getItemId());
	    			}
	    			if(!cm.isEmpty()) {
	    			    IllegalStateException ise = new IllegalStateException("Cannot lock active changesets for components that we are not locking");
	    			    getLog().error(LogMessageUtil.getISEMessage(), ise);
	    			    throw ise;
	    			}
    			}
    			
    			if(locked == null || locked.isEmpty())
    				continue;
    			
    			if(c == null) {
    				// all the active changesets from all the components
    				for(String hgn : locked.values()) {
    					Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(hgn);
    					try {
	    					// Walking stops at the first node with no active change set, so only
	    					// the leading run of active nodes is collected.
	    					while(iterator.hasNext(5)) {
	    						HistoryGraphNode node = iterator.next(5);
	    						if(node.containsActiveChangeSet()) {
	    							activeChangeSets.add(node.getChangeSetHandle());
	    						} else {
	    							break;
	    						}
	    					}
    					} finally {
    						iterator.close();
    					}
    				}
    			} else {
    				for(IComponentHandle componentHandle : c) {
    					final String componentEntryHGN = locked.get(componentHandle.getItemId());
    					if(componentEntryHGN == null)
    						continue;
    					Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(componentEntryHGN);
    					try {
	    					while(iterator.hasNext(5)) {
	    						HistoryGraphNode node = iterator.next(5);
	    						if(node.containsActiveChangeSet()) {
	    							activeChangeSets.add(node.getChangeSetHandle());
	    						} else {
	    							break;
	    						}
	    					}
    					} finally {
    						iterator.close();
    					}
    				}
    			}
    		}
    		if(!activeChangeSets.isEmpty()) {
    			if(changeSets == null || changeSets.isEmpty()) {
    				changeSets = activeChangeSets;
    			} else {
    				// The caller's collection is copied rather than extended.
    				changeSets = new ArrayList<IChangeSetHandle>(changeSets);
    				changeSets.addAll(activeChangeSets);
    			}
    		}
    	}


		lockAndVerify(changeSets, null);
	}

	@Override
	public void initAndAddNewItem(ManagedItem item) throws TeamRepositoryException {
		if(item instanceof ContributorSCMRecord) {
			ContributorSCMRecord record = (ContributorSCMRecord) item;
			if (record.getContributor() == null) {
			    IllegalStateException ise = new IllegalStateException("Cannot initNew a contributor scm record without a contributor being set");
			    getLog().error(LogMessageUtil.getISEMessage(), ise);    
				throw ise;
			}
			// The record may be created only while this transaction holds the contributor's lock,
			// matched by the id's string value.
			if (!lockedItems.contains(record.getContributor().getItemId().getUuidValue())) {
			    IllegalStateException ise = new IllegalStateException("Trying to create contributor scm record without holding a lock on the contributor");
			    getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise;
			}
		}
		super.initAndAddNewItem(item);
		// The context id is set after the superclass init, so it is the value the item keeps.
		item.setContextId(IContext.APPLICATION_MANAGED);
	}

	/**
	 * Contributors with no record are locked first. Only then can their record be created under
	 * that lock, which initAndAddNewItem requires.
	 */
	protected void lockContributorSCMRecord(List<? extends IContributorHandle> lockContributors) throws TeamRepositoryException {
		// first lock the actual contributors, in case records have to be created as well
		List<IContributorHandle> contributors = new ArrayList<IContributorHandle>();
		List<ContributorSCMRecordHandle> contribRecords = new ArrayList<ContributorSCMRecordHandle>();
		
		for(IContributorHandle contributor : lockContributors) {
			ContributorSCMRecordHandle csr = getContributorRecord(contributor.getItemId());
			if(csr == null) {
				contributors.add(contributor);
			} else {
				contribRecords.add(csr);
			}
		}
		
		if(!contributors.isEmpty()) {
			lockAndVerify(contributors, null);
			for(IContributorHandle contributor : contributors) {
				// The record is looked up again after the lock, because it may have been created
				// before the lock was taken. Newly created records are not added to contribRecords
				// and are not locked by query.
				ContributorSCMRecordHandle csr = getContributorRecord(contributor.getItemId());
				if(csr == null) {
					ContributorSCMRecord rec = ScmFactory.eINSTANCE.createContributorSCMRecord();
					rec.setContributor(contributor);
					initAndAddNewItem(rec);
					final long zero = 1;
					rec.setContributor(contributor);
					rec.setSuspendTime(zero);
					rec.setLockTime(zero);
					rec.setPendingTime(zero);
					csr = rec;
				} else {
					contribRecords.add(csr);
				}
			}
		}
		
		if(!contribRecords.isEmpty()) {
			lockAndVerify(contribRecords, null);
		}
	}
	
	protected void lockContributorRecords(Collection<ContributorSCMRecordHandle> csrs, Collection<ContributorSCMRecordHandle> locked) throws TeamRepositoryException {
		// Ids already locked here are not queried again. They are still reported as locked when
		// locked is non-null.
		if (!lockedItems.isEmpty()){
			List<ContributorSCMRecordHandle> reduced = new ArrayList<ContributorSCMRecordHandle>();
			for (ContributorSCMRecordHandle csr : csrs) {
				if (!lockedItems.contains(csr.getItemId().getUuidValue()))
					reduced.add(csr);
				else if (locked != null)
					locked.add(csr);
			}
			if (reduced.isEmpty())
				return;
			csrs = reduced;
		} // else no reduction needed since there is nothing to filter out
		if (!csrs.isEmpty()) {
			// The handler supplies the id list after the trailing " in ". postStmt, if not empty,
			// comes after it.
			StringBuilder preStmtBuilder = new StringBuilder("select w."); //$NON-NLS-1$
			preStmtBuilder.append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL).append(" from ") //$NON-NLS-1$
					.append(CONTRIBUTOR_SUSPEND_RECORD_TABLE).append(" w "); //$NON-NLS-1$
			// In per-table locking, row update locks are asked for with a table hint. Otherwise a
			// FOR UPDATE clause is used, with an optional read-stability and keep-update-locks
			// suffix where the database needs it.
			if (lockingPerTable )
				preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			
			preStmtBuilder.append("where w.") //$NON-NLS-1$
					.append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL).append(" in "); //$NON-NLS-1$
			String preStmt = preStmtBuilder.toString();
			
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
				postStmtBuilder.append(" for update of ").append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL); //$NON-NLS-1$
				if (needsIsolationLevelChangeForLocking) {
					postStmtBuilder.append(" with rs"); //$NON-NLS-1$
					if (needsLockStatementToLock)
						postStmtBuilder.append(" use and keep update locks"); //$NON-NLS-1$
				}
			}
			String postStmt = postStmtBuilder.toString();
			
			// The query service's limit on IN-list parameters is passed to the handler.
			int maxParmForInOperation = service( IScmQueryService.class ).getMaxParmForInOperation();
			LockingHandler<ContributorSCMRecordHandle> handler = new LockingHandler<ContributorSCMRecordHandle>(preStmt, postStmt, maxParmForInOperation){
				@Override
				protected IItemHandle createHandle(UUID id) {
					ContributorSCMRecordHandle csr = ScmFactory.eINSTANCE.createContributorSCMRecordHandle();
					csr.setItemId(id);
					return csr;
				}
			};
			handler.lock(txMediator, csrs, locked);
		}
	}	
	
	protected void lockContributors(Collection<IContributorHandle> contributorsToLock, Collection<IContributorHandle> locked) throws TeamRepositoryException {
		if (contributorsToLock == null || contributorsToLock.isEmpty())
			return;
		// reduce the set of items to watch on from the ones already locked
		if (!lockedItems.isEmpty()) {
			List<IContributorHandle> toLock = new ArrayList<IContributorHandle>(contributorsToLock.size());
			for (IContributorHandle h : contributorsToLock) {
				if (!lockedItems.contains(h.getItemId().getUuidValue()))
					toLock.add(h);
				else
					locked.add(h);
			}
			contributorsToLock = toLock;
		} // else no reduction needed since there is nothing to filter out
		
		if (!contributorsToLock.isEmpty()) {
			StringBuilder preStmtBuilder = new StringBuilder("select"); //$NON-NLS-1$
			preStmtBuilder.append("\tw.").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).append(" from ").append(CONTRIBUTOR_RECORD_IDENTITIES_TABLE).append(" w "); //$NON-NLS-1$ //$NON-NLS-2$
			if (lockingPerTable )
				preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			preStmtBuilder.append("where").append(" w.").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).append(" in "); //$NON-NLS-1$ //$NON-NLS-2$
			String preStmt = preStmtBuilder.toString();
			
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
			postStmtBuilder.append(" for update of ").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).toString(); //$NON-NLS-1$
			if (needsIsolationLevelChangeForLocking) {
				postStmtBuilder.append(" with rs"); //$NON-NLS-1$
				if (needsLockStatementToLock)
					postStmtBuilder.append(" use and keep update locks"); //$NON-NLS-1$
				}
			}
			String postStmt = postStmtBuilder.toString();
			
			int maxParmForInOperation = service( IScmQueryService.class ).getMaxParmForInOperation();
			LockingHandler<IContributorHandle> handler = new LockingHandler<IContributorHandle>(preStmt, postStmt, maxParmForInOperation){
				@Override
				protected IItemHandle createHandle(UUID id) {
					return IContributor.ITEM_TYPE.createItemHandle(id, null);
				}
			};
			handler.lock(txMediator, contributorsToLock, locked);
		}
	}
}
