// Stand-in for the host platform: a block of work that the internal transaction service runs with
// the transaction's data mediator.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryRunnable<T> {

    T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException;
}
