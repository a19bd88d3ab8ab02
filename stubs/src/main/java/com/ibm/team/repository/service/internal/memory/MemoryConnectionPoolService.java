// Stand-in for the host platform: the pool of database connections. The in-memory host keeps its
// items without a database, so it has no connection to give.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;

public class MemoryConnectionPoolService extends AbstractService implements IConnectionPoolService {

    public <T> T withNewConnection(IConnectionRunnable<T> runnable) {
        throw new UnsupportedOperationException("The in-memory host has no database connection"); //$NON-NLS-1$
    }
}
