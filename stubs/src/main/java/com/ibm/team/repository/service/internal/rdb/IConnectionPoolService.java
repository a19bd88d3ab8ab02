// Stand-in for the host platform: the pool of database connections.
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IConnectionPoolService {

    /** Runs {@code runnable} on a connection outside the current transaction. */
    <T> T withNewConnection(IConnectionRunnable<T> runnable) throws TeamRepositoryException;
}
