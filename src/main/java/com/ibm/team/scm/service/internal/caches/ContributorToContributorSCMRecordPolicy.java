/*
 * Maps a contributor UUID to the UUID of that contributor's single SCM record, and fills a
 * transactional cache for single keys or for batches of keys. Each query selects the record id and
 * the contributor id and filters on the contributor id. More than one record for a contributor
 * raises an internal error. Batches are cut into blocks of at most blockSize ids, and the query is
 * rebuilt only when the block length changes. After the last block, every requested contributor
 * with no record is passed to the callback with a null value.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.scm.common.internal.query.BaseContributorSCMRecordQueryModel;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The policy for updating the contributor SCM record cache. 
 * 
 */
public class ContributorToContributorSCMRecordPolicy extends ScmPolicy<UUID, UUID, UUID, CacheQueryContext> implements TransactionalCache.Policy<UUID, UUID, UUID, CacheQueryContext, Long>  {
	
	/**
	 * Caps how many contributor ids are bound into a single query in computeValues.
	 */
	private final int blockSize;

	
	public ContributorToContributorSCMRecordPolicy(ICounterService counterSvc, String cacheName, int blockSize) {
		super(counterSvc, cacheName);
		this.blockSize = blockSize;
	} 

	
	@Override
	public UUID computeValue(UUID key, CacheQueryContext context) throws TeamRepositoryException {
		context.txnSvc.checkValidTransaction(6);
		
		BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel root = BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(root);
		Object[] parms = new Object[] { key };
		query.filter(root.contributor().itemId()._eq(query.newUUIDArg()));
		query.select(root.itemId(), root.contributor().itemId());
		// A limit of two lets the hasNext check below find a duplicate record without fetching
		// every row.
		query.setResultLimit(2);
					
		final IDataQueryResult page = context.querySvc.queryData(query, parms);
		try {
			if (!page.hasNext())
				return null;
			IDataRow row = page.nextDataRow();
			UUID pValue = row.getUUID(1);
			// The row's contributor id, in column 1, must echo the key that was bound to the
			// equality filter.
			if (!key.equals(pValue))
				throw new InternalRepositoryException("Unexpected key in result "+pValue); //$NON-NLS-1$
			key = row.getUUID(0);
			if (page.hasNext())
				throw new InternalRepositoryException("Multiple results for the same key"); //$NON-NLS-1$
			return key;
		} finally {
			page.close();
		}
	}

	
	@Override
	public void computeValues(Collection<UUID> keys, CacheQueryContext context, TransactionalCache.ComputeCallback<UUID, UUID> callback) throws TeamRepositoryException {
		context.txnSvc.checkValidTransaction(6);
		
		// Copying into a set removes repeated keys, and the set later holds only the contributors
		// that got no row.
		Set<UUID> notFound = new HashSet<UUID>(keys);
		
		Object[] allKeys = notFound.toArray();
		int remaining = allKeys.length;
		if (remaining == 0)
			return;
		int size;
		Object[] parms;
		// When every key fits in one block, the set's array is passed straight through as the
		// parameters and no copy is made.
		if (remaining <= blockSize)
		{
			parms = allKeys;
			size = parms.length;
		} else {
			size = blockSize;
			parms = new Object[size];
			System.arraycopy(allKeys, 0, parms, 0, size);
		}
		
		BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel root = BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(root);
		query.select(root.itemId(), root.contributor().itemId());
		IUUIDInputArg[] parmList = new IUUIDInputArg[size];
		
		for (int remainder = size; remainder != 0;){
			--remainder;
			parmList[remainder] = query.newUUIDArg();
		}
		query.filter(root.contributor().itemId()._in(parmList));
		
		int lastSize = size;
		while (true) {
			IDataQueryResult page = context.querySvc.queryData(query, parms);
			try {
				while (page.hasNext()) {
					IDataRow row = page.nextDataRow();
					UUID value = row.getUUID(0);
					UUID pValue = row.getUUID(1);
					// Each contributor may be answered at most once across all blocks, and an id
					// that was not requested fails here too.
					if (!notFound.remove(pValue))
						throw new InternalRepositoryException("Multiple results for the same key"); //$NON-NLS-1$
					callback.put(pValue, value);
				}
			} finally {
				page.close();
			}
			// lastSize is the number of ids sent in the query that just ran.
			remaining -= lastSize;
			if (remaining == 0)
			{
				for (UUID key : notFound)
				{
					callback.put(key, null);
				}
				break;
			}

			size = Math.min(blockSize, remaining);
			// Only the final short block changes the size, e.g. 30 ids when 230 keys are split by
			// 100, so at most one rebuild happens.
			if (size != lastSize) {
				lastSize = size;

				query = IDataQuery.FACTORY.newInstance(root);
				query.select(root.itemId(), root.contributor().itemId());
				parmList = new IUUIDInputArg[size];
				parms = new Object[size];
	
				for (int remainder = size; remainder != 0;){
					--remainder;
					parmList[remainder] = query.newUUIDArg();
				}
				query.filter(root.contributor().itemId()._in(parmList));
			}
			// This copies the next block, starting at allKeys.length - remaining; for 230 keys the
			// offsets are 100 and then 200.
			System.arraycopy(allKeys, allKeys.length-remaining, parms, 0, size);
		}

	}
	
	@Override
	public UUID toInternalKey(UUID key) {
		// The contributor UUID is used unchanged as the internal key.
		return key;
	}
	

}
