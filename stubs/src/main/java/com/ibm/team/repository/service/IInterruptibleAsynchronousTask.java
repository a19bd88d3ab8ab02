// Stand-in for the host platform: a scheduled task that the host can ask to stop.
package com.ibm.team.repository.service;

public interface IInterruptibleAsynchronousTask {

    /** Asks the task to stop and waits a while for it to do so. */
    void stopExecuting();

    /** How long (ms) the host should wait for the task to stop before giving up on it. */
    int shouldKillAfter();
}
