// Stand-in for the host platform: a failure to map the model onto the relational storage.
package com.ibm.team.repository.service.internal.verticalRegistry;

import com.ibm.team.repository.common.TeamRepositoryException;

public class MappingException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public MappingException(String message) {
        super(message);
    }
}
