// Stand-in for the host platform: a block of work that the transaction service runs in a
// transaction.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITransactionRunnable<T> {

    T run() throws TeamRepositoryException;
}
