// Stand-in for the host platform: receives the rows to write in a transaction and writes them
// through its connection.
package com.ibm.team.repository.service.internal.dataaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.WeakHashMap;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.MediatorDependencies;

public interface IRowReceiver {

    void receiveInsert(AbstractRow row) throws TeamRepositoryException;

    void receiveUpdate(AbstractRow row) throws TeamRepositoryException;

    void receiveDelete(AbstractRow row) throws TeamRepositoryException;

    /**
     * Writes an inserted row. {@code order} ranks the row among the rows of the transaction and
     * {@code mayDefer} lets the receiver write it later; this receiver writes it at once.
     */
    default void receiveInsert(AbstractRow row, int order, boolean mayDefer) throws TeamRepositoryException {
        receiveInsert(row);
    }

    default void receiveUpdate(AbstractRow row, int order, boolean mayDefer) throws TeamRepositoryException {
        receiveUpdate(row);
    }

    default void receiveDelete(AbstractRow row, int order, boolean mayDefer) throws TeamRepositoryException {
        receiveDelete(row);
    }

    /** The time of the transaction: the same for every row written through this connection. */
    Timestamp transactionTime();

    /** Finds the row receiver of a connection. */
    final class Locator {

        private static final Map<Connection, Timestamp> TIMES = new WeakHashMap<Connection, Timestamp>();

        private Locator() {
        }

        /** A receiver that writes each row at once through {@code connection}. */
        public static IRowReceiver getRowReceiver(final Connection connection, final MediatorDependencies dependencies) {
            return new IRowReceiver() {
                public void receiveInsert(AbstractRow row) throws TeamRepositoryException {
                    write(connection, row, this, dependencies);
                }

                public void receiveUpdate(AbstractRow row) throws TeamRepositoryException {
                    write(connection, row, this, dependencies);
                }

                public void receiveDelete(AbstractRow row) throws TeamRepositoryException {
                    write(connection, row, this, dependencies);
                }

                public Timestamp transactionTime() {
                    synchronized (TIMES) {
                        return TIMES.computeIfAbsent(connection, c -> new Timestamp(System.currentTimeMillis()));
                    }
                }
            };
        }

        /** Rows are written when received, so nothing is left to write. */
        public static void executePendingChanges(Connection connection, boolean all) {
        }

        private static void write(Connection connection, AbstractRow row, IRowReceiver receiver,
                MediatorDependencies dependencies) throws TeamRepositoryException {
            if (row.skipRow()) {
                return;
            }
            row.setDbProvider(dependencies == null ? null : dependencies.getDbProvider());
            String sql = row.getSQL();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                row.setParameters(ps);
                row.validateResult(ps.executeUpdate());
            } catch (SQLException e) {
                row.handleExecuteException(e, receiver);
            }
        }
    }
}
