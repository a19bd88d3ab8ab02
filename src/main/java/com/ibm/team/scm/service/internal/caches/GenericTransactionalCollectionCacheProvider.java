/*
 * Specializes the generic provider for caches whose values are TransactionalCollection instances.
 * It keeps all the fields and accessors of its superclass. It changes only the kind of cache
 * object that it creates. The policy and the value serializer must therefore both work with
 * TransactionalCollection values.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollectionCache;

/**
 * A provider that creates {@link TransactionalCollectionCache} instances
 * for {@link TransactionalCollection} values.
 */
public class GenericTransactionalCollectionCacheProvider<K,I,V,C,E> extends GenericTransactionalCacheProvider<K,I,TransactionalCollection<V>,C,E> {

	public GenericTransactionalCollectionCacheProvider(TransactionalCache.Policy<K, I, TransactionalCollection<V>, C, E> policy, IDistributedOperationService distributedOperationService,   String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<TransactionalCollection<V>, byte[]> valueSerializer){
		super(policy,distributedOperationService,cacheName,keySerializer,valueSerializer);
	}
	
	/**
	 * Each call returns a new TransactionalCollectionCache built from the inherited policy,
	 * service, name and serializers, in place of a plain TransactionalCache.
	 */
	@Override
	public ITransactionalCache<K, TransactionalCollection<V>, C> createTransactionalCache() throws TeamRepositoryException{
		return new TransactionalCollectionCache<K,I,V,C,E>(policy, distributedOperationService,cacheName,keySerializer,valueSerializer);
	}
}
