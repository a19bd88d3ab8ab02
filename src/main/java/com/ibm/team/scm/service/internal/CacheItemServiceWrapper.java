/*
 * Wraps an IRepositoryItemService so that SCM lookup caches stay in step with saves and deletes
 * done inside a transaction. Almost every call is passed straight to the wrapped service.
 * saveItemInTxn and deleteItemInTxn first update four transactional caches taken from the SCM
 * metadata provider, then delegate, for ComponentOwner, ContributorSCMRecord and ComponentEntry
 * items. Cache writes use the current transaction status from RepositoryDatabase, so these two
 * methods must run inside a transaction. The plain save/delete variants, removeContentFromItem and
 * deleteHistory throw UnsupportedOperationException.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.WorkspaceComponentPair;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CancellationException;

public class CacheItemServiceWrapper implements IRepositoryItemService {
	
	/**
	 * The real service; each method here ends by delegating to it, after any cache update.
	 */
	protected final IRepositoryItemService svc;
	//ComponentOwner
	protected final ITransactionalCache<UUID,UUID,CacheQueryContext> componentToComponentOwner;
	//ContributorSCMRecord
	protected final ITransactionalCache<UUID,UUID,CacheQueryContext> contributorToContributorSCMRecord;
	//ComponentEntry
	protected final ITransactionalCache<UUID,TransactionalCollection<UUID>,CacheQueryContext> workspaceToComponentEntries;
	/**
	 * Maps a (workspace, component) pair to the id of its component entry; it is kept in step with
	 * workspaceToComponentEntries, which holds all entry ids of a workspace.
	 */
	protected final ITransactionalCache<WorkspaceComponentPair,UUID,CacheQueryContext> workspaceComponentToComponentEntry;
	
	
	public CacheItemServiceWrapper(IRepositoryItemService realService, IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException {
		this.svc = realService;
		// The provider registered for the "com.ibm.team.scm" package must be a
		// ScmVerticalMetadataProvider2, or this cast throws ClassCastException and the wrapper
		// cannot be built; the caches are the provider's own instances, not copies built here.
		ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2)cmpms.getProviderForPackage("com.ibm.team.scm");
		componentToComponentOwner = scmProvider.getComponentToComponentOwnerCache();
		contributorToContributorSCMRecord = scmProvider.getContributorToContributorSCMRecordCache();
		workspaceToComponentEntries = scmProvider.getWorkspaceToComponentEntriesCache();
		workspaceComponentToComponentEntry = scmProvider.getWorkspaceComponentToComponentEntryCache();
	}
	
	
	
	public void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException {
		this.svc.abortTxnIfModified(requiredItemState);
	}

	

	public void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException {
		// Rejected so that every delete goes through deleteItemInTxn, where the cache changes are
		// tied to the running transaction.
		throw new UnsupportedOperationException("Use deleteItemInTxn");
	}

	public void deleteItemInTxn(IItemHandle itemHandle) throws TeamRepositoryException {
		//implement invalidations
		if(itemHandle instanceof ComponentOwnerHandle){
			try {
				// The item is loaded before the delete because the cache key (the component id) is
				// read from the stored item, not from the handle.
				ComponentOwner owner = (ComponentOwner)svc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
				ITransactionStatus status = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
				// A null value records, within this transaction only, that the component no longer
				// has an owner.
				componentToComponentOwner.replaceInTxn(owner.getComponent().getItemId(), null, status);
				
			} catch (ItemNotFoundException e) {
				//ignore ... deleting something already deleted is ok
			}
		} else if(itemHandle instanceof ContributorSCMRecordHandle){
			try {
				ContributorSCMRecord csr = (ContributorSCMRecord)svc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
				ITransactionStatus status = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
				// Same pattern as for component owners: the contributor id now maps to no SCM
				// record.
				contributorToContributorSCMRecord.replaceInTxn(csr.getContributor().getItemId(), null, status);
			} catch (ItemNotFoundException e) {
				//ignore ... deleting something already deleted is ok
			}
		} else if (itemHandle instanceof ComponentEntryHandle){
			try {
				ComponentEntry ce = (ComponentEntry)svc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
				ITransactionStatus status = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
				UUID wsId = ce.getWorkspace().getItemId();
				UUID cmpId = ce.getComponent().getItemId();
				UUID ceID = ce.getItemId();
				// Drops the pair mapping first; the per-workspace collection is updated in the
				// loop below.
				workspaceComponentToComponentEntry.replaceInTxn(new WorkspaceComponentPair(wsId,cmpId), null, status); 	
				//now update the cache value
				do{
					// If the workspace's collection is cached and fully loaded, the entry id is
					// removed and the result stored back; if it is absent or still loading, the
					// key is invalidated so a later read reloads it. Example: workspace W cached
					// as {E1, E2}, deleting E2 stores {E1}.
					IFutureValue<TransactionalCollection<UUID>> f= workspaceToComponentEntries.getIfPresent(wsId,status);
					if(f!=null && f.isDone()){
						try {
							TransactionalCollection<UUID> entries = f.get();
							entries=entries.remove(ceID);
							workspaceToComponentEntries.replaceInTxn(wsId, entries, status);
							break;
						} catch (CancellationException e) {
							//re-loop ... will not occur
						} catch (InterruptedException e) {
							// An interrupt while reading the loaded value aborts the delete; the
							// wrapped service is not called.
							throw new InternalRepositoryException(e);
						}
					} else {
						// Invalidating rather than editing avoids racing with a load that has not
						// finished.
						workspaceToComponentEntries.invalidateInTxn(wsId, status);
						break;
					}
				} while(true);
			} catch (ItemNotFoundException e) {
				//ignore ... deleting something already deleted is ok
			}
		}
		// Reached for every handle type and also after ItemNotFoundException, so the delete itself
		// is never skipped.
		this.svc.deleteItemInTxn(itemHandle);
	}

	

	

	

	/**
	 * This method and the ones down to itemsModifiedInTxn only delegate; they neither read nor
	 * change the caches.
	 */
	public IAuditableHandle[] fetchAllStates(IAuditableHandle itemHandle)
			throws TeamRepositoryException {
		return this.svc.fetchAllStates(itemHandle);
	}

	

	public IItemQueryResult fetchDeletedItems(IItemType itemType,
			Timestamp deletedAfter, Timestamp deletedBefore)
			throws TeamRepositoryException {
		return this.svc.fetchDeletedItems(itemType, deletedAfter, deletedBefore);
	}

	public IItem fetchItem(IItemHandle itemHandle, String[] properties)
			throws TeamRepositoryException {
		return this.svc.fetchItem(itemHandle, properties);
	}

	

	public IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties)
			throws TeamRepositoryException {
		return this.svc.fetchItems(itemHandles, properties);
	}

	public IFetchResult fetchItemsPermissionAware(IItemHandle[] itemHandles,
			String[] properties) throws TeamRepositoryException {
		return this.svc.fetchItemsPermissionAware(itemHandles, properties);
	}

	
	public IAuditable fetchState(IAuditableHandle itemStateHandle,
			String[] properties) throws TeamRepositoryException {
		return this.svc.fetchState(itemStateHandle, properties);
	}

	public IAuditable[] fetchStates(IAuditableHandle[] itemStateHandles,
			String[] properties) throws TeamRepositoryException {
		return this.svc.fetchStates(itemStateHandles, properties);
	}

	public IItem[] fetchStates2(IItemHandle[] itemStateHandles,
			String[] properties) throws TeamRepositoryException {
		return this.svc.fetchStates2(itemStateHandles, properties);
	}

	public IFetchResult fetchStatesPermissionAware(
			IAuditableHandle[] itemStateHandles, String[] properties)
			throws TeamRepositoryException {
		return this.svc.fetchStatesPermissionAware(itemStateHandles, properties);
	}

	public IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException {
		return this.svc.getRepositoryRoot();
	}

	public boolean itemExists(IItemHandle itemHandle)
			throws TeamRepositoryException {
		return this.svc.itemExists(itemHandle);
	}

	
	public void itemsModifiedInTxn(Object filter, List<IItemHandle> itemsSaved,
			List<IItemHandle> itemsDeleted) throws TeamRepositoryException {
		this.svc.itemsModifiedInTxn(filter, itemsSaved, itemsDeleted);
	}
	

	public <T extends IManagedItem> T removeContentFromItem(T itemWorkingCopy,
			IContent content) throws TeamRepositoryException {
		// Not supported by this wrapper; callers get UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	
	public <T extends IManagedItem> T saveItem(T itemWorkingCopy)
			throws TeamRepositoryException {
		// Rejected for the same reason as deleteItem: only the in-transaction save updates the
		// caches.
		throw new UnsupportedOperationException("Use saveItemInTxn");
	}

	public IItemHandle saveItemInTxn(IItem workingCopy)
			throws TeamRepositoryException {
		// The working copy is tested against the handle types to pick which cache to update; the
		// cache is written before the save is delegated.
		if(workingCopy instanceof ComponentOwnerHandle){
			ComponentOwner owner = (ComponentOwner)workingCopy;
			ITransactionStatus status = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
			// Maps the component id to this owner's item id. Example: saving owner O for component
			// C makes a lookup of C return O within this transaction.
			componentToComponentOwner.replaceInTxn(owner.getComponent().getItemId(), owner.getItemId(), status);
		} else if(workingCopy instanceof ContributorSCMRecordHandle){
			ContributorSCMRecord csr = (ContributorSCMRecord)workingCopy;
			ITransactionStatus status = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
			// Maps the contributor id to this SCM record's item id.
			contributorToContributorSCMRecord.replaceInTxn(csr.getContributor().getItemId(), csr.getItemId(), status);
		} else if(workingCopy instanceof ComponentEntryHandle){
			ComponentEntry ce = (ComponentEntry)workingCopy;
			ITransactionStatus status = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
			UUID wsId = ce.getWorkspace().getItemId();
			UUID cmpId = ce.getComponent().getItemId();
			UUID ceId = ce.getItemId();
			// Points the (workspace, component) pair at the saved entry, replacing any earlier
			// entry for that pair.
			workspaceComponentToComponentEntry.replaceInTxn(new WorkspaceComponentPair(wsId,cmpId), ceId, status);
			//now update the cache value
			do{
				IFutureValue<TransactionalCollection<UUID>> f= workspaceToComponentEntries.getIfPresent(wsId,status);
				if(f!=null && f.isDone()){
					try {
						TransactionalCollection<UUID> entries = f.get();
						// Mirrors the delete path: the new entry id is added to a loaded
						// collection, otherwise the workspace key is invalidated below.
						entries=entries.add(ceId);
						workspaceToComponentEntries.replaceInTxn(wsId, entries, status);
						break;
					} catch (CancellationException e) {
						//re-loop ... will not occur
					} catch (InterruptedException e) {
						// An interrupt here aborts the save before the wrapped service is called.
						throw new InternalRepositoryException(e);
					}
				} else {
					workspaceToComponentEntries.invalidateInTxn(wsId, status);
					break;
				}
			} while(true);
		}
		// The handle returned is whatever the wrapped service returns; the cache writes above are
		// made before the save runs.
		return this.svc.saveItemInTxn(workingCopy);
	}

	
	public List<IItemHandle> statesSavedInTxn() throws TeamRepositoryException {
		return this.svc.statesSavedInTxn();
	}


	/**
	 * History deletion is not offered through this wrapper.
	 */
	public IAuditable deleteHistory(IAuditableHandle auditableHandle) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

}
