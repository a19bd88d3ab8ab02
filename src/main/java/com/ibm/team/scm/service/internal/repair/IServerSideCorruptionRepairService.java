package com.ibm.team.scm.service.internal.repair;

import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;

import java.io.PrintWriter;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Service that defines corruption repair operations that should be executed on the server.
 * 
 */
public interface IServerSideCorruptionRepairService {
    /**
     * Repairs the state component lookup.
     * 
     * @param mediator
     *            mediator providing access to data store
     * @param cancellationSignal
     *            Signal set to true if operation must stop
     * @param statementReference
     *            place to store statement reference for cancellation
     * @param pw
     *            print writer to record results
     * @throws Throwable
     */
    void doRepairStateComponentLookup(RdbRepositoryDataMediator mediator, AtomicBoolean cancellationSignal, AtomicReference<Statement> statementReference, PrintWriter pw) throws Throwable; // $JL-EXC$

    /**
     * Repairs the merge state kind.
     * 
     * @param mediator
     *            mediator providing access to data store
     * @param ts
     *            transaction status
     * @param cancellationSignal
     *            Signal set to true if operation must stop
     * @param statementReference
     *            place to store statement reference for cancellation
     * @param pw
     *            print writer to show results
     * @throws Exception
     */
    void doRepairMergeStateKind(RdbRepositoryDataMediator mediator, ITransactionStatus ts, AtomicBoolean cancellationSignal, AtomicReference<Statement> statementReference, PrintWriter pw)
            throws Exception; // $JL-EXC$

    /**
     * Repairs the undone changes table.
     */
    void doRepairUndoneChangesTable(RdbRepositoryDataMediator mediator, AtomicBoolean cancellationSignal, AtomicReference<Statement> statementReference, PrintWriter pw) throws Throwable;
}
