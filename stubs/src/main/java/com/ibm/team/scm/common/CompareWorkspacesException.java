// Stand-in for the source-control API library: the error an operation raises for:
// compare workspaces.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class CompareWorkspacesException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public CompareWorkspacesException(String message) {
        super(message);
    }

    public CompareWorkspacesException(String message, Throwable cause) {
        super(message, cause);
    }

    public CompareWorkspacesException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
