// Stand-in for the source-control API library: the error an operation raises for:
// unsupported service version.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

public class UnsupportedServiceVersionException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public UnsupportedServiceVersionException(String message) {
        super(message);
    }

    public UnsupportedServiceVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    /** {@code serverVersion} (the data) is the service version this server speaks. */
    public UnsupportedServiceVersionException(String message, String serverVersion) {
        super(message);
        setData(serverVersion);
    }
}
