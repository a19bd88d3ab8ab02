// Stand-in for the source-control API library: the bits of the flags of a workspace comparison
// (0x1 to 0x40; the comparison code reads each bit).
package com.ibm.team.scm.common;

public final class WorkspaceComparisonFlags {

    private static final int ALL = 0x7F;

    private WorkspaceComparisonFlags() {
    }

    public static boolean isValid(int flags) {
        return (flags & ~ALL) == 0;
    }
}
