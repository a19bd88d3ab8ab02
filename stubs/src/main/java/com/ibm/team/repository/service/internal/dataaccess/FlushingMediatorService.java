// Stand-in for the host platform: switches, for the current thread, whether mediator services
// write pending rows before queries.
package com.ibm.team.repository.service.internal.dataaccess;

public final class FlushingMediatorService {

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private FlushingMediatorService() {
    }

    public static void disableFlush() {
        DISABLED.set(Boolean.TRUE);
    }

    public static void enableFlush() {
        DISABLED.set(Boolean.FALSE);
    }
}
