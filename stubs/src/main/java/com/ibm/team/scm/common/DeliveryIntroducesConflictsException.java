// Stand-in for the source-control API library: the error an operation raises for:
// delivery introduces conflicts.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class DeliveryIntroducesConflictsException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public DeliveryIntroducesConflictsException(String message) {
        super(message);
    }

    public DeliveryIntroducesConflictsException(String message, Throwable cause) {
        super(message, cause);
    }
}
