// Stand-in for the source-control API library: CustomVisibility.
package com.ibm.team.scm.common.internal.dto;

public enum CustomVisibility {
    PUBLIC_LITERAL, PRIVATE_LITERAL, PROJECT_LITERAL
}
