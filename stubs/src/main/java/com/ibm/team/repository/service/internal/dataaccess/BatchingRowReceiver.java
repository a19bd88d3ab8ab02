// Stand-in for the host platform: the row receiver's helpers; builds the exception that reports a
// failed row.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.Connection;
import java.sql.SQLException;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;

public final class BatchingRowReceiver {

    private BatchingRowReceiver() {
    }

    public static InternalRepositoryException createIRE(String message, String sql, AbstractRow row,
            Connection connection, SQLException cause) throws TeamRepositoryException {
        return new InternalRepositoryException(message + ": " + sql, cause); //$NON-NLS-1$
    }
}
