package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

/**
 * Abstract class providing a means of obtaining a {@link ITransactionalCache} instance.
 *
 * @param <K> the key-type for this cache
 * @param <I> the internal key-type for this cache
 * @param <V> the value-type for this cache
 * @param <C> the context-type for this cache
 * @param <E> the extra info type for this cache's Policy
 */
public abstract class TransactionalCacheProvider<K,I,V,C,E> {


	/**
	 * 
	 * @return a new {@link ITransactionalCache} instance
	 */
	public abstract ITransactionalCache<K,V,C> createTransactionalCache() throws TeamRepositoryException;
	

	/**
	 * 
	 * @return the cache's {@link TransactionalCache.Policy}
	 */
	public abstract TransactionalCache.Policy<K, I, V, C, E> getPolicy();

	/**
	 * 
	 * @return the cache's name
	 */
	public abstract String getName();

	
}
