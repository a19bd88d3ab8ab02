// Stand-in for the host platform: the transaction service that runs a block of work in a
// transaction.
package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.ITransactionStatus;

public interface ITransactionService {

    <T> T runInTransaction(boolean readOnly, com.ibm.team.repository.service.ITransactionRunnable<T> block)
            throws TeamRepositoryException;

    <T> T runInNewTransaction(boolean readOnly, com.ibm.team.repository.service.ITransactionRunnable<T> block)
            throws TeamRepositoryException;

    /** Throws unless a transaction of one of the given kinds (a bit mask) is running. */
    void checkValidTransaction(int validTypes) throws TeamRepositoryException;

    /** The kind of the running transaction (a bit mask), 0 when none runs. */
    int currentTransactionType();

    ITransactionStatus getCurrentTransactionStatus();

    /** Runs the named task once the outermost running transaction has ended. */
    void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] arguments)
            throws TeamRepositoryException;
}
