// Stand-in for the host platform: a cache of values by key whose changes inside a transaction are
// seen only by that transaction until it commits.
package com.ibm.team.repository.service.internal.rdb;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.internal.ITransactionStatus;

public interface ITransactionalCache<K, V, C> {

    /** Picks keys to invalidate. */
    interface KeyMatcher<K> {

        boolean matches(K key);
    }

    /** The value of each key, in the order of the keys; values not cached yet are computed. */
    List<Future<V>> get(Collection<? extends K> keys, C context, ITransactionStatus status)
            throws TeamRepositoryException;

    Future<V> get(K key, C context, ITransactionStatus status) throws TeamRepositoryException;

    /** The value of the key if it is cached, or null. */
    IFutureValue<V> getIfPresent(K key, ITransactionStatus status) throws TeamRepositoryException;

    /** Makes {@code value} the value of the key for the rest of the transaction. */
    void replaceInTxn(K key, V value, ITransactionStatus status) throws TeamRepositoryException;

    void invalidateInTxn(K key, ITransactionStatus status) throws TeamRepositoryException;

    void invalidateInTxnIfMatching(KeyMatcher<K> matcher, ITransactionStatus status) throws TeamRepositoryException;

    void invalidateAllInTxn(ITransactionStatus status) throws TeamRepositoryException;

    /** Caches {@code value} for every transaction unless the key has a value already. */
    void putIfAbsent(K key, V value) throws TeamRepositoryException;

    /** Drops the value of the key for every transaction. */
    void invalidateGlobalValue(K key) throws TeamRepositoryException;
}
