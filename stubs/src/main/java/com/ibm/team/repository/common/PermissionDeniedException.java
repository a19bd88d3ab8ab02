// Stand-in for the host platform: thrown when the caller may not read or change an item.
package com.ibm.team.repository.common;

public class PermissionDeniedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public PermissionDeniedException() {
        super();
    }

    public PermissionDeniedException(String message) {
        super(message);
    }

    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PermissionDeniedException(Throwable cause) {
        super(cause);
    }
}
