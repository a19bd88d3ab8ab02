// Stand-in for the host platform: the status of one in-memory transaction.
package com.ibm.team.repository.service.internal.memory;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.ITransactionStatus;

final class MemoryTransactionStatus implements ITransactionStatus {

    private static final int RUNNING = 0;
    private static final int ENDING = 1;
    private static final int DONE = 2;

    private final String id = UUID.generate().getUuidValue();
    private final List<Runnable> onComplete = new ArrayList<Runnable>();
    private int state = RUNNING;
    private boolean committed;

    public String getId() {
        return id;
    }

    public synchronized boolean isDone() {
        return state == DONE;
    }

    public synchronized boolean isDone(boolean orEnding) {
        return orEnding ? state != RUNNING : state == DONE;
    }

    public synchronized boolean get() throws InterruptedException {
        while (state != DONE) {
            wait();
        }
        return committed;
    }

    /** Transactions run on this server. */
    public boolean isRemote() {
        return false;
    }

    public void registerOnCompleteRunnable(Runnable runnable) {
        synchronized (this) {
            if (state != DONE) {
                onComplete.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    synchronized void ending() {
        state = ENDING;
    }

    void done(boolean hasCommitted) {
        List<Runnable> toRun;
        synchronized (this) {
            state = DONE;
            committed = hasCommitted;
            notifyAll();
            toRun = new ArrayList<Runnable>(onComplete);
            onComplete.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }
}
