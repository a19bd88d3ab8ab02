// Stand-in for the source-control API library: the error an operation raises for:
// change set already in history.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ChangeSetAlreadyInHistoryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ChangeSetAlreadyInHistoryException(String message) {
        super(message);
    }

    public ChangeSetAlreadyInHistoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
