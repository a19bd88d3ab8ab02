// Stand-in for the source-control API library: the error an operation raises for:
// discard initial baseline.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class DiscardInitialBaselineException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public DiscardInitialBaselineException(String message) {
        super(message);
    }

    public DiscardInitialBaselineException(String message, Throwable cause) {
        super(message, cause);
    }
}
