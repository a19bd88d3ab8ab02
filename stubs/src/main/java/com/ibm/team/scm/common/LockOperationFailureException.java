// Stand-in for the source-control API library: the error an operation raises for:
// lock operation failure.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class LockOperationFailureException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public LockOperationFailureException(String message) {
        super(message);
    }

    public LockOperationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
