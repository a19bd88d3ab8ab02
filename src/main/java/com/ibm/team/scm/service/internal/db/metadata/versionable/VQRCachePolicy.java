/*
 * Loads versionable query records into the transactional cache, keyed by state UUID, on the
 * caller's connection. Single-key and batch lookups both make one VQRSQLHelper.queryForRecords
 * call, and keys are used unchanged as internal keys.
 */
package com.ibm.team.scm.service.internal.db.metadata.versionable;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class VQRCachePolicy extends ScmPolicy<UUID, UUID, VersionableQueryRecord, Connection> implements
		TransactionalCache.Policy<UUID, UUID, VersionableQueryRecord, Connection, Long> {

	private VQRSQLHelper helper;
	private static Log logger = LogFactory.getLog(VQRCachePolicy.class);

	public VQRCachePolicy(ICounterService counterService, String cacheName, VQRSQLHelper helper) {
		super(counterService, cacheName);

		this.helper = helper;
	}

	public UUID toInternalKey(UUID key) {
		return key;
	}

	/**
	 * Wraps the single key in an array and returns the first slot, which is null when no row
	 * exists for that state id.
	 */
	public VersionableQueryRecord computeValue(UUID key, Connection context) throws TeamRepositoryException {
		return helper.queryForRecords(context, new UUID[] { key })[0];
	}

	public void computeValues(Collection<UUID> keys, Connection context,
			TransactionalCache.ComputeCallback<UUID, VersionableQueryRecord> callback) throws TeamRepositoryException {
		VersionableQueryRecord[] vqrs = helper.queryForRecords(context, keys.toArray(new UUID[keys.size()]));
		Iterator<UUID> keyIterator = keys.iterator();
		// Results are paired with keys by position, which relies on toArray and the iterator
		// visiting the same collection in the same order; null results are passed to the callback
		// too.
		for (int i = 0; i < vqrs.length; i++) {
			UUID key = keyIterator.next();
			callback.put(key, vqrs[i]);
		}
	}
}
