/*
 * Wraps a transactional cache that can be switched on and off at runtime. While it is enabled,
 * every lookup and invalidation is forwarded to a cache created by the provider. While it is
 * disabled, the policy computes values on request, and they are remembered only for the current
 * transaction, in maps keyed first by transaction id and then by internal key. A per-transaction
 * map is created on the first store and removed by a runnable registered on the transaction status
 * to run at completion. A null, remote or finished status bypasses these maps entirely, so every
 * lookup for it recomputes.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TransactionalCacheWrapper<K, I, V, C, E> implements ITransactionalCache<K, V, C> {
    protected final TransactionalCache.Policy<K, I, V, C, E>  policy;
    protected final TransactionalCacheProvider<K, I, V, C, E>  provider;
    /**
     * Transaction id to that transaction's values, keyed by the policy's internal key; read and
     * written only while no delegate cache is set.
     */
    protected final ConcurrentHashMap<String, ConcurrentHashMap<I, ComputedValue<K, V>>>  inTransactionCache;
    
    /**
     * Volatile so that a swap made by setEnabled is seen by all threads; each method copies it
     * once into a local so that a concurrent disable cannot null it between the check and the
     * call.
     */
    protected volatile ITransactionalCache<K,V,C> cache;
    
    public TransactionalCacheWrapper(TransactionalCacheProvider<K, I, V, C, E>  cacheProvider, ICachePropertiesService propsSvc) 
    throws TeamRepositoryException {
        this.policy = cacheProvider.getPolicy();
        this.provider = cacheProvider;
        this.cache = null;
        inTransactionCache = new ConcurrentHashMap<String, ConcurrentHashMap<I,ComputedValue<K,V>>>();
        // Registration comes last, after every field has been assigned, so the properties service
        // can call setEnabled at once.
        propsSvc.registerCache(provider.getName(), this);
    }
    
    
    /**
     * Enabling creates a delegate only if none exists, so repeated enables keep its contents.
     * Disabling just drops the reference, so later calls fall back to per-transaction maps, which
     * were not filled while the delegate was active.
     */
    public void setEnabled(boolean value) throws TeamRepositoryException {
        if(value) {
            if(cache == null) {
                this.cache = provider.createTransactionalCache();
            }
        } else {
            this.cache = null;
        }
    }
    
    /**
     * An already computed value, exposed as a completed future.
     */
    private static class ComputedValue<K, Val> implements IFutureValue<Val> {
        private final Val value;
        /**
         * Kept beside the value because maps are keyed by internal key, and matcher-based
         * invalidation must test the original key.
         */
        private final K key;
        ComputedValue(K key, Val value) {
            this.key = key;
            this.value = value;
        }
        /**
         * Cancel never succeeds and isDone is always true, so getComplete's retry on cancellation
         * is never taken for these values.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }
        public Val get() {
            return value;
        }
        public K getKey() { return key; }
        public Val get(long timeout, TimeUnit unit) {
            return value;
        }
        public Val getIfSet() {
            return value;
        }
        public boolean isCancelled() {
            return false;
        }
        public boolean isDone() {
            return true;
        }
        public String toString() {
            return String.valueOf(value);
        }
    }
    
    
    
    
    /**
     * Callback that the policy's computeValues calls for each value it produces; it fills the
     * caller's result map and the transaction's map in one step.
     */
    private class FetchResults implements TransactionalCache.ComputeCallback<K, V> {
        final HashMap<I, Future<V>> results;
        final ITransactionStatus status;
        
        public FetchResults(HashMap<I, Future<V>> results, ITransactionStatus status) {
            this.results = results;
            this.status = status;
        }
        
        public void put(K key, V value) throws TeamRepositoryException {
            results.put(policy.toInternalKey(key), new ComputedValue<K, V>(key, value));
            storeInCache(status, key, value);
        }
    }
    
    /**
     * Returns null both on a miss and when the status cannot hold values; every caller treats null
     * as "compute it".
     */
    private IFutureValue<V> getFromCache(ITransactionStatus status, K key) throws TeamRepositoryException {
        try {
            if(status == null || status.isDone(true) || status.isRemote()) {
                return null;
            }
            I ik = policy.toInternalKey(key);
            String id = status.getId();
            ConcurrentHashMap<I, ComputedValue<K, V>>  map = inTransactionCache.get(id);
            if(map == null) return null;
            return map.get(ik);
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    private void storeInCache(ITransactionStatus status, K key, V value) throws TeamRepositoryException {
        try {
            // Checks the status before getId so that a null status is never dereferenced.
            if(status == null || status.isRemote() || status.isDone(true)) return;
            final String id = status.getId();
            ConcurrentHashMap<I, ComputedValue<K, V>>  map = null;
            map = inTransactionCache.get(id);
            if(map == null) {
                ConcurrentHashMap<I, ComputedValue<K, V>>  newMap = new ConcurrentHashMap<I, ComputedValue<K, V>>();
                boolean success = false;
                // putIfAbsent settles races between threads of the same transaction: only the
                // thread whose map won registers the cleanup runnable, and the others write into
                // the winner's map.
                map = inTransactionCache.putIfAbsent(id, newMap);
                try {
                    if(map == null) {
                        // Drop the per-transaction map once the transaction completes
                        status.registerOnCompleteRunnable(new Runnable() {
                            public void run() {
                                inTransactionCache.remove(id);
                            }
                        });
                        // If the transaction finished before the runnable was registered, the
                        // value is not stored; returning here skips success = true, so the finally
                        // block removes the just-added map.
                        if(status.isDone(false)) return;
                        map = newMap;
                    }
                    success = true;
                } finally {
                    // Also removes the map when registerOnCompleteRunnable throws, so no map is
                    // left without a cleanup runnable.
                    if(!success) {
                        this.inTransactionCache.remove(id);
                    }
                }
            }
            
            I ik = policy.toInternalKey(key);
            ComputedValue<K, V> newValue = new ComputedValue<K, V>(key, value);
            map.put(ik, newValue);
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
    }
    private void removeFromCache(ITransactionStatus status, K key) throws TeamRepositoryException {
        try {
            if(status == null || status.isDone(true) || status.isRemote()) {
                return;
            }
            I ik = policy.toInternalKey(key);
            String id = status.getId();
            ConcurrentHashMap<I, ComputedValue<K, V>>  map = inTransactionCache.get(id);
            if(map == null) return;
            map.remove(ik);
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    public void clearCache(ITransactionStatus status) throws TeamRepositoryException {
        try {
            if(status == null || status.isDone(true) || status.isRemote()) {
                return;
            }
            String id = status.getId();
            ConcurrentHashMap<I, ComputedValue<K, V>>  map = inTransactionCache.get(id);
            if(map == null) return;
            map.clear();
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    public List<Future<V>> get(Collection<? extends K> keys, C context, ITransactionStatus curTxnStatus)
    throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            return c.get(keys, context, curTxnStatus);
        }
        
        // Sized for the 0.75 default load factor: 30 keys give an initial capacity of 40, which
        // holds 30 entries without resizing.
        HashMap<I, Future<V>>  resultMap = new HashMap<I, Future<V>> (keys.size() * 4 / 3);
        ArrayList<K> missingKeys = new ArrayList<K>(keys.size());
        for(K key : keys) {
            Future<V>  value = getFromCache(curTxnStatus, key);
            if(value != null) {
                // Keys with equal internal keys share one entry, and the final loop looks each key
                // up again, so duplicates receive the same future.
                resultMap.put(policy.toInternalKey(key), value);
            } else {
                missingKeys.add(key);
            }
        }
        
        FetchResults  results = new FetchResults(resultMap, curTxnStatus);
        
        // Called even when missingKeys is empty. Each value the policy reports lands in resultMap
        // through FetchResults.put.
        policy.computeValues(missingKeys, context, results);
        
        ArrayList<Future<V> > result = new ArrayList<Future<V> >(keys.size());
        for(K key : keys) {
            // One element per input key, in input order; a key the policy never reported yields
            // null here.
            result.add(resultMap.get(policy.toInternalKey(key)));
        }
        
        return result;
    }
    
    
    public void replaceInTxn(K key, V value, ITransactionStatus curTxnStatus)
            throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            c.replaceInTxn(key, value, curTxnStatus);
            return;
        }
        storeInCache(curTxnStatus, key, value);
    }


    public Future<V> get(K key, C context, ITransactionStatus curTxnStatus)
    throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            return c.get(key, context, curTxnStatus);
        }
        
        Future<V> f = getFromCache(curTxnStatus, key);
        if(f != null) return f; 
        
        // Computed synchronously. The value is recorded for the transaction when its status allows
        // and is returned as an already-completed future.
        V value = policy.computeValue(key, context);
        storeInCache(curTxnStatus, key, value);
        return new ComputedValue<K, V>(key, value); 
    }


    public V getComplete(K key, C context,
            ITransactionStatus curTxnStatus)
    throws TeamRepositoryException {
        // Only a CancellationException causes another lookup. An ExecutionException is rethrown
        // with its cause unwrapped, and an interrupt becomes an InternalRepositoryException.
        while(true) {
            Future<V> fV = get(key, context, curTxnStatus);
            try {
                return fV.get();
            } catch (ExecutionException e) {
                throw new TeamRepositoryException(e.getCause());
            } catch (InterruptedException e) {
                throw new InternalRepositoryException(e);
            } catch (CancellationException e) {
                // retry with a fresh lookup
            }
        }
    }


    public IFutureValue<V> getIfPresent(K key, ITransactionStatus curTxnStatus)
    throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            return c.getIfPresent(key, curTxnStatus);
        }
        return getFromCache(curTxnStatus, key);
    }


    public void invalidateInTxn(K key, ITransactionStatus curTxnStatus)
    throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            c.invalidateInTxn(key, curTxnStatus);
            return;
        }
        removeFromCache(curTxnStatus, key);
    }


    public void invalidateInTxnIfMatching(KeyMatcher<K> matcher, ITransactionStatus curTxnStatus)
    throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            c.invalidateInTxnIfMatching(matcher, curTxnStatus);
            return;
        }
        try {
            if(curTxnStatus == null || curTxnStatus.isDone(true) || curTxnStatus.isRemote()) {
                return;
            }
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
        // Values are scanned rather than looked up by key, because the matcher tests the original
        // keys stored in each ComputedValue.
        ConcurrentHashMap<I, ComputedValue<K, V>> map = inTransactionCache.get(curTxnStatus.getId());
        if(map != null) {
            Iterator<ComputedValue<K, V>>  iterator = map.values().iterator();
            while(iterator.hasNext()) {
                ComputedValue<K, V> cv = iterator.next();
                if(matcher.matches(cv.getKey())) {
                    // Removal through the values iterator is supported by ConcurrentHashMap and
                    // does not throw ConcurrentModificationException during the scan.
                    iterator.remove();
                }
            }
        } else return;
    }
    
    
    /**
     * The key argument is used in neither branch; both behave exactly like the two-argument
     * overload.
     */
    public void invalidateInTxnIfMatching(KeyMatcher<K> matcher, K key, ITransactionStatus curTxnStatus)
            throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            c.invalidateInTxnIfMatching(matcher, curTxnStatus);
            return;
        }
        try {
            if(curTxnStatus == null || curTxnStatus.isDone(true) || curTxnStatus.isRemote()) {
                return;
            }
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
        ConcurrentHashMap<I, ComputedValue<K, V>> map = inTransactionCache.get(curTxnStatus.getId());
        if(map != null) {
            Iterator<ComputedValue<K, V>>  iterator = map.values().iterator();
            while(iterator.hasNext()) {
                ComputedValue<K, V> cv = iterator.next();
                if(matcher.matches(cv.getKey())) {
                    iterator.remove();
                }
            }
        } else return;
    }


    /**
     * clearCache empties the transaction's map but leaves it registered; the completion runnable
     * removes it later.
     */
    public void invalidateAllInTxn(ITransactionStatus curTxnStatus)
    throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            c.invalidateAllInTxn(curTxnStatus);
            return;
        }
        clearCache(curTxnStatus);
    }


    /**
     * Does nothing while disabled, because values outside a transaction are kept only by the
     * delegate cache.
     */
    public void putIfAbsent(K key, V value)
    throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            c.putIfAbsent(key, value);
        }
    }


    /**
     * Likewise a no-op while disabled; per-transaction maps are not touched by global
     * invalidation.
     */
    public void invalidateGlobalValue(K key)
            throws TeamRepositoryException {
        ITransactionalCache<K,V,C> c = cache;
        if(c != null) {
            c.invalidateGlobalValue(key);
        }
    }
    
}
