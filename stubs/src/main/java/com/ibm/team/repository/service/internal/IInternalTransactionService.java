// Stand-in for the host platform: the transaction service as the host's own services see it; it
// also hands the block the transaction's data mediator.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionService;

public interface IInternalTransactionService extends ITransactionService {

    <T> T runInTransaction(boolean readOnly, IRepositoryRunnable<T> block) throws TeamRepositoryException;

    /** Whether the database keeps row versions (so readers do not wait for writers). */
    boolean isDBRowVersioned();
}
