// Stand-in for the source-control API library: the error an operation raises for:
// invalid stream operation.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class InvalidStreamOperationException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public InvalidStreamOperationException(String message) {
        super(message);
    }

    public InvalidStreamOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
