// Stand-in for the source-control API library: the error an operation raises for:
// hierarchical components change not permitted.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class HierarchicalComponentsChangeNotPermittedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public HierarchicalComponentsChangeNotPermittedException(String message) {
        super(message);
    }

    public HierarchicalComponentsChangeNotPermittedException(String message, Throwable cause) {
        super(message, cause);
    }
}
