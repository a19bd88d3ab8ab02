// Stand-in for the host platform: the status of one transaction, which says whether it has ended
// and how, and runs the given runnables once it has.
package com.ibm.team.repository.service.internal;

public interface ITransactionStatus {

    /** An id unique to the transaction. */
    String getId();

    /** Whether the transaction has ended. */
    boolean isDone();

    /**
     * Whether the transaction has ended; with {@code orEnding} also true while it is ending
     * (committing or rolling back).
     */
    boolean isDone(boolean orEnding) throws InterruptedException;

    /** Waits until the transaction has ended and answers whether it committed. */
    boolean get() throws InterruptedException;

    /** Whether the transaction runs on another server. */
    boolean isRemote();

    /** Runs {@code runnable} once the transaction has ended (at once if it already has). */
    void registerOnCompleteRunnable(Runnable runnable);
}
