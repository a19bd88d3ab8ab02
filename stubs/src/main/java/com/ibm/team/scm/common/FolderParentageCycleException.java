// Stand-in for the source-control API library: the error an operation raises for:
// folder parentage cycle.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class FolderParentageCycleException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public FolderParentageCycleException(String message) {
        super(message);
    }

    public FolderParentageCycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
