/*
 * Keeps a transactional, distributed cache that maps each contributor's id to the set of ids of
 * that contributor's suspended items. It keeps the cache in step as the delegate mediator saves,
 * imports or deletes such items. The constructor wires a query helper and a policy into a cache
 * provider with UUID key and collection value serializers. getSuspendedSet loads the contributor's
 * committed set through the cache, then patches it with the current transaction's pending changes.
 * Each write path updates or invalidates the contributor's entry within the current transaction
 * before calling the delegate.
 */
package com.ibm.team.scm.service.internal.db.metadata.suspended;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.IDistributedOperationService;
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
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Suspended;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.service.internal.caches.CollectionUUIDSerializer;
import com.ibm.team.scm.service.internal.caches.GenericTransactionalCollectionCacheProvider;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.caches.TransactionalCacheWrapper;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * {@link IMediatorService} that uses a transactional cache of the suspended
 * items per contributor to do the bulk of the work.
 *
 */
public class SuspendedMediatorService extends MediatorServiceDelegator implements ISuspendedMediatorService {

	/**
	 * The key is a contributor id and the value is the collection of that contributor's suspended
	 * item ids; reads and writes are tied to the current transaction status.
	 */
	private final ITransactionalCache<UUID, TransactionalCollection<UUID>, Connection> cache;


	public SuspendedMediatorService(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService,
			ICounterService counterSvc, final IMediatorService realSvc, IDistributedOperationService distOpSvc,
			ICachePropertiesService propSvc)
					throws TeamRepositoryException {
		super(realSvc);
		SuspendedQueryHelper helper = new SuspendedQueryHelper(cmpms, mappingService);
		// The same name identifies both the counter policy and the cache provider.
		final SuspendedPolicy policy = new SuspendedPolicy(counterSvc, "com.ibm.team.scm.suspended.set.cache", helper);
		final IDistributedMap.Serializer<TransactionalCollection<UUID>,byte[]> valueSerial = new CollectionUUIDSerializer();
		// Keys travel as strings and values as byte arrays when the map is distributed.
		final IDistributedMap.Serializer<UUID,String> keySerial = (IDistributedMap.Serializer) new UUIDKeySerializer();
		cache = new TransactionalCacheWrapper<>(
				new GenericTransactionalCollectionCacheProvider<>(policy, distOpSvc, "com.ibm.team.scm.suspended.set.cache", keySerial, valueSerial),
				propSvc);
	}

