// Stand-in for the source-control API library: the error an operation raises for:
// invalid workspace operation.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class InvalidWorkspaceOperationException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public InvalidWorkspaceOperationException(String message) {
        super(message);
    }

    public InvalidWorkspaceOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
