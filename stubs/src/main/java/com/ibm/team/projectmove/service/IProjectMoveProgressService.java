// Stand-in for the host's project move framework: tells whether a project move is running and
// which project areas it moves.
package com.ibm.team.projectmove.service;

import java.util.List;

import com.ibm.team.repository.common.IItemHandle;

public interface IProjectMoveProgressService {

    boolean isProjectMoveInProgress();

    List<IItemHandle> getProjectsMoved();
}
