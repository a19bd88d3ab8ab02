// Stand-in for the host platform: runs one update statement for each of a list of arguments, as a
// JDBC batch.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import com.ibm.team.repository.common.InternalRepositoryException;

public abstract class BatchUpdate {

    /** Sets the parameters of the statement for {@code arg}, the {@code index}-th argument. */
    public abstract void setParams(PreparedStatement ps, Object arg, int index) throws SQLException;

    /** Whether each statement must change exactly one row. */
    public boolean resultMustBe1() {
        return false;
    }

    public void execute(Connection conn, String sql, Object[] args) throws InternalRepositoryException {
        execute(conn, sql, Arrays.asList(args));
    }

    /** Runs the batch; a database failure is thrown as an InternalRepositoryException. */
    public void execute(Connection conn, String sql, Collection<?> args) throws InternalRepositoryException {
        if (args.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int index = 0;
            for (Object arg : args) {
                setParams(ps, arg, index++);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            if (resultMustBe1()) {
                for (int count : counts) {
                    if (count != 1 && count != PreparedStatement.SUCCESS_NO_INFO) {
                        throw new InternalRepositoryException("Expected 1 row changed but was " + count + ": " + sql); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(e.getMessage(), e);
        }
    }
}
