// Stand-in for the host platform: thrown when an item to be saved breaks a constraint on one of
// its properties.
package com.ibm.team.repository.common.validation;

import com.ibm.team.repository.common.TeamRepositoryException;

public class PropertyConstraintException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public PropertyConstraintException(String message) {
        super(message);
    }
}
