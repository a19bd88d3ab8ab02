// Stand-in for the source-control API library: the error an operation raises for:
// accept suspended change set.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class AcceptSuspendedChangeSetException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public AcceptSuspendedChangeSetException(String message) {
        super(message);
    }

    public AcceptSuspendedChangeSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
