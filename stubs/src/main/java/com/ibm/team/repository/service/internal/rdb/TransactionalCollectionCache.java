// Stand-in for the host platform: a transactional cache whose values are collections.
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.service.IDistributedOperationService;

public class TransactionalCollectionCache<K, I, V, C, E> extends TransactionalCache<K, I, TransactionalCollection<V>, C, E> {

    public TransactionalCollectionCache(Policy<K, I, TransactionalCollection<V>, C, E> policy,
            IDistributedOperationService operationService, String name, IDistributedMap.Serializer<I, String> keySerializer,
            IDistributedMap.Serializer<TransactionalCollection<V>, byte[]> valueSerializer) {
        super(policy, operationService, name, keySerializer, valueSerializer);
    }
}
