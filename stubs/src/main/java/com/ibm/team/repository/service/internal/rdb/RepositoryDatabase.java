// Stand-in for the host platform: the repository's database as seen from the current thread: the
// status and kind of the transaction it runs.
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.ITransactionStatus;

public abstract class RepositoryDatabase {

    private static volatile RepositoryDatabase current;

    /** Called by the host: makes {@code database} the one {@link #getCurrentDatabase()} answers. */
    public static void setCurrentDatabase(RepositoryDatabase database) {
        current = database;
    }

    public static RepositoryDatabase getCurrentDatabase() {
        return current;
    }

    /** The status of the transaction the current thread runs, or null. */
    public abstract ITransactionStatus getCurrentTransactionStatus();

    /** The kind of that transaction (a bit mask), 1 when none runs. */
    public abstract int currentTransactionType();

    public abstract IDbProvider getDbProvider();
}
