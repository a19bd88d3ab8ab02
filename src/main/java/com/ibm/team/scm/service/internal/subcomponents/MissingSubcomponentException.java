/*
 * Checked repository exception that signals a missing subcomponent. It carries only a message,
 * with no cause or extra data.
 */
package com.ibm.team.scm.service.internal.subcomponents;

import com.ibm.team.repository.common.TeamRepositoryException;

public class MissingSubcomponentException extends TeamRepositoryException {
    private static final long serialVersionUID = 1L;
    public MissingSubcomponentException(String message) {
        super(message);
    }  
}
