// Stand-in for the host platform: thrown for a database failure that may pass when retried.
package com.ibm.team.repository.common;

public class RetryableDatabaseException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public RetryableDatabaseException() {
        super();
    }

    public RetryableDatabaseException(String message) {
        super(message);
    }

    public RetryableDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public RetryableDatabaseException(Throwable cause) {
        super(cause);
    }
}
