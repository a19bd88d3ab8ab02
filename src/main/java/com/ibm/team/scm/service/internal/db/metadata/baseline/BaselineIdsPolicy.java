/*
 * Computes, for each component id, the number of baselines whose component is that id, wrapped in
 * an AtomicInteger for a transactional cache. computeValues reuses computeValue, so it runs one
 * count query per key.
 */
package com.ibm.team.scm.service.internal.db.metadata.baseline;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class BaselineIdsPolicy extends ScmPolicy<UUID, UUID, AtomicInteger, IServerQueryService>
        implements TransactionalCache.Policy<UUID, UUID, AtomicInteger, IServerQueryService, Long> {

    public BaselineIdsPolicy(ICounterService counterSvc, String cacheName) {
        super(counterSvc, cacheName);
    }

    @Override
    public AtomicInteger computeValue(UUID key, IServerQueryService context) throws TeamRepositoryException {
        BaseBaselineQueryModel.BaselineQueryModel b = BaseBaselineQueryModel.BaselineQueryModel.ROOT;
        IDataQuery q = IDataQuery.FACTORY.newInstance(b);
        q.select(q.count());
        q.filter(b.component().itemId()._eq(q.newUUIDArg()));
        // A count query yields a single row, which matches the limit of one.
        q.setResultLimit(1);
        Object[] params = { key };
        IDataQueryResult page = context.queryData(q, params);
        try {
            // A missing count row is treated as an error, not as zero.
            if (page.hasNext()) {
                IDataRow row = page.nextDataRow();
                return new AtomicInteger(row.getInt(0));
            } else {
                throw new IllegalStateException();
            }
        } finally {
            page.close();
        }
    }

    @Override
    public void computeValues(Collection<UUID> keys, IServerQueryService context,
            TransactionalCache.ComputeCallback<UUID, AtomicInteger> callback) throws TeamRepositoryException {
        for (UUID key : keys) {
            // Each key is queried on its own. A failure stops the loop, and the keys before it
            // have already been passed to the callback.
            callback.put(key, computeValue(key, context));
        }
    }

    @Override
    public UUID toInternalKey(UUID key) {
        // Component ids serve directly as internal keys.
        return key;
    }
}
