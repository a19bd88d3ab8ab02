// Stand-in for the source-control API library: the error an operation raises for:
// component not in workspace.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ComponentNotInWorkspaceException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ComponentNotInWorkspaceException(String message) {
        super(message);
    }

    public ComponentNotInWorkspaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
