// Stand-in for the source-control API library: the bits of a flow entry: 0x1 accept from the
// target, 0x2 deliver to the target. A flow query names at least one of them.
package com.ibm.team.scm.common;

public final class FlowFlags {

    private static final int ACCEPT = 0x1;
    private static final int DELIVER = 0x2;

    private static final int ALL = ACCEPT | DELIVER;

    private FlowFlags() {
    }

    public static boolean isValid(int flags) {
        return flags != 0 && (flags & ~ALL) == 0;
    }
}
