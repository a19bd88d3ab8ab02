// Stand-in for the source-control API library: the error an operation raises for:
// resume non suspended change set.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ResumeNonSuspendedChangeSetException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ResumeNonSuspendedChangeSetException(String message) {
        super(message);
    }

    public ResumeNonSuspendedChangeSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
