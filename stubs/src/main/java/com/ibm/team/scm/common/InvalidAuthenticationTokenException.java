// Stand-in for the source-control API library: the error an operation raises for:
// invalid authentication token.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class InvalidAuthenticationTokenException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public InvalidAuthenticationTokenException(String message) {
        super(message);
    }

    public InvalidAuthenticationTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
