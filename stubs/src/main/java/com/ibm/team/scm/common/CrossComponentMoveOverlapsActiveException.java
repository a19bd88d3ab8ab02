// Stand-in for the source-control API library: the error an operation raises for:
// cross component move overlaps active.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class CrossComponentMoveOverlapsActiveException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public CrossComponentMoveOverlapsActiveException(String message) {
        super(message);
    }

    public CrossComponentMoveOverlapsActiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
