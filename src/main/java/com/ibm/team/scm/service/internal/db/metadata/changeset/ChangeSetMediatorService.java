/*
 * Intercepts change-set saves, imports and updates before passing them to the wrapped mediator
 * service, and records which components each versionable state belongs to and which items are
 * undone. The state-to-component mapping is written through the helper and mirrored in a
 * transactional cache keyed by state id, whose values are collections of component ids.
 * getComponentsForStates reads that cache and merges in change sets modified in the current
 * transaction. The import path keeps a single volatile record of the undone items already written
 * for the change set being imported, so repeated imports of one change set do not insert the same
 * undone rows twice.
 */
package com.ibm.team.scm.service.internal.db.metadata.changeset;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.service.internal.caches.CollectionUUIDSerializer;
import com.ibm.team.scm.service.internal.caches.GenericTransactionalCollectionCacheProvider;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.caches.TransactionalCacheWrapper;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ChangeSetMediatorService extends MediatorServiceDelegator implements IChangeSetMediatorService
{
	/**
	 * With fewer state ids than this, updateQueryTable inserts every record without first reading
	 * the cache to find the ones that already exist.
	 */
	private static final int STATE_THRESHOLD = 10; // avoid multiquery when dealing with less than this many id's

	private final ChangeSetMediatorHelper helper;
	private final IComponentMetadataProviderManagerService cmpms;
	private final ITransactionalCache<UUID, TransactionalCollection<UUID>, Connection> cache;

    /**
     * Holds at most one record, for the last change set imported; importItem replaces the whole
     * object rather than mutating it, so readers see either the old set or the new one.
     */
    private volatile UndoneItemCache undoneItemCache = null;

    /**
     * Snapshot of the item ids already written as undone for one change set within one transaction
     * status.
     */
    private static class UndoneItemCache {
        private final ChangeSet currentCS;
    	private final HashSet<UUID> currentCSItemsUndone;
    	private final ITransactionStatus txnStatus;

        public UndoneItemCache(final ChangeSet cs, final ITransactionStatus txnStatus) {
    		this.currentCS = cs;
    		this.currentCSItemsUndone = new HashSet<UUID>();
    		this.txnStatus = txnStatus;
    	}

        /**
         * Copy constructor that unions the earlier record's ids with toAdd; importItem publishes
         * the result as a fresh object instead of changing the shared one.
         */
        public UndoneItemCache(final UndoneItemCache undoneRecord, final Set<UUID> toAdd) {
        	this.currentCS = undoneRecord.getCurrentCS();
        	this.txnStatus = undoneRecord.getTxnStatus();
        	this.currentCSItemsUndone = new HashSet<UUID>();
        	this.currentCSItemsUndone.addAll(undoneRecord.getCurrentCSItemsUndone());
        	this.currentCSItemsUndone.addAll(toAdd);
        }

		public ChangeSet getCurrentCS() {
			return currentCS;
		}
		public HashSet<UUID> getCurrentCSItemsUndone() {
			return currentCSItemsUndone;
		}
		public ITransactionStatus getTxnStatus() {
			return txnStatus;
		}
    }

	public ChangeSetMediatorService(IComponentMetadataProviderManagerService cmpms, IMappingService ms,
			ICounterService counterSvc, IDistributedOperationService opSvc,
			ICachePropertiesService propSvc,
			IMediatorService realSvc) throws TeamRepositoryException {
		super(realSvc);
		this.cmpms = cmpms;
		this.helper = new ChangeSetMediatorHelper(this.cmpms, ms);
		// The policy and the provider are given the same cache name string, so both refer to the
		// same state cache.
		ComponentStatePolicy componentStatePolicy = new ComponentStatePolicy(counterSvc,
				"com.ibm.team.scm.component.state.cache", helper);
		// The raw cast adapts UUIDKeySerializer to the typed serializer that the provider expects.
		IDistributedMap.Serializer<UUID, String> keySrl =
			(IDistributedMap.Serializer) (new UUIDKeySerializer());
		IDistributedMap.Serializer<TransactionalCollection<UUID>, byte[]> valueSrl =
			new CollectionUUIDSerializer();
		cache = new TransactionalCacheWrapper<>(
				new GenericTransactionalCollectionCacheProvider<>(
						componentStatePolicy, opSvc, "com.ibm.team.scm.component.state.cache", keySrl, valueSrl),
						propSvc);
	}

	@Override
	public StateComponentRecord[] getComponentsForStates(Connection conn, IVersionableHandle[] states,
			PendingChangesCollector<IChangeSetHandle> inTxnChanges)
			throws TeamRepositoryException {
		// Null handles are skipped and duplicate state ids collapse, so the result has one record
		// per distinct non-null state, not one per input element.
		Set<UUID> stillNeeded = new HashSet<UUID>(states.length*4/3);
		for (IVersionableHandle s : states) {
			if (s == null)
				continue;
			stillNeeded.add(s.getStateId());
		}
		// Keeps the full requested set, because stillNeeded is emptied by the retry loop but is
		// still needed to size the result and to match augmentations.
		Set<UUID> orig = new HashSet<UUID>(stillNeeded);
		Map<UUID, TransactionalCollection<UUID>> resultMap = new HashMap<UUID, TransactionalCollection<UUID>>((int)(stillNeeded.size()/0.75));
		// Repeats until every key has resolved; a cancelled future leaves its key in stillNeeded
		// so it is requested again on the next pass.
		while (! stillNeeded.isEmpty()) {
			List<UUID> keys = new ArrayList<UUID>(stillNeeded);
			List<Future<TransactionalCollection<UUID>>> futures = cache.get(keys, conn,
					RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
			// The keys are iterated over a list copy because stillNeeded shrinks inside the loop;
			// the same list is passed to cache.get, so the futures follow its order.
			Iterator<UUID> keyItr = keys.iterator();
			Iterator<Future<TransactionalCollection<UUID>>> futureItr = futures.iterator();
			while (keyItr.hasNext()) {
				UUID key = keyItr.next();
				Future<TransactionalCollection<UUID>> future = futureItr.next();
				try {
					TransactionalCollection<UUID> collection = future.get();
					resultMap.put(key, collection);
					stillNeeded.remove(key);
				} catch (InterruptedException e) {
					throw new InternalRepositoryException(e);
				} catch (ExecutionException e) {
					// The cause is unwrapped so that callers see the failure from the cache load
					// rather than the executor's wrapper.
					throw new InternalRepositoryException(e.getCause());
				} catch (CancellationException e) {
					// Need to requery, we'll get it in the next loop iteration
				}
			}
		}
		// For each requested state that is an after state of a change set modified in this
		// transaction, that change set's component id is collected. Example: if state S is
		// requested and modified change set C in component K has an after state S, K is added to
		// S's record.
		Map<UUID, Set<UUID>> augmentations = new HashMap<UUID, Set<UUID>>();
		for (IChangeSetHandle cs : inTxnChanges.getModifiedItems()) {
			ChangeSet cset = (ChangeSet) cs;
			Map<UUID, UUID> after = makeAfterStateMap(cset);
			for (Map.Entry<UUID, UUID> entry : after.entrySet()) {
				UUID stateId = entry.getValue();
				if (orig.contains(stateId)) {
					// Oops, this corresponds to the after state of one of the changesets we have just modified
					Set<UUID> set = augmentations.get(stateId);
					if (set == null) {
						set = new HashSet<UUID>();
						augmentations.put(stateId, set);
					}
					set.add(cset.getComponent().getItemId());
				}
			}
		}
		// The array length equals the number of distinct requested ids, which matches resultMap's
		// size once the loop above has resolved them all; records come in HashMap order, not input
		// order.
		StateComponentRecord[] result = new StateComponentRecord[orig.size()];
		int i = 0;
		for (Map.Entry<UUID, TransactionalCollection<UUID>> e : resultMap.entrySet()) {
			UUID stateId = e.getKey();
			// Copies into a HashSet so augmentation ids that are already present are not
			// duplicated.
			Collection<UUID> elements = new HashSet<UUID>(e.getValue().elements());
			Set<UUID> augment = augmentations.get(stateId);
			if (augment != null)
				elements.addAll(augment);
			result[i++] = new StateComponentRecord(stateId, elements.toArray(
					new UUID[elements.size()]));
		}
		return result;
	}

	/**
	 * Collects the after states, plus the before and merge states when addBeforeStates is set, and
	 * records that the change set's component contains each one. New change sets, or small sets,
	 * skip the existence check.
	 */
	protected void updateQueryTable(Connection conn, ChangeSet changeSet,
			boolean addBeforeStates, boolean isNew) throws TeamRepositoryException {
		UUID componentId = changeSet.getComponent().getItemId();
		Set<UUID> stateIds = new HashSet<UUID>(changeSet.changes().size());
		for (Change change : changeSet.changes()) {
			if (change.getAfter() != null)
				stateIds.add(change.getAfter());
			if (addBeforeStates) {
				if (change.getBefore() != null)
					stateIds.add(change.getBefore());
				for (Object o : change.getMerges()) {
					MergeState ms = (MergeState)o;
					if (ms.getState() != null)
						stateIds.add(ms.getState());
				}
			}
		}
		IDbProvider provider = cmpms.getDbProvider();
		String compId = componentId.getUuidValue();
		if (isNew || stateIds.size() < STATE_THRESHOLD) {
			saveAllStateRecords(conn, changeSet, componentId, stateIds, provider, compId);
		} else {
			Set<UUID> alreadyExist = null;
			// The same list is passed to cache.get and indexed below, so results.get(i) belongs to
			// toQuery.get(i).
			List<UUID> toQuery = new ArrayList<UUID>(stateIds);
			List<Future<TransactionalCollection<UUID>>> results =
				cache.get(toQuery, conn,
						RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
			alreadyExist = new HashSet<UUID>(stateIds.size());
			for (int i = 0; i < toQuery.size(); i++) {
				UUID stateId = toQuery.get(i);
				Future<TransactionalCollection<UUID>> future = results.get(i);
				// A null future is treated as unknown, so that state id stays in stateIds and is
				// inserted.
				if (future != null) {
					TransactionalCollection<UUID> collection;
					try {
						collection = future.get();
					} catch (InterruptedException e) {
						throw new InternalRepositoryException(e);
					} catch (ExecutionException e) {
						throw new InternalRepositoryException(e);
					}
					if (collection.contains(componentId)) {
						alreadyExist.add(stateId);
					}
				}
			}
			// Only states whose cached collection lacks this component are written. Example: with
			// 12 states of which 3 already list the component, 9 records are inserted.
			stateIds.removeAll(alreadyExist);
			saveAllStateRecords(conn, changeSet, componentId, stateIds, provider, compId);
		}
	}

	protected void saveAllStateRecords(Connection conn, ChangeSet changeSet,
			UUID componentId, Set<UUID> stateIds, IDbProvider provider,
			String compId) throws TeamRepositoryException,
			InternalRepositoryException {
		// Each row insert is followed by a cache update for the same state, so the cache matches
		// the current transaction's writes.
		for (UUID stateId : stateIds) {
			helper.insertStateRecord(conn, provider, compId, stateId, changeSet);
			updateCache(componentId, stateId);
		}
	}

	/**
	 * If the state's collection is cached, the cache is given the collection that add returns, now
	 * including the component; if nothing is cached, the entry is invalidated within the
	 * transaction so that a later read loads it from the database.
	 */
	private void updateCache(UUID componentId, UUID stateId) throws TeamRepositoryException, InternalRepositoryException {
		ITransactionStatus currentTransactionStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
		for (;;) {
	        IFutureValue<TransactionalCollection<UUID>> futureValue =
	            cache.getIfPresent(stateId, currentTransactionStatus);
	        TransactionalCollection<UUID> v;
	        if (futureValue != null) {
	            try {
		            v = futureValue.get();
	            } catch (CancellationException e) {
	    	          // A cancelled load is looked up again; the loop ends only through the break
	    	          // or an exception.
	    	          continue;
	            } catch (InterruptedException e) {
		            throw new InternalRepositoryException(e);
	            }
	            TransactionalCollection<UUID> add = v.add(componentId);
	            cache.replaceInTxn(stateId, add, currentTransactionStatus);
	        } else {
	            cache.invalidateInTxn(stateId, currentTransactionStatus);
	        }
	        break;
		}
	}

	@Override
	public void save(Connection conn, Item anItem)
			throws TeamRepositoryException {
    	// In-place saves of change sets are rejected; changes go through update instead.
    	throw new UnsupportedOperationException();
	}

	@Override
	public void saveNew(Connection conn, Item anItem)
			throws TeamRepositoryException {
		// The query table is written before the delegate stores the item, with after states only.
		updateQueryTable(conn, (ChangeSet)anItem, false, true);
		super.saveNew(conn, anItem);
	}

	/**
	 * The last element is treated as the current state and the earlier ones as its history, so the
	 * list must not be empty.
	 */
	@Override
	public void saveNew(Connection conn, List<Item> statesOfNewItem)
			throws TeamRepositoryException {
        // Items changed by earlier states but not by the current one are recorded as undone.
        // Example: history S0 touches A and B, current S1 touches B, so only A is inserted.
        HashSet<UUID> undoneItems = new HashSet<UUID>();
		int current = statesOfNewItem.size() - 1;
		for (int i = 0; i < current; i++) {
			ChangeSet cs = (ChangeSet)statesOfNewItem.get(i);
			updateQueryTable(conn, cs, false, true);
			for (Object o : cs.changes()) {
				Change c = (Change) o;
				undoneItems.add(c.getItem().getItemId());
			}
		}
		ChangeSet cs = (ChangeSet)statesOfNewItem.get(current);
		updateQueryTable(conn, cs, false, true);
		for (Object o : cs.changes()) {
			Change c = (Change) o;
			undoneItems.remove(c.getItem().getItemId());
		}
		for (UUID id : undoneItems) {
			helper.insertUndoneItem(conn, cs, id);
		}
        super.saveNew(conn, statesOfNewItem);
	}

	@Override
	public void importItem(Connection connection, Item item,
			ItemImportStatus itemStatus) throws TeamRepositoryException {
		ChangeSet cs = (ChangeSet) item;
        updateQueryTable(connection, cs, true,  false);
        final ITransactionStatus currentTransactionStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
        // The record is read once into a local variable so that a concurrent change to the field
        // cannot alter it during this call.
        UndoneItemCache ur = this.undoneItemCache;
        if (ur == null) {
        	ur = new UndoneItemCache(cs, currentTransactionStatus);
        } else {
        	// The record is reused only for the same change set and either the same transaction,
        	// or an earlier transaction that is done and reports true from get; every other case
        	// starts an empty record.
        	final boolean sameCs = ur.getCurrentCS().sameItemId(cs);
        	final boolean sameTxn = (ur.getTxnStatus() == currentTransactionStatus);
        	if (!sameCs) {
            	ur = new UndoneItemCache(cs, currentTransactionStatus);
        	} else if (!sameTxn) {
        		boolean txnDone = ur.getTxnStatus().isDone();
        		if (!txnDone) {
        			ur = new UndoneItemCache(cs, currentTransactionStatus);
        		} else {
        			boolean origTxnCompleted;
					try {
						origTxnCompleted = ur.getTxnStatus().get();
					} catch (InterruptedException e) {
						throw new InternalRepositoryException(e);
					}
        			if (!origTxnCompleted) {
        				ur = new UndoneItemCache(cs, currentTransactionStatus);
        			}
        		}
        	}
        }
        // Only items not already recorded are inserted. Example: a first import with A and B
        // inserts both; a second import of the same change set in the same transaction with A and
        // C inserts only C.
        Set<UUID> toAdd = new HashSet<UUID>(cs.changes().size());
		for (Object o : cs.changes()) {
			Change c = (Change) o;
			UUID versionableItemId = c.getItem().getItemId();
			if (!ur.getCurrentCSItemsUndone().contains(versionableItemId)) {
				helper.insertUndoneItem(connection, cs, versionableItemId);
				toAdd.add(versionableItemId);
			}
		}
		this.undoneItemCache = new UndoneItemCache(ur, toAdd);
        super.importItem(connection, item, itemStatus);
	}

	@Override
	public void importAuditableCurrent(Connection connection,
			Auditable auditable, ItemImportStatus itemStatus)
			throws TeamRepositoryException {
		ChangeSet cs = (ChangeSet) auditable;
		updateQueryTable(connection, cs, true, false);
		// Undone items are reconciled after the delegate has stored the current state.
		super.importAuditableCurrent(connection, cs, itemStatus);
		helper.reconcileUndoneItems(connection, cs);
	}

	@Override
	public void importNewAuditableCurrent(Connection connection,
			Auditable auditable, ItemImportStatus itemStatus)
			throws TeamRepositoryException {
		// Creating a new current state through the import path is rejected for change sets.
		throw new UnsupportedOperationException();
	}

	@Override
	public void update(Connection conn,
			Item currentState, Item... newStates)
			throws TeamRepositoryException {
		ChangeSet current = (ChangeSet)currentState;
		// Maps item id to after state for the stored current state, so only after states that
		// change are written below.
		Map<UUID,UUID> currentAfterStates = makeAfterStateMap(current);
		UUID compId = current.getComponent().getItemId();
		String componentId = compId.getUuidValue();
		Set<UUID> newlyDone = new HashSet<UUID>();
		IDbProvider provider = cmpms.getDbProvider();
		for (Item item : newStates) {
			ChangeSet cs = (ChangeSet) item;
			Map<UUID,UUID> newAfterStates = makeAfterStateMap(cs);
			for (Map.Entry<UUID, UUID> e : newAfterStates.entrySet()) {
				UUID itemId = e.getKey();
				UUID newState = e.getValue();
				UUID oldState = currentAfterStates.get(itemId);
				if (oldState != null && oldState.equals(newState))
					continue; // common case
				// newlyDone is shared across all of newStates, so a state appearing in several of
				// them gets one record and one cache update.
				if (newlyDone.contains(newState))
					continue; // maybe in a history, we don't expect this to happen often
				newlyDone.add(newState);
				helper.insertStateRecord(conn, provider, componentId, newState, cs);
				updateCache(compId, newState);
			}
		}

		// Starts with every item the old current state touched; hasNewChanges becomes true when
		// the new current state touches an item outside this set.
		HashSet<UUID> undone = new HashSet<UUID>();
		for (Object o : current.changes()) {
			Change c = (Change) o;
			undone.add(c.getItem().getItemId());
		}
		int newCurrent = newStates.length - 1;
		ChangeSet newCurrentCS = (ChangeSet)newStates[newCurrent];
		boolean hasNewChanges = false;
		for (Object o : newCurrentCS.changes()) {
			Change c = (Change) o;
			if (! undone.contains(c.getItem().getItemId())) {
				hasNewChanges = true;
				break;
			}
		}

		// Items from the intermediate new states are added, then those still touched by the new
		// current state are removed. Example: old current has A, intermediates have B, new current
		// has A, so B is inserted as undone.
		for (int i = 0; i < newCurrent; i++) {
			ChangeSet cs = (ChangeSet)newStates[i];
			for (Object o : cs.changes()) {
				Change c = (Change) o;
				undone.add(c.getItem().getItemId());
			}
		}
		for (Object o : newCurrentCS.changes()) {
			Change c = (Change) o;
			undone.remove(c.getItem().getItemId());
		}
		for (UUID id : undone) {
			helper.insertUndoneItem(conn, newCurrentCS, id);
		}

		// Reconciliation runs only after the delegate has stored the new states, and only when the
		// new current state touches an item the old one did not.
		super.update(conn, currentState, newStates);

		if (hasNewChanges)
			helper.reconcileUndoneItems(conn, newCurrentCS);
	}

	/**
	 * Changes with no after state are left out; if two changes share an item id, the later one's
	 * after state overwrites the earlier one.
	 */
	private Map<UUID, UUID> makeAfterStateMap(ChangeSet changeSet) {
		Map<UUID, UUID> result = new HashMap<UUID, UUID>((int)(changeSet.changes().size() / 0.75));
		for (Change change : changeSet.changes()) {
			if (change.getAfter() != null)
				result.put(change.getItem().getItemId(), change.getAfter());
		}
		return result;
	}
}
