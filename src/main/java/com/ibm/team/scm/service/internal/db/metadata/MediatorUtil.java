/*
 * Helpers for reading transactional caches within the current repository transaction, plus a
 * listing of item type database IDs. Both cache readers take the transaction status from the
 * current database and retry any lookup whose future was cancelled. The class also holds logical
 * names for the item-states table and its columns.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MediatorUtil {
    public static final String
        ITEM_STATES_TABLE_LOGICAL_NAME  = "ITEM_STATES", //$NON-NLS-1$
        ITEM_STATES_ITEM_VALUE_LOGICAL_NAME  = "ITEM_VALUE",  //$NON-NLS-1$
        ITEM_STATES_ITEM_UUID_LOGICAL_NAME  = "ITEM_UUID", //$NON-NLS-1$
        ITEM_STATES_STATE_UUID_LOGICAL_NAME  = "KEY_UUID", //$NON-NLS-1$
        ITEM_STATES_ITEM_TYPE_DBID_LOGICAL_NAME  = "ITEM_TYPE_DBID", //$NON-NLS-1$
        ITEM_STATES_MODIFYTIME_LOGICAL_NAME = "MODIFIED"; //$NON-NLS-1$
        
    /**
     * Loops until every key has produced a value or null; keys whose value is null are left out of
     * the returned map instead of being mapped to null.
     */
    public static <K,V,C> Map<K,V> getFromCache(ITransactionalCache<K, V, C> cache, Collection<K> keys, C context) throws TeamRepositoryException {
        final ITransactionStatus txnStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
        // Working copy of the keys, so resolved keys can be removed without touching the caller's
        // collection; duplicate keys collapse here.
        Set<K> stillNeeded = new HashSet<K>(keys);
        Map<K,V> result = new HashMap<K,V>();
        while (!stillNeeded.isEmpty()) {
            // Futures are paired with keys by position, so the list must hold one future per key,
            // in the iteration order of stillNeeded.
            List<Future<V>> futures = cache.get(stillNeeded, context, txnStatus);
            Iterator<K> keyItr = stillNeeded.iterator();
            Iterator<Future<V>> futureItr = futures.iterator();
            while (keyItr.hasNext()) {
                K key = keyItr.next();
                Future<V> future = futureItr.next();
                try {
                    V value = future.get();
                    if (value != null)
                        result.put(key, value);
                    // Only resolved keys leave the set, and a cancelled future keeps its key.
                    // Example: with keys a, b and c, if b's future is cancelled, the next pass
                    // asks the cache for b alone.
                    keyItr.remove();                    
                } catch (InterruptedException e) {
                    throw new InternalRepositoryException(e);
                } catch (ExecutionException e) {
                    // The cause is unwrapped, so the caller sees the original failure inside the
                    // internal repository exception.
                    throw new InternalRepositoryException(e.getCause());
                } catch (CancellationException ce) {
                    // keep trying
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the cached value for one key without computing it, or null if the cache holds
     * nothing for the key; a cancelled future triggers another lookup.
     */
    public static <K,V,C> V getIfPresent(ITransactionalCache<K, V, C> cache, K key) throws TeamRepositoryException {
        final ITransactionStatus txnStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
        while (true) {
            try {
                IFutureValue<V> cachedValue = cache.getIfPresent(key, txnStatus);
                if (cachedValue == null)
                    return null;
                return cachedValue.get();
            } catch (InterruptedException e) {
                throw new TeamRepositoryException(e);
            } catch (CancellationException ce) {
                // keep trying
            }
        }
    }
    
    /**
     * Collects the database IDs of item types that resolve to unmanaged types; type names that
     * fail to parse or resolve to null are skipped.
     */
    public static List<Integer> getVersionableTypes() throws TeamRepositoryException {
        List<Integer> result = new ArrayList<Integer>();
       
        final Map<String,Integer> typesMap = ItemTypesToDBIDs.INSTANCE.getTypesMap();
        for (Map.Entry<String,Integer> e : typesMap.entrySet()) {
            String s = e.getKey();
            Integer i = e.getValue();
            final ItemType type;
            try {
                // A name that fails to parse raises IllegalArgumentException and is skipped, so
                // one bad name does not abort the listing.
                type = ItemUtil.string2ItemType(s);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            if (type != null && type.isUnmanaged()) {
                result.add(i);
            }
        }     
        return result;
    }
}
