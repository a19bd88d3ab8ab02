// Stand-in for the source-control API library: the flags of the accept queue (pending change sets)
// operations. Abort: 0 puts the current patch back into the queue, 1 drops it, 2 drops it and
// empties the queue. Process: 0 starts the next patch, 1 and 2 also auto-resolve it.
package com.ibm.team.scm.common;

public final class AcceptQueueFlags {

    private static final int ABORT_REQUEUE = 0;
    private static final int ABORT_DROP = 1;
    private static final int ABORT_CLEAR_QUEUE = 2;

    private static final int PROCESS_NO_RESOLVE = 0;
    private static final int PROCESS_AUTO_RESOLVE = 1;
    private static final int PROCESS_AUTO_RESOLVE_ALL = 2;

    private AcceptQueueFlags() {
    }

    public static boolean isValidForAbort(int flags) {
        return flags == ABORT_REQUEUE || flags == ABORT_DROP || flags == ABORT_CLEAR_QUEUE;
    }

    public static boolean isValidForProcess(int flags) {
        return flags == PROCESS_NO_RESOLVE || flags == PROCESS_AUTO_RESOLVE || flags == PROCESS_AUTO_RESOLVE_ALL;
    }
}
