// Stand-in for the source-control API library: the error an operation raises for:
// n way conflict unsupported.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class NWayConflictUnsupportedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public NWayConflictUnsupportedException(String message) {
        super(message);
    }

    public NWayConflictUnsupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
