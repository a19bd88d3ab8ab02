// Stand-in for the source-control API library: the bits of the flags of an accept: 0x1 preflight,
// 0x2 accept change sets with gaps (port them), 0x10 try the original ordering only, and the
// handling of the current patch that a gap starts (0x4 or 0x8).
package com.ibm.team.scm.common;

public final class AcceptFlags {

    private static final int PREFLIGHT = 0x1;
    private static final int ACCEPT_WITH_GAPS = 0x2;
    /** Start a current patch for the first change set with a gap, resolve nothing. */
    private static final int CURRENT_PATCH_NO_RESOLVE = 0x4;
    /** Start a current patch for the first change set with a gap and auto-resolve its changes. */
    private static final int CURRENT_PATCH_AUTO_RESOLVE = 0x8;
    private static final int ORIGINAL_ORDERING_ONLY = 0x10;

    private static final int CURRENT_PATCH_MASK = CURRENT_PATCH_NO_RESOLVE | CURRENT_PATCH_AUTO_RESOLVE;
    private static final int ALL = PREFLIGHT | ACCEPT_WITH_GAPS | CURRENT_PATCH_MASK | ORIGINAL_ORDERING_ONLY;

    private AcceptFlags() {
    }

    /** True when only known bits are set and at most one current patch handling is asked for. */
    public static boolean isValid(int flags) {
        return (flags & ~ALL) == 0 && (flags & CURRENT_PATCH_MASK) != CURRENT_PATCH_MASK;
    }

    /**
     * The directive for the porting of change sets with gaps: 0 queues them only, 0x4 starts a
     * current patch without resolving, 0x8 starts one and auto-resolves it.
     */
    public static int getCurrentPatchHandlingDirective(int flags) {
        return flags & CURRENT_PATCH_MASK;
    }
}
