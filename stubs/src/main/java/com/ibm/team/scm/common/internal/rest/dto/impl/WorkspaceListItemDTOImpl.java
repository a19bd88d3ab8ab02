// Stand-in for the source-control API library: the plain implementation of WorkspaceListItemDTO,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceListItemDTO;

public class WorkspaceListItemDTOImpl implements WorkspaceListItemDTO {

    private IWorkspace workspace;
    private boolean inTeamArea;

    public IWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspace workspace) {
        this.workspace = workspace;
    }

    public boolean isInTeamArea() {
        return inTeamArea;
    }

    public void setInTeamArea(boolean inTeamArea) {
        this.inTeamArea = inTeamArea;
    }
}
