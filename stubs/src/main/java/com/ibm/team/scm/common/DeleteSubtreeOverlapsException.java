// Stand-in for the source-control API library: the error an operation raises for:
// delete subtree overlaps.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class DeleteSubtreeOverlapsException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public DeleteSubtreeOverlapsException(String message) {
        super(message);
    }

    public DeleteSubtreeOverlapsException(String message, Throwable cause) {
        super(message, cause);
    }
}
