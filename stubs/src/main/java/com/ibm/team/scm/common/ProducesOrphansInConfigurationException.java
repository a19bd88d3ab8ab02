// Stand-in for the source-control API library: the error an operation raises for:
// produces orphans in configuration.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ProducesOrphansInConfigurationException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ProducesOrphansInConfigurationException(String message) {
        super(message);
    }

    public ProducesOrphansInConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
