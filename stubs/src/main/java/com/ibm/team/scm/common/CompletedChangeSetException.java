// Stand-in for the source-control API library: the error an operation raises for:
// completed change set.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class CompletedChangeSetException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public CompletedChangeSetException(String message) {
        super(message);
    }

    public CompletedChangeSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
