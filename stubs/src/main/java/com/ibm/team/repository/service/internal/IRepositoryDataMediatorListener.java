// Stand-in for the host platform: told by a data mediator how its transaction ends.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryDataMediatorListener {

    void writtenPendingChanges() throws TeamRepositoryException;

    void preTransactionCommit() throws TeamRepositoryException;

    void transactionCommitted();

    void transactionRolledBack();
}
