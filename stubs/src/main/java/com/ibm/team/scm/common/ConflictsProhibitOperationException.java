// Stand-in for the source-control API library: the error an operation raises for:
// conflicts prohibit operation.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ConflictsProhibitOperationException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ConflictsProhibitOperationException(String message) {
        super(message);
    }

    public ConflictsProhibitOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
