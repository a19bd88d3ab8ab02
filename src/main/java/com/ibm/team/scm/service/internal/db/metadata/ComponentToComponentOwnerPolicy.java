/*
 * Maps a component's item ID to the item ID of its component owner record, as the loading policy
 * of a TransactionalCache whose context supplies transaction and query services. computeValue runs
 * one equality query for a single key. computeValues runs IN queries over batches of at most
 * blockSize distinct keys, and reuses one query object while the batch size stays the same. Both
 * methods check the transaction first and treat more than one owner row for a component as an
 * internal error. The cache event hooks are empty, and keys pass through toInternalKey unchanged.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.scm.common.internal.query.BaseComponentOwnerQueryModel;

import java.util.Collection;
import java.util.HashSet;

/**
 * Transactional Cache for Component Owner
 */
public class ComponentToComponentOwnerPolicy implements
        TransactionalCache.Policy<UUID, UUID, UUID, CacheQueryContext, Object> {

    /**
     * Largest number of keys bound into one IN query by computeValues. It is expected to be
     * positive, because with zero each batch would use up no keys.
     */
    private final int blockSize;

    public ComponentToComponentOwnerPolicy(int blockSize) {
        this.blockSize = blockSize;
    }

    public void cacheAdded(UUID value) {}

    public void cacheAutoUpdated(UUID value) {}

    public void cacheHit(UUID key) {}

    public void cacheInvalidated(UUID key) {}

    public void cacheMiss(UUID key) {}

    public Object computeExtraInfo(UUID key, UUID value) {
        return null;
    }

    /**
     * Returns null when no owner row exists for the component key.
     */
    public UUID computeValue(UUID key, CacheQueryContext context)
            throws TeamRepositoryException {
        context.txnSvc.checkValidTransaction(6);
        BaseComponentOwnerQueryModel.ComponentOwnerQueryModel ROOT =
                BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(ROOT);
        Object[] parms = new Object[] {key};
        query.filter(ROOT.component().itemId()
                ._eq(query.newUUIDArg()));
        query.select(ROOT.itemId(), ROOT.component().itemId());
        // A limit of two is enough to detect a duplicate owner without reading any further rows.
        query.setResultLimit(2);
        IDataQueryResult page = context.querySvc.queryData(query, parms);
        try {
            if (!page.hasNext())
                return null;
            IDataRow row = page.nextDataRow();
            // The select order fixes the columns: column 1 is the component ID and column 0 is the
            // owner's item ID.
            if (!key.equals(row.getUUID(1)))
                throw new InternalRepositoryException("Unexpected key in result " + row.getUUID(1)); //$NON-NLS-1$
            UUID result = row.getUUID(0);
            if (page.hasNext())
                throw new InternalRepositoryException("Multiple results for the same key"); //$NON-NLS-1$
            return result;
        } finally {
            // Closed in finally so the result is released even when a check above throws.
            page.close();
        }
    }

    public void computeValues(Collection<UUID> keys, CacheQueryContext context,
            TransactionalCache.ComputeCallback<UUID, UUID> callback)
            throws TeamRepositoryException {
        context.txnSvc.checkValidTransaction(6);
        // Copying the keys into a set drops duplicates, so each key is queried only once. A row
        // whose key was already answered then shows up as a failed remove.
        HashSet<UUID> notFound = new HashSet<UUID>(keys);
        Object[] allKeys = notFound.toArray();
        Object[] parms;
        int remaining = allKeys.length;
        if (remaining == 0)
            return;
        int size;
        // Example with blockSize 100 and 250 distinct keys: the batches are 100, 100 and 50. The
        // first two batches share one query, and the last needs a new query with 50 arguments.
        if (remaining <= blockSize) {
            parms = allKeys;
            size = parms.length;
        } else {
            parms = new Object[blockSize];
            size = blockSize;
            System.arraycopy(allKeys, 0, parms, 0, blockSize);
        }
        BaseComponentOwnerQueryModel.ComponentOwnerQueryModel ROOT =
                BaseComponentOwnerQueryModel.ComponentOwnerQueryModel.ROOT;
        IDataQuery query;
        query = (IDataQuery) IDataQuery.FACTORY.newInstance(ROOT);
        query.select(ROOT.itemId(), ROOT.component().itemId());
        IUUIDInputArg[] parmList;
        parmList = new IUUIDInputArg[size];
        // One UUID argument per slot, matched by position to the values in parms.
        for (int j = size; j != 0; --j) {
            parmList[j - 1] = query.newUUIDArg();
        }
        query.filter(ROOT.component().itemId()._in(parmList));
        for (;;) {
            // The size just queried is kept so remaining can be reduced by it and a change of
            // batch size can be detected.
            int preSize = size;
            IDataQueryResult page =
                    context.querySvc.queryData(query, parms);
            try {
                while (page.hasNext()) {
                    IDataRow row = page.nextDataRow();
                    UUID value = row.getUUID(0);
                    UUID key = row.getUUID(1);
                    // A failed remove means this key was already answered, in this batch or an
                    // earlier one, so its owner is not unique.
                    if (!notFound.remove(key))
                        throw new InternalRepositoryException("Multiple results for the same key"); //$NON-NLS-1$
                    callback.put(key, value);
                }
            } finally {
                page.close();
            }
            remaining -= preSize;
            if (remaining == 0)
                break;
            size = Math.min(blockSize, remaining);
            // Only the final batch can be smaller than blockSize, so the query is rebuilt at most
            // once. A fresh parms array is then allocated for the shorter argument list.
            if (size != preSize) {
                query =
                        (IDataQuery) IDataQuery.FACTORY.newInstance(ROOT);
                query.select(ROOT.itemId(), ROOT.component().itemId());
                parmList = new IUUIDInputArg[size];
                parms = new Object[size];
                for (int j = size; j != 0; --j) {
                    parmList[j - 1] = query.newUUIDArg();
                }
                query.filter(ROOT.component().itemId()._in(parmList));
            }
            // allKeys.length - remaining is the index of the first key not yet queried. For
            // example, 250 - 150 = 100 at the start of the second batch.
            System.arraycopy(allKeys, allKeys.length - remaining, parms, 0,
                size);
        }
        // Keys that never appeared in any result have no owner and are reported with a null value,
        // so every requested key gets an answer.
        for (UUID value : notFound) {
            callback.put(value, null);
        }
    }

    public void extraInfoChanged(UUID key, Object oldExtraInfo,
            Object newExtraInfo) {}

    public UUID toInternalKey(UUID key) {
        return key;
    }

}
