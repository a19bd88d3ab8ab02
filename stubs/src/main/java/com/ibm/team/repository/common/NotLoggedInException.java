// Stand-in for the host platform: thrown when no user is logged in.
package com.ibm.team.repository.common;

public class NotLoggedInException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public NotLoggedInException() {
        super();
    }

    public NotLoggedInException(String message) {
        super(message);
    }

    public NotLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotLoggedInException(Throwable cause) {
        super(cause);
    }
}
