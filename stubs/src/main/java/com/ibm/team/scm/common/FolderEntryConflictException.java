// Stand-in for the source-control API library: the error an operation raises for:
// folder entry conflict.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class FolderEntryConflictException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public FolderEntryConflictException(String message) {
        super(message);
    }

    public FolderEntryConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
