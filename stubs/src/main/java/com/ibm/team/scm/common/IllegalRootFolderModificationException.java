// Stand-in for the source-control API library: the error an operation raises for:
// illegal root folder modification.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class IllegalRootFolderModificationException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public IllegalRootFolderModificationException(String message) {
        super(message);
    }

    public IllegalRootFolderModificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
