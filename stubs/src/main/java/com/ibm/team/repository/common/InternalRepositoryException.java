// Stand-in for the host platform: the unchecked exception for internal repository failures.
package com.ibm.team.repository.common;

public class InternalRepositoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private transient Object data;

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

    /** The object (item, handle) the failure is about, or null. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
