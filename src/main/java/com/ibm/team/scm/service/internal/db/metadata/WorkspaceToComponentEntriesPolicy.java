/*
 * Loads, for each workspace id, the item ids of the component entries whose workspace is that id,
 * as transactional collections for a transactional cache. computeValue runs one equality query for
 * a single workspace. computeValues deduplicates many ids and runs IN queries of at most blockSize
 * arguments each, grouping the rows by workspace and reporting every requested id through the
 * callback. Both check the transaction before querying.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class WorkspaceToComponentEntriesPolicy
        extends ScmPolicy<UUID, UUID, TransactionalCollection<UUID>, CacheQueryContext>
        implements TransactionalCache.Policy<UUID, UUID, TransactionalCollection<UUID>, CacheQueryContext, Long> {

    /**
     * Upper bound on the number of workspace ids bound into one IN query by computeValues.
     */
    private final int blockSize;

    public WorkspaceToComponentEntriesPolicy(ICounterService counterSvc, String cacheName, int blockSize) {
        super(counterSvc, cacheName);
        this.blockSize = blockSize;
    }

    @Override
    public TransactionalCollection<UUID> computeValue(UUID key, CacheQueryContext context)
            throws TeamRepositoryException {
        context.txnSvc.checkValidTransaction(6);
        BaseComponentEntryQueryModel.ComponentEntryQueryModel root = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(root);
        Object[] parms = new Object[] { key };
        query.filter(root.workspace().itemId()._eq(query.newUUIDArg()));
        query.select(root.itemId());

        ArrayList<UUID> result = new ArrayList<UUID>();
        IDataQueryResult page = context.querySvc.queryData(query, parms);
        // Column 0 is the entry item id, the only selected column; the page is closed in finally
        // even if reading a row throws.
        try {
            while (page.hasNext()) {
                IDataRow row = page.nextDataRow();
                result.add(row.getUUID(0));
            }
        } finally {
            page.close();
        }

        // A workspace with no entries yields an empty collection, not null.
        return TransactionalCollection.newCollection(result);
    }

    @Override
    public void computeValues(
            Collection<UUID> keys,
            CacheQueryContext context,
            TransactionalCache.ComputeCallback<UUID, TransactionalCollection<UUID>> callback)
            throws TeamRepositoryException {
        context.txnSvc.checkValidTransaction(6);
        // A HashSet drops duplicate ids, so each workspace is queried and reported once.
        Object[] allKeys = new HashSet<UUID>(keys).toArray();

        int remaining = allKeys.length;
        // With no keys, no query runs and the callback is never called.
        if (remaining == 0)
            return;

        // When all keys fit in one block, the key array itself is the parameter array; otherwise
        // the first blockSize keys are copied into a block-sized array.
        Object[] parms = remaining <= blockSize ? allKeys : new Object[blockSize];
        if (parms != allKeys)
            System.arraycopy(allKeys, 0, parms, 0, blockSize);

        // Pre-size the hash map so that all keys fit without rehashing
        HashMap<UUID, ArrayList<UUID>> result = new HashMap<UUID, ArrayList<UUID>>(remaining * 4 / 3);

        int size = parms.length;
        BaseComponentEntryQueryModel.ComponentEntryQueryModel root = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(root);

        query.select(root.itemId(), root.workspace().itemId());
        IUUIDInputArg[] parmList = new IUUIDInputArg[size];
        // There is one UUID argument per slot, so the IN list length must equal parms.length on
        // every run.
        for (int i = size; i-- != 0;) {
            parmList[i] = query.newUUIDArg();
        }
        query.filter(root.workspace().itemId()._in(parmList));

        for (int lastSize = size;;) {
            IDataQueryResult page = context.querySvc.queryData(query, parms);
            try {
                while (page.hasNext()) {
                    IDataRow row = page.nextDataRow();
                    // Column 0 is the entry id and column 1 the workspace id, matching the select
                    // order; rows are grouped into one list per workspace.
                    UUID value = row.getUUID(0);
                    UUID key = row.getUUID(1);

                    ArrayList<UUID> ce = result.get(key);
                    if (ce == null) {
                        ce = new ArrayList<UUID>();
                        result.put(key, ce);
                    }
                    ce.add(value);
                }
            } finally {
                page.close();
            }

            // lastSize is the number of keys just queried. With 5 keys and blockSize 2, remaining
            // goes from 5 to 3 to 1 to 0, running blocks of 2, 2 and 1.
            if ((remaining -= lastSize) == 0)
                break;
            size = Math.min(blockSize, remaining);
            // The query is rebuilt only when the block size changes, which can happen only for a
            // shorter final block; blocks of the same size reuse the query and the parameter
            // array.
            if (size != lastSize) {
                query = IDataQuery.FACTORY.newInstance(root);

                query.select(root.itemId(), root.workspace().itemId());
                parmList = new IUUIDInputArg[size];
                parms = new Object[size];
                for (int i = size; i-- != 0;) {
                    parmList[i] = query.newUUIDArg();
                }
                query.filter(root.workspace().itemId()._in(parmList));

                lastSize = size;
            }
            // Copies the next keys not yet queried, starting at offset allKeys.length - remaining.
            System.arraycopy(allKeys, allKeys.length - remaining, parms, 0, size);
        }

        // Each deduplicated key is reported, with an empty collection when its workspace returned
        // no rows.
        for (Object key : allKeys) {
            ArrayList<UUID> ce = result.get(key);
            UUID wsId = (UUID) key;
            if (ce == null) {
                callback.put(wsId, TransactionalCollection.newCollection(Collections.<UUID> emptyList()));
            } else {
                callback.put(wsId, TransactionalCollection.newCollection(ce));
            }
        }
    }

    @Override
    public UUID toInternalKey(UUID key) {
        return key;
    }
}
