/*
 * Maps a contributor's item ID to the item ID of that contributor's SCM record, acting as the
 * loading policy of a TransactionalCache whose context provides transaction and query services.
 * computeValue runs an equality query for one key. computeValues covers many keys with IN queries
 * of at most blockSize distinct IDs each, and keeps reusing a query object until the batch size
 * changes. Both methods check the transaction first and reject a contributor with more than one
 * record. Cache event hooks do nothing, and toInternalKey returns its key unchanged.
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
import com.ibm.team.scm.common.internal.query.BaseContributorSCMRecordQueryModel;

import java.util.Collection;
import java.util.HashSet;

/**
 * Transactional Cache for Contributor to ContributorSCMRecord
 * information.
 */
public class ContributorToContributorSCMRecordPolicy implements
        TransactionalCache.Policy<UUID, UUID, UUID, CacheQueryContext, Object> {

    /**
     * Maximum number of contributor IDs placed in one IN query by computeValues. It is assumed
     * positive, since a zero would leave every batch empty and consume no keys.
     */
    private final int blockSize;

    public ContributorToContributorSCMRecordPolicy(int blockSize) {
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
     * Returns null when the contributor has no SCM record.
     */
    public UUID computeValue(UUID key, CacheQueryContext context)
            throws TeamRepositoryException {
        context.txnSvc.checkValidTransaction(6);
        BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel ROOT =
                BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(ROOT);
        Object[] parms = new Object[] {key};
        query.filter(ROOT.contributor().itemId()
                ._eq(query.newUUIDArg()));
        query.select(ROOT.itemId(), ROOT.contributor().itemId());
        // A result limit of two is enough to tell one record from several without fetching more.
        query.setResultLimit(2);
        IDataQueryResult page = context.querySvc.queryData(query, parms);
        try {
            if (!page.hasNext())
                return null;
            IDataRow row = page.nextDataRow();
            // The select order sets the columns: column 1 holds the contributor ID and column 0
            // the record's item ID.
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
        // The set removes duplicate keys, so no contributor is queried twice. It also means a
        // repeated key in the results fails to remove and is caught.
        HashSet<UUID> notFound = new HashSet<UUID>(keys);
        Object[] allKeys = notFound.toArray();
        Object[] parms;
        int remaining = allKeys.length;
        if (remaining == 0)
            return;
        int size;
        // Example with blockSize 100 and 230 keys: the batches hold 100, 100 and then 30 keys. The
        // 30-key batch needs a new query, while the first two share one.
        if (remaining <= blockSize) {
            parms = allKeys;
            size = parms.length;
        } else {
            parms = new Object[blockSize];
            size = blockSize;
            System.arraycopy(allKeys, 0, parms, 0, blockSize);
        }
        BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel ROOT =
                BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel.ROOT;
        IDataQuery query;
        query = (IDataQuery) IDataQuery.FACTORY.newInstance(ROOT);
        query.select(ROOT.itemId(), ROOT.contributor().itemId());
        IUUIDInputArg[] parmList;
        parmList = new IUUIDInputArg[size];
        // Builds one UUID argument per position, lined up with the values in parms.
        for (int j = size; j != 0; --j) {
            parmList[j - 1] = query.newUUIDArg();
        }
        query.filter(ROOT.contributor().itemId()._in(parmList));
        for (;;) {
            // Records the size just sent, both to subtract it from remaining and to notice when
            // the next batch is smaller.
            int preSize = size;
            IDataQueryResult page =
                    context.querySvc.queryData(query, parms);
            try {
                while (page.hasNext()) {
                    IDataRow row = page.nextDataRow();
                    UUID value = row.getUUID(0);
                    UUID key = row.getUUID(1);
                    // Failing to remove the key means an earlier row already answered it, so the
                    // contributor has more than one record.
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
            // Only the last batch can fall below blockSize, so the query and a correctly sized
            // parms array are rebuilt at most once per call.
            if (size != preSize) {
                query =
                        (IDataQuery) IDataQuery.FACTORY.newInstance(ROOT);
                query.select(ROOT.itemId(), ROOT.contributor().itemId());
                parmList = new IUUIDInputArg[size];
                parms = new Object[size];
                for (int j = size; j != 0; --j) {
                    parmList[j - 1] = query.newUUIDArg();
                }
                query.filter(ROOT.contributor().itemId()._in(parmList));
            }
            // The first key not yet queried sits at allKeys.length - remaining. With 230 keys, the
            // second batch starts at 230 - 130 = 100.
            System.arraycopy(allKeys, allKeys.length - remaining, parms, 0,
                size);
        }
        // Contributors left in the set had no record in any batch and are reported with null, so
        // every requested key receives an answer.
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
