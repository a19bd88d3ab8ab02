// Stand-in for the host platform: a failure to map the model onto the relational storage.
package com.ibm.team.repository.service.internal.verticalRegistry;

import com.ibm.team.repository.common.InternalRepositoryException;

public class MappingException extends InternalRepositoryException {

    private static final long serialVersionUID = 1L;

    public MappingException(String message) {
        super(message);
    }
}
