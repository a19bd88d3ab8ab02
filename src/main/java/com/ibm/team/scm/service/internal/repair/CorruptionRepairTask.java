/*
 * Periodic asynchronous task that runs three server-side repair passes in a fixed order: change
 * set merge state kind, then state component lookup, then the undone changes table. Each pass goes
 * through the inherited runTask with its own id and a shared cancellation flag. repairsDone
 * records whether every pass reported done, and getFixedDelay reads it to pick the next delay.
 */
package com.ibm.team.scm.service.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IInterruptibleAsynchronousTask;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.service.internal.AbstractScmInterruptibleAsyncTask;

import java.io.PrintWriter;

/**
 * Service task that runs the server-side corruption repairs.
 */
public class CorruptionRepairTask extends AbstractScmInterruptibleAsyncTask implements IInterruptibleAsynchronousTask {

    /**
     * Task id, and also the prefix of each repair pass id.
     */
    private static final String ID = "com.ibm.team.scm.corruptionRepair"; //$NON-NLS-1$

    private static final String CHANGESET_KIND_REPAIR_ID = ID + ".changesetKindRepair"; //$NON-NLS-1$

    private static final String STATE_COMPONENT_LOOKUP_REPAIR_ID = ID + ".stateComponentLookupRepair"; //$NON-NLS-1$

    private static final String UNDONE_CHANGES_TABLE_REPAIR_ID = ID + ".undoneChangesTableRepairGood"; //$NON-NLS-1$

    /**
     * Volatile so that the value written at the end of runTask is seen by the thread that calls
     * getFixedDelay.
     */
    private volatile boolean repairsDone = false;

    public CorruptionRepairTask() {
    }

    public String getTaskId() {
        return ID;
    }

    protected void deactivate() {
        // Reset so that a reactivated task starts out not done.
        repairsDone = false;
    }

    protected void runTask() throws TeamRepositoryException {
        // Starts true and is ANDed with each pass's result, so a single false result keeps
        // repairsDone false.
        boolean allDone = true;
        // repair the merge state kind
        final IInternalTransactionService txnService = getService(IInternalTransactionService.class);

        // One-element array through which the inherited runTask reports cancellation; it is
        // checked after each pass.
        final boolean[] cancelled = new boolean[] { false };
        allDone &= runTask(new RepairRunnable() {
            public void run(RdbRepositoryDataMediator mediator, PrintWriter pw) throws Throwable {
                // Only this pass receives the current transaction status.
                getService(IServerSideCorruptionRepairService.class).doRepairMergeStateKind(mediator, txnService.getCurrentTransactionStatus(),
                        getCancellationSignal(), getStatementReference(), pw);
            }
        }, CHANGESET_KIND_REPAIR_ID, txnService, cancelled);

        // On cancellation the later passes are skipped and repairsDone keeps its earlier value.
        if (cancelled[0]) {
            return;
        }

        // repair the state component lookup
        allDone &= runTask(new RepairRunnable() {
            public void run(RdbRepositoryDataMediator mediator, PrintWriter pw) throws Throwable {
                getService(IServerSideCorruptionRepairService.class).doRepairStateComponentLookup(mediator, getCancellationSignal(),
                        getStatementReference(), pw);
            }
        }, STATE_COMPONENT_LOOKUP_REPAIR_ID, txnService, cancelled);

        if (cancelled[0]) {
            return;
        }

        // repair undone changes table
        allDone &= runTask(new RepairRunnable() {
            public void run(RdbRepositoryDataMediator mediator, PrintWriter pw) throws Throwable {
                getService(IServerSideCorruptionRepairService.class).doRepairUndoneChangesTable(mediator, getCancellationSignal(),
                        getStatementReference(), pw);
            }
        }, UNDONE_CHANGES_TABLE_REPAIR_ID, txnService, cancelled);

        repairsDone = allDone;
    }

    public long getFixedDelay() {
        // Returns -1 once a full run has reported every pass done, and 1 otherwise.
        return repairsDone ? -1L : 1;
    }

}
