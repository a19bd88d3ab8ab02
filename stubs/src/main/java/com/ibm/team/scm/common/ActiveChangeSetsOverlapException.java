// Stand-in for the source-control API library: the error an operation raises for:
// active change sets overlap.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ActiveChangeSetsOverlapException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ActiveChangeSetsOverlapException(String message) {
        super(message);
    }

    public ActiveChangeSetsOverlapException(String message, Throwable cause) {
        super(message, cause);
    }
}
