// Stand-in for the host platform: a transactional cache whose values a policy computes. Values are
// kept in memory: one map for all transactions, and one for each running transaction that holds
// the values it replaced or computed. When a transaction ends its map is dropped; when it
// committed, the keys it replaced or invalidated are dropped from the shared map too.
package com.ibm.team.repository.service.internal.rdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.ITransactionStatus;

public class TransactionalCache<K, I, V, C, E> implements ITransactionalCache<K, V, C> {

    /** Computes the values of the cache and is told what happens to them. */
    public interface Policy<K, I, V, C, E> {

        I toInternalKey(K key);

        V computeValue(K key, C context) throws TeamRepositoryException;

        /** Computes the values of the keys and hands each to {@code callback}. */
        void computeValues(Collection<K> keys, C context, ComputeCallback<K, V> callback)
                throws TeamRepositoryException;

        E computeExtraInfo(K key, V value);

        void extraInfoChanged(K key, E oldExtraInfo, E newExtraInfo);

        void cacheHit(K key);

        void cacheMiss(K key);

        void cacheAdded(K key);

        void cacheInvalidated(K key);

        void cacheAutoUpdated(K key);
    }

    /** Receives computed values. */
    public interface ComputeCallback<K, V> {

        void put(K key, V value) throws TeamRepositoryException;
    }

    /** A value that is already known. */
    static final class Known<K, V> implements IFutureValue<V>, Future<V> {
        final K key;
        final V value;

        Known(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public V get() {
            return value;
        }

        public V get(long timeout, TimeUnit unit) {
            return value;
        }

        public V getIfSet() {
            return value;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }
    }

    /** What a running transaction sees: its own values, and the keys it changed. */
    private final class TxnView {
        final Map<I, Known<K, V>> values = new ConcurrentHashMap<I, Known<K, V>>();
        final Set<I> changed = ConcurrentHashMap.newKeySet();
        final Map<I, K> changedKeys = new ConcurrentHashMap<I, K>();
    }

    private final Policy<K, I, V, C, E> policy;
    private final Map<I, Known<K, V>> shared = new ConcurrentHashMap<I, Known<K, V>>();
    private final Map<String, TxnView> views = new ConcurrentHashMap<String, TxnView>();

    /**
     * The operation service and serializers would share the values with other servers of a
     * cluster; this single server keeps them to itself.
     */
    public TransactionalCache(Policy<K, I, V, C, E> policy, IDistributedOperationService operationService,
            String name, IDistributedMap.Serializer<I, String> keySerializer,
            IDistributedMap.Serializer<V, byte[]> valueSerializer) {
        this.policy = policy;
    }

