// Stand-in for the file-system plug-in: the line delimiters of a file's text, by the number that a
// file content's line delimiter setting holds.
package com.ibm.team.filesystem.common;

public enum FileLineDelimiter {
    LINE_DELIMITER_NONE(0), LINE_DELIMITER_LF(1), LINE_DELIMITER_CR(2), LINE_DELIMITER_CRLF(3);

    private final int value;

    private FileLineDelimiter(int value) {
        this.value = value;
    }

    /** The number that a line delimiter setting holds for this delimiter. */
    public int getValue() {
        return value;
    }

    /** The delimiter of the setting {@code value}; throws IllegalArgumentException for a number that names none. */
    public static FileLineDelimiter getLineDelimiter(int value) {
        for (FileLineDelimiter d : values()) {
            if (d.value == value) {
                return d;
            }
        }
        throw new IllegalArgumentException("No line delimiter " + value); //$NON-NLS-1$
    }
}
