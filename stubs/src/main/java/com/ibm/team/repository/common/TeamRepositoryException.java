// Stand-in for the host platform: the checked exception of every repository operation.
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    private transient Object data;

    public TeamRepositoryException() {
        super();
    }

    public TeamRepositoryException(String message) {
        super(message);
    }

    public TeamRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public TeamRepositoryException(Throwable cause) {
        super(cause);
    }

    /** {@code data}: what the failure is about (see getData). */
    public TeamRepositoryException(Object data, String message) {
        super(message);
        this.data = data;
    }

    public TeamRepositoryException(Object data, String message, Throwable cause) {
        super(message, cause);
        this.data = data;
    }

    /** The object (item, handle, text) the failure is about, or null. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
