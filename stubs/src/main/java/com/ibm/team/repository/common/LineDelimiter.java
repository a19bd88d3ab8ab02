// Stand-in for the host platform: the line delimiter recorded for a text content.
package com.ibm.team.repository.common;

public enum LineDelimiter {
    LINE_DELIMITER_NONE,
    LINE_DELIMITER_PLATFORM,
    LINE_DELIMITER_LF,
    LINE_DELIMITER_CRLF,
    LINE_DELIMITER_CR
}
