// Stand-in for the host platform: thrown when an object cannot be written or read.
package com.ibm.team.repository.common.internal.marshal;

public class MarshallingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MarshallingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MarshallingException(Throwable cause) {
        super(cause);
    }
}
