// Stand-in for the source-control API library: how line delimiters of text content are handled, as a
// project or server setting names it.
package com.ibm.team.scm.common;

public enum LineDelimiterHandlingEnum {
    UNDEFINED, DEFAULT, NONE, FORCE_NONE;

    /** The index carried in the flags of a line delimiter handling result. */
    public int getEnumIndex() {
        return ordinal();
    }

    /** The handling named by {@code name} (case ignored); UNDEFINED for none or an unknown name. */
    public static LineDelimiterHandlingEnum getLineDelimiterHandling(String name) {
        if (name != null) {
            for (LineDelimiterHandlingEnum value : values()) {
                if (value.name().equalsIgnoreCase(name.trim())) {
                    return value;
                }
            }
        }
        return UNDEFINED;
    }
}