	@Override
	public List<SuspendedHandle> getSuspendedSet(IContributorHandle contributor, Connection txConnection,
			PendingChangesCollector<SuspendedHandle> collector) throws TeamRepositoryException {

		ITransactionStatus txnStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
		// Only the contributor's own id is ever requested, so the loop waits for a single entry.
		Set<UUID> stillNeeded = new HashSet<>();
		stillNeeded.add(contributor.getItemId());
		TransactionalCollection<UUID> result = null;
		// Repeats until every requested key has produced a value; a cancelled future leaves its
		// key in stillNeeded and triggers another cache.get.
		while (!stillNeeded.isEmpty()) {
			List<Future<TransactionalCollection<UUID>>> futures = cache.get(stillNeeded, txConnection, txnStatus);
			// Iterates a copy because stillNeeded is modified inside the loop; keys are paired
			// with futures by position.
			Iterator<UUID> keyItr = new HashSet<UUID>(stillNeeded).iterator();
			Iterator<Future<TransactionalCollection<UUID>>> futureItr = futures.iterator();
			while (keyItr.hasNext()) {
				UUID key = keyItr.next();
				Future<TransactionalCollection<UUID>> future = futureItr.next();
				try {
					// With one key, result ends up holding that contributor's committed
					// collection.
					result = future.get();
					stillNeeded.remove(key);
				} catch (InterruptedException e) {
					throw new InternalRepositoryException(e);
				} catch (ExecutionException e) {
					// Unwraps the loader's failure so the caller sees its cause rather than the
					// execution wrapper.
					throw new InternalRepositoryException(e.getCause());

				} catch (CancellationException e) {
					continue; // the key stays needed and is fetched again
				}
			}
		}
		// Copied into a mutable set because augmentWithPending adds and removes ids.
		Set<UUID> r =  new HashSet<>(result.elements());
		
		return augmentWithPending(contributor, collector, r);
	}
	
	
	/**
	 * Example: committed {A, B}, pending deletions {B}, and pending modified items C owned by this
	 * contributor and D owned by another give {A, C}.
	 */
	private List<SuspendedHandle> augmentWithPending(IContributorHandle contributor,
			PendingChangesCollector<SuspendedHandle> collector, Set<UUID> result) {
		// we've got the set of suspended item ids that are
		// committed to the DB for this contributor
		// Need to remove the ones that have been deleted from
		// the DB but not from the cache yet, and include those
		// that have been created but have not yet been added
		// based on the PendingChangesCollector

		Set<UUID> deleted = ConfigUtil.getItemIds(collector.getDeletedItems());
		result.removeAll(deleted);

		for (SuspendedHandle mod : collector.getModifiedItems()) {
			Suspended s = (Suspended) mod;
			// Items already in the set are left alone; new ones are added only when their
			// contributor matches, since the collector's modified items are not filtered by
			// contributor.
			if (!result.contains(s.getItemId())) {
				// Doesn't appear in the DB yet. Need to check
				// if it should go into the result set.
				if (s.getContributor().sameItemId(contributor)) {
					result.add(s.getItemId());
				}
			}

		}

		// Returned handles carry only the item id, in the set's iteration order, which is not
		// specified.
		List<SuspendedHandle> toReturn = new ArrayList<SuspendedHandle>(result.size());
		for (UUID id : result) {
			SuspendedHandle handle = ScmFactory.eINSTANCE.createSuspendedHandle();
			handle.setItemId(id);
			toReturn.add(handle);
		}
		return toReturn;
	}
	
	
	@Override
	public void delete(Connection conn, ItemHandle anItemHandle, ContributorHandle contributor)
			throws TeamRepositoryException {
		// The removal is applied to the cached entry before the delegate deletes the row; the
		// entry is keyed by the contributor argument, not read from the item.
		updateCache(contributor.getItemId(), anItemHandle.getItemId(), false);
		super.delete(conn, anItemHandle, contributor);
	}

	@Override
	public void importItem(Connection connection, Item item, ItemImportStatus itemStatus)
			throws TeamRepositoryException {
		// The cast requires a Suspended item; any other item type fails here with
		// ClassCastException before the cache or the delegate is touched.
		Suspended s = (Suspended) item;
		updateCache(s.getContributor().getItemId(), s.getItemId(), true);
		super.importItem(connection, item, itemStatus);
	}

	@Override
	public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException {
		Suspended s = (Suspended) anItem;
		updateCache(s.getContributor().getItemId(), s.getItemId(), true);
		super.saveNew(conn, anItem);
	}

	@Override
	public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
		// Every state in the list is added under its own contributor before the delegate saves
		// them.
		for (Item i : statesOfNewItem) {
			Suspended s = (Suspended) i;
			updateCache(s.getContributor().getItemId(), s.getItemId(), true);
		}
		super.saveNew(conn, statesOfNewItem);
	}

	private void updateCache(UUID contributorId, UUID suspendedId,
			boolean addition) throws TeamRepositoryException, InternalRepositoryException {
		ITransactionStatus currentTransactionStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
		// Loops only to retry after a cancelled lookup; every other path leaves through the break
		// or an exception.
		while (true) {
			IFutureValue<TransactionalCollection<UUID>> futureValue = cache.getIfPresent(contributorId, currentTransactionStatus);
			if (futureValue != null) {
				TransactionalCollection<UUID> v;
				try {
					v = futureValue.get();
				} catch (InterruptedException e) {
					// just leave the old stale entry
					throw new InternalRepositoryException(e);
				} catch (CancellationException e) {
					// entry was surreptitiously removed; restart with blank slate
					continue;
				}
				// If we have the value then we can add this to the cache for the contributor.
				if (addition) {
					// add and remove return the collection to store, which replaces the entry for
					// this transaction only.
					TransactionalCollection<UUID> add = v.add(suspendedId);
					cache.replaceInTxn(contributorId, add, currentTransactionStatus);
				} else {
					TransactionalCollection<UUID> remove = v.remove(suspendedId);
					cache.replaceInTxn(contributorId, remove, currentTransactionStatus);
				}
			} else {
				// If not present there is nothing to update, so just invalidate within the transaction
				cache.invalidateInTxn(contributorId, currentTransactionStatus);
			}
			break;
		}

	}
}
