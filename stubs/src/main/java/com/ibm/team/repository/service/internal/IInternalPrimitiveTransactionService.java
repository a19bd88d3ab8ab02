// Stand-in for the host platform: the low-level transaction service, which can also run a block
// while no other transaction runs.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IInternalPrimitiveTransactionService {

    <T> T runInTransaction(boolean readOnly, IRepositoryRunnable<T> block) throws TeamRepositoryException;

    /** Runs {@code block} in a write transaction while no other transaction runs. */
    <T> T runExclusive(IRepositoryRunnable<T> block) throws TeamRepositoryException;
}
