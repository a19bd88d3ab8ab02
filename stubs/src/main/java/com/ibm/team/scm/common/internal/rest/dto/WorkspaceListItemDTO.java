// Stand-in for the source-control API library: one entry of a workspace list.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.scm.common.IWorkspace;

public interface WorkspaceListItemDTO {

    IWorkspace getWorkspace();

    void setWorkspace(IWorkspace workspace);

    boolean isInTeamArea();

    void setInTeamArea(boolean inTeamArea);
}
