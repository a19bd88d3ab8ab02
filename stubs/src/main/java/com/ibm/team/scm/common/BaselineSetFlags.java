// Stand-in for the source-control API library: the bits of the flags of a snapshot creation:
// 0x1 create new baselines for changed components, 0x2 create them even when unchanged.
package com.ibm.team.scm.common;

public final class BaselineSetFlags {

    private static final int CREATE_NEW_BASELINES = 0x1;
    private static final int FORCE_BASELINE_CREATION = 0x2;

    private static final int ALL = CREATE_NEW_BASELINES | FORCE_BASELINE_CREATION;

    private BaselineSetFlags() {
    }

    public static boolean isValid(int flags) {
        return (flags & ~ALL) == 0;
    }
}
