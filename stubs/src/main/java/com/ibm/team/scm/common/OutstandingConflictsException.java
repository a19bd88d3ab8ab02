// Stand-in for the source-control API library: the error an operation raises for:
// outstanding conflicts.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class OutstandingConflictsException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public OutstandingConflictsException(String message) {
        super(message);
    }

    public OutstandingConflictsException(String message, Throwable cause) {
        super(message, cause);
    }
}
