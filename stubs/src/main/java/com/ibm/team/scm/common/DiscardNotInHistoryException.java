// Stand-in for the source-control API library: the error an operation raises for:
// discard not in history.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class DiscardNotInHistoryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public DiscardNotInHistoryException(String message) {
        super(message);
    }

    public DiscardNotInHistoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
