package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A call to SCM failed because the operation in progress depends on a condition that has not changed since a specific
 * model state (or collection of model states) was known to the caller, but the condition is no longer true.
 */
public class ScmAtomicityException extends TeamRepositoryException {

    /**
     * Fixed serial version so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 8572576682577774373L;

    /**
     * Signals that a condition the caller relied on no longer holds, so the operation cannot
     * complete as one consistent step.
     */
    public ScmAtomicityException(String message) {
        super(message);
    }

    public ScmAtomicityException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScmAtomicityException(Object code, String message) {
        super(code, message);
    }

    public ScmAtomicityException(Throwable cause) {
        super(cause);
    }

    public ScmAtomicityException(Object code, String message, Throwable cause) {
        super(code, message, cause);
    }

}
