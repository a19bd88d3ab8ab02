// Stand-in for the host platform: the pool of database connections. Each call gets a connection of
// its own to the host's database, outside the current transaction, and commits its work.
package com.ibm.team.repository.service.internal.memory;

import java.sql.Connection;
import java.sql.SQLException;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;

public class MemoryConnectionPoolService extends AbstractService implements IConnectionPoolService {

    /** Runs on a new connection; commits when the runnable returns, rolls back when it throws. */
    public <T> T withNewConnection(IConnectionRunnable<T> runnable) throws TeamRepositoryException {
        MemoryMetadataProviderManager manager = (MemoryMetadataProviderManager) getService(IComponentMetadataProviderManagerService.class);
        try (Connection connection = manager.openConnection()) {
            boolean done = false;
            try {
                T result = runnable.run(connection);
                connection.commit();
                done = true;
                return result;
            } finally {
                if (!done) {
                    connection.rollback();
                }
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(e);
        }
    }
}
