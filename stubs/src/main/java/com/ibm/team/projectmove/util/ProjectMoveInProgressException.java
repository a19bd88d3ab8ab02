// Stand-in for the host's project move framework: thrown when a change touches items of project
// areas that are being moved.
package com.ibm.team.projectmove.util;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ProjectMoveInProgressException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ProjectMoveInProgressException(String message) {
        super(message);
    }
}
