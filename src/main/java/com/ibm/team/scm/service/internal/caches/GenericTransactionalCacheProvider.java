/*
 * Holds the parts needed to build a TransactionalCache: the policy, the distributed operation
 * service, the cache name, and the key and value serializers. It hands out new cache instances on
 * request. All fields are set once in the constructor. As a result, every cache this provider
 * creates shares the same policy object and serializers.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

public class GenericTransactionalCacheProvider<K,I,V,C,E> extends TransactionalCacheProvider<K,I,V,C,E> {

	/**
	 * Shared by every cache created here and also exposed through getPolicy, so its counters and
	 * state are common to all of them.
	 */
	protected final TransactionalCache.Policy<K,I,V,C,E> policy;
	
	protected final IDistributedOperationService distributedOperationService;
	protected final String cacheName;
	/**
	 * Turns internal keys into strings, and values into byte arrays, for the distributed map
	 * behind the cache.
	 */
	protected final IDistributedMap.Serializer<I, String> keySerializer;
	protected final IDistributedMap.Serializer<V, byte[]> valueSerializer;

	public GenericTransactionalCacheProvider(TransactionalCache.Policy<K, I,V, C,E> policy, IDistributedOperationService distributedOperationService, String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<V, byte[]> valueSerializer ){
		this.policy = policy;
		this.distributedOperationService = distributedOperationService;
		this.cacheName=cacheName;
		this.keySerializer=keySerializer;
		this.valueSerializer=valueSerializer;
	}
	
	/**
	 * Builds a fresh TransactionalCache on each call rather than returning a stored instance.
	 */
	@Override
	public ITransactionalCache<K, V, C> createTransactionalCache() throws TeamRepositoryException{
		return new TransactionalCache<K,I,V,C,E>(policy, distributedOperationService,cacheName,keySerializer,valueSerializer);
	}

	@Override
	public TransactionalCache.Policy<K, I, V, C, E> getPolicy() {
		return policy;
	}

	@Override
	public String getName() {
		return cacheName;
	}

}
