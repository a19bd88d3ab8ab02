// Stand-in for the source-control API library: the error an operation raises for:
// hierarchical components disabled.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class HierarchicalComponentsDisabledException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public HierarchicalComponentsDisabledException(String message) {
        super(message);
    }

    public HierarchicalComponentsDisabledException(String message, Throwable cause) {
        super(message, cause);
    }
}
