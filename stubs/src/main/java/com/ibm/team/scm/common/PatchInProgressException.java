// Stand-in for the source-control API library: the error an operation raises for:
// patch in progress.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class PatchInProgressException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public PatchInProgressException(String message) {
        super(message);
    }

    public PatchInProgressException(String message, Throwable cause) {
        super(message, cause);
    }
}