    /** The view of a running local transaction, or null outside one. */
    private TxnView view(ITransactionStatus status, boolean create) throws TeamRepositoryException {
        try {
            if (status == null || status.isRemote() || status.isDone(true)) {
                return null;
            }
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
        final String id = status.getId();
        TxnView view = views.get(id);
        if (view == null && create) {
            final TxnView newView = new TxnView();
            view = views.putIfAbsent(id, newView);
            if (view == null) {
                view = newView;
                status.registerOnCompleteRunnable(new Runnable() {
                    public void run() {
                        end(id, newView);
                    }
                });
            }
        }
        return view;
    }

    private void end(String id, TxnView view) {
        views.remove(id);
        for (Map.Entry<I, K> e : view.changedKeys.entrySet()) {
            if (shared.remove(e.getKey()) != null) {
                policy.cacheInvalidated(e.getValue());
            }
        }
    }

    private Known<K, V> lookup(K key, TxnView view) {
        I ik = policy.toInternalKey(key);
        if (view != null) {
            Known<K, V> v = view.values.get(ik);
            if (v != null || view.changed.contains(ik)) {
                return v;
            }
        }
        return shared.get(ik);
    }

    private void store(K key, V value, TxnView view) {
        I ik = policy.toInternalKey(key);
        Known<K, V> known = new Known<K, V>(key, value);
        if (view != null) {
            view.values.put(ik, known);
        } else {
            Known<K, V> old = shared.put(ik, known);
            policy.cacheAdded(key);
            policy.extraInfoChanged(key, old == null ? null : policy.computeExtraInfo(key, old.value),
                    policy.computeExtraInfo(key, value));
        }
    }

    public List<Future<V>> get(Collection<? extends K> keys, C context, ITransactionStatus status)
            throws TeamRepositoryException {
        final TxnView view = view(status, true);
        final Map<I, Future<V>> found = new ConcurrentHashMap<I, Future<V>>();
        List<K> missing = new ArrayList<K>();
        for (K key : keys) {
            Known<K, V> v = lookup(key, view);
            if (v != null) {
                policy.cacheHit(key);
                found.put(policy.toInternalKey(key), v);
            } else {
                policy.cacheMiss(key);
                missing.add(key);
            }
        }
        if (!missing.isEmpty()) {
            policy.computeValues(missing, context, new ComputeCallback<K, V>() {
                public void put(K key, V value) {
                    store(key, value, view);
                    found.put(policy.toInternalKey(key), new Known<K, V>(key, value));
                }
            });
        }
        List<Future<V>> result = new ArrayList<Future<V>>(keys.size());
        for (K key : keys) {
            result.add(found.get(policy.toInternalKey(key)));
        }
        return result;
    }

    public Future<V> get(K key, C context, ITransactionStatus status) throws TeamRepositoryException {
        TxnView view = view(status, true);
        Known<K, V> v = lookup(key, view);
        if (v != null) {
            policy.cacheHit(key);
            return v;
        }
        policy.cacheMiss(key);
        V value = policy.computeValue(key, context);
        store(key, value, view);
        return new Known<K, V>(key, value);
    }

    public IFutureValue<V> getIfPresent(K key, ITransactionStatus status) throws TeamRepositoryException {
        return lookup(key, view(status, false));
    }

    public void replaceInTxn(K key, V value, ITransactionStatus status) throws TeamRepositoryException {
        TxnView view = view(status, true);
        if (view == null) {
            invalidateGlobalValue(key);
            return;
        }
        I ik = policy.toInternalKey(key);
        view.changed.add(ik);
        view.changedKeys.put(ik, key);
        view.values.put(ik, new Known<K, V>(key, value));
        policy.cacheAutoUpdated(key);
    }

    public void invalidateInTxn(K key, ITransactionStatus status) throws TeamRepositoryException {
        TxnView view = view(status, true);
        if (view == null) {
            invalidateGlobalValue(key);
            return;
        }
        I ik = policy.toInternalKey(key);
        view.changed.add(ik);
        view.changedKeys.put(ik, key);
        view.values.remove(ik);
        policy.cacheInvalidated(key);
    }

    public void invalidateInTxnIfMatching(KeyMatcher<K> matcher, ITransactionStatus status)
            throws TeamRepositoryException {
        List<K> keys = new ArrayList<K>();
        for (Known<K, V> v : shared.values()) {
            keys.add(v.key);
        }
        TxnView view = view(status, false);
        if (view != null) {
            for (Known<K, V> v : view.values.values()) {
                keys.add(v.key);
            }
        }
        for (K key : keys) {
            if (matcher.matches(key)) {
                invalidateInTxn(key, status);
            }
        }
    }

    public void invalidateAllInTxn(ITransactionStatus status) throws TeamRepositoryException {
        invalidateInTxnIfMatching(new KeyMatcher<K>() {
            public boolean matches(K key) {
                return true;
            }
        }, status);
    }

    public void putIfAbsent(K key, V value) {
        I ik = policy.toInternalKey(key);
        if (shared.putIfAbsent(ik, new Known<K, V>(key, value)) == null) {
            policy.cacheAdded(key);
            policy.extraInfoChanged(key, null, policy.computeExtraInfo(key, value));
        }
    }

    public void invalidateGlobalValue(K key) {
        Known<K, V> old = shared.remove(policy.toInternalKey(key));
        if (old != null) {
            policy.cacheInvalidated(key);
            policy.extraInfoChanged(key, policy.computeExtraInfo(key, old.value), null);
        }
    }
}
