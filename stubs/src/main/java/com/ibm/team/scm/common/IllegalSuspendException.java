// Stand-in for the source-control API library: the error an operation raises for: illegal suspend.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class IllegalSuspendException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public IllegalSuspendException(String message) {
        super(message);
    }

    public IllegalSuspendException(String message, Throwable cause) {
        super(message, cause);
    }
}
