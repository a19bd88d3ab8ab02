// Stand-in for the source-control API library: the error an operation raises for:
// active change sets.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ActiveChangeSetsException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ActiveChangeSetsException(String message) {
        super(message);
    }

    public ActiveChangeSetsException(String message, Throwable cause) {
        super(message, cause);
    }
}
