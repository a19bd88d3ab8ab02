// Stand-in for the host platform: thrown when a saved item is not based on the current state.
package com.ibm.team.repository.common;

public class StaleDataException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public StaleDataException() {
        super();
    }

    public StaleDataException(String message) {
        super(message);
    }

    public StaleDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public StaleDataException(Throwable cause) {
        super(cause);
    }
}
