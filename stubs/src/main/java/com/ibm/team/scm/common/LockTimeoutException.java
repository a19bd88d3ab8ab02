// Stand-in for the source-control API library: the error an operation raises for: lock timeout.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class LockTimeoutException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public LockTimeoutException(String message) {
        super(message);
    }

    public LockTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
