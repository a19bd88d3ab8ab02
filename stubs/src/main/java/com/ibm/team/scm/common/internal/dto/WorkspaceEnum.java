// Stand-in for the source-control API library: WorkspaceEnum.
package com.ibm.team.scm.common.internal.dto;

public enum WorkspaceEnum {
    STREAMS_LITERAL(1), WORKSPACES_LITERAL(2), BOTH_LITERAL(3);

    private final int value;

    WorkspaceEnum(int value) {
        this.value = value;
    }

    /** @return the literal of the given kind (1 streams, 2 workspaces, 3 both), or null */
    public static WorkspaceEnum get(int value) {
        for (WorkspaceEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
