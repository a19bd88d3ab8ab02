// Stand-in for the source-control API library: the error an operation raises for:
// item locked in stream.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ItemLockedInStreamException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ItemLockedInStreamException(String message) {
        super(message);
    }

    public ItemLockedInStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
