// Stand-in for the host's project move framework: the progress service. This host has no move
// framework that could start a project move, so none is ever running and no project is moved.
package com.ibm.team.projectmove.service;

import java.util.Collections;
import java.util.List;

import com.ibm.team.repository.common.IItemHandle;

public class ProjectMoveProgressService implements IProjectMoveProgressService {

    @Override
    public boolean isProjectMoveInProgress() {
        return false;
    }

    @Override
    public List<IItemHandle> getProjectsMoved() {
        return Collections.emptyList();
    }
}
