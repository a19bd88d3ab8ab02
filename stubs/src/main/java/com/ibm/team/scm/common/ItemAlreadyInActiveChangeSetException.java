// Stand-in for the source-control API library: the error an operation raises for:
// item already in active change set.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ItemAlreadyInActiveChangeSetException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ItemAlreadyInActiveChangeSetException(String message) {
        super(message);
    }

    public ItemAlreadyInActiveChangeSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
