/*
 * Supplies cache values for contributor keys by querying the database for the contributor's
 * suspended item ids and wrapping them in a transactional collection. Keys are used unchanged as
 * internal keys, and bulk computation runs one query per key.
 */
package com.ibm.team.scm.service.internal.db.metadata.suspended;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * 
 * {@link TransactionalCache.Policy} implementation
 *
 */
public class SuspendedPolicy extends ScmPolicy<UUID, UUID, TransactionalCollection<UUID>, Connection> implements
		TransactionalCache.Policy<UUID, UUID, TransactionalCollection<UUID>, Connection, Long> {

	private SuspendedQueryHelper helper;

	public SuspendedPolicy(ICounterService counterSvc, String cacheName, SuspendedQueryHelper helper) {
		super(counterSvc, cacheName);
		this.helper = helper;
	}

	@Override
	public TransactionalCollection<UUID> computeValue(UUID key, Connection context) throws TeamRepositoryException {
		// A null query result becomes an empty collection, so the cache never holds null for a
		// contributor.
		Set<UUID> v = helper.querySuspended(key, context);
		if (v == null) {
			return TransactionalCollection.newCollection(Collections.<UUID> emptySet());
		}
		// Return a transactional proxy for the value
		return TransactionalCollection.newCollection(v);
	}

	@Override
	public UUID toInternalKey(UUID key) {
		return key;
	}

	/**
	 * Keys are computed one at a time on the same connection; an exception for one key ends the
	 * loop, and later keys are not reported to the callback.
	 */
	@Override
	public void computeValues(Collection<UUID> keys, Connection context,
			TransactionalCache.ComputeCallback<UUID, TransactionalCollection<UUID>> callback) throws TeamRepositoryException {
		for (UUID key : keys) {
			callback.put(key, computeValue(key, context));
		}
	}

}
