// Stand-in for the host platform: a failure to map the model onto the relational storage, unchecked
// (the plug-in asks the mapping service for tables and columns without catching it).
package com.ibm.team.repository.service.internal.verticalRegistry;

public class MappingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MappingException(String message) {
        super(message);
    }
}
