// Stand-in for the host platform: the repository exception for internal repository failures.
package com.ibm.team.repository.common;

public class InternalRepositoryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public InternalRepositoryException() {
        super();
    }

    public InternalRepositoryException(String message) {
        super(message);
    }

    public InternalRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public InternalRepositoryException(Throwable cause) {
        super(cause);
    }
}
