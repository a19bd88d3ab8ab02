/*
 * Adapts VQRSQLHelper to the TransactionalCache policy interface, so that query records keyed by
 * state UUID are loaded from the database when the cache lacks them. Cache events only write trace
 * messages. Values are fetched singly or in batches through queryForRecords, using the Connection
 * passed as the cache's context, and no extra info is kept for any entry.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class VQRCachePolicy implements TransactionalCache.Policy<UUID, UUID, VersionableQueryRecord, Connection, Object> {

    private VQRSQLHelper helper;

    private static Log logger = LogFactory.getLog(VQRCachePolicy.class);

    public VQRCachePolicy(VQRSQLHelper helper) {
        this.helper = helper;
    }

    /**
     * Cache keys are used unchanged as internal keys, so equal UUIDs share one cache entry.
     */
    @Override
    public UUID toInternalKey(UUID key) {
        return key;
    }

    @Override
    public void cacheAdded(UUID key) {
        // Checking isTraceEnabled first avoids building the message when tracing is off; each of
        // the other event hooks follows the same pattern.
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("VQR Cache added on").append(key.getUuidValue()).toString()); //$NON-NLS-1$
        }
    }

    @Override
    public void cacheAutoUpdated(UUID key) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("VQR Cache autoupdated on").append(key.getUuidValue()).toString()); //$NON-NLS-1$
        }
    }

    @Override
    public void cacheHit(UUID key) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("VQR Cache hit on").append(key.getUuidValue()).toString()); //$NON-NLS-1$
        }
    }

    @Override
    public void cacheInvalidated(UUID key) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("VQR Cache invalidated on").append(key.getUuidValue()).toString()); //$NON-NLS-1$
        }
    }

    @Override
    public void cacheMiss(UUID key) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("VQR Cache miss on").append(key.getUuidValue()).toString()); //$NON-NLS-1$
        }
    }

    @Override
    public Object computeExtraInfo(UUID key, VersionableQueryRecord value) {
        // Returning null means no extra info is tracked for any entry.
        return null;
    }

    @Override
    public VersionableQueryRecord computeValue(UUID key, Connection context) throws TeamRepositoryException {
        // Queries a one-element array and takes element 0. queryForRecords leaves null in that
        // slot when no row matches, so a missing state yields a null value.
        return helper.queryForRecords(context, new UUID[] { key })[0];
    }

    @Override
    public void computeValues(Collection<UUID> keys, Connection context, TransactionalCache.ComputeCallback<UUID, VersionableQueryRecord> callback) throws TeamRepositoryException {
        // queryForRecords returns one slot per input id in input order, and toArray and iterator
        // walk the same collection in the same order, so vqrs[i] pairs with the i-th key. For
        // example, with keys [A, B] where only A has a row, the callback receives A with its
        // record and B with null.
        VersionableQueryRecord[] vqrs = helper.queryForRecords(context,  keys.toArray(new UUID[keys.size()]));
        Iterator<UUID> k = keys.iterator();
        for (int i = 0; i < vqrs.length; i++) {
            UUID key = k.next();
            callback.put(key, vqrs[i]);
        }
    }

    @Override
    public void extraInfoChanged(UUID key, Object oldExtraInfo, Object newExtraInfo) {
        // Since computeExtraInfo does not do anything, this will never be called.
    }
}
