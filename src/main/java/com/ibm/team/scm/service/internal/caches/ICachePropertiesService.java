/*
 * Declares a service with which caches register under a name, and that clears registered caches
 * for a given transaction status.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.ITransactionStatus;

public interface ICachePropertiesService {

	void registerCache(String name, TransactionalCacheWrapper<?, ?, ?, ?, ?> cacheWrapper) throws TeamRepositoryException;

	void clearCaches(ITransactionStatus transactionStatus) throws TeamRepositoryException;

	
}
