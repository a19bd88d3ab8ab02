/*
 * Loads the state-to-component cache used by the change-set mediator: each state id is resolved to
 * a transactional collection of component ids by asking the helper, either one key or many at
 * once. Keys are used unchanged as internal keys.
 */
package com.ibm.team.scm.service.internal.db.metadata.changeset;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ComponentStatePolicy extends ScmPolicy<UUID, UUID,TransactionalCollection<UUID>, Connection>
implements TransactionalCache.Policy<UUID, UUID, TransactionalCollection<UUID>, Connection, Long> {

	private ChangeSetMediatorHelper helper;

	public ComponentStatePolicy(ICounterService counterSvc, String cacheName,
			ChangeSetMediatorHelper helper) {
		super(counterSvc, cacheName);
		this.helper = helper;
	}

	@Override
	public TransactionalCollection<UUID> computeValue(UUID key,
			Connection context) throws TeamRepositoryException {
		Set<UUID> result = helper.getComponentsForState(context, key);
		// A null from the helper becomes an empty collection, so a state with no components is
		// still cached as a value.
		if (result == null)
			return TransactionalCollection.newCollection(Collections.EMPTY_SET);
		return TransactionalCollection.newCollection(result);
	}


	@Override
	public void computeValues(Collection<UUID> keys, Connection context,
			TransactionalCache.ComputeCallback<UUID, TransactionalCollection<UUID>> callback)
			throws TeamRepositoryException {
		// One batched helper call for all keys; only states present in the returned map are passed
		// to the callback.
		Map<UUID, Set<UUID>> result = helper.getComponentsForStates(context,
				keys.toArray(new UUID[keys.size()]));
		for (Map.Entry<UUID, Set<UUID>> e : result.entrySet()) {
			UUID key = e.getKey();
			callback.put(key, TransactionalCollection.newCollection(e.getValue()));
		}
	}

	/**
	 *
	 * @see com.ibm.team.repository.service.internal.rdb.TransactionalCache.Policy#toInternalKey(java.lang.Object)
	 */
	@Override
	public UUID toInternalKey(UUID key) {
		// State ids serve directly as internal keys, with no conversion.
		return key;
	}
}
