// Stand-in for the host platform: thrown when a serializer cannot read or write the text it is
// given.
package com.ibm.team.repository.common.serialize;

public class SerializeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializeException(String message) {
        super(message);
    }

    public SerializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
