// Stand-in for the source-control API library: the plain implementation of WorkspacePlusDTO, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspacePlusDTO;

public class WorkspacePlusDTOImpl implements WorkspacePlusDTO {

    private WorkspaceDTO workspaceDTO;
    private String visibility;

    public WorkspaceDTO getWorkspaceDTO() {
        return workspaceDTO;
    }

    public void setWorkspaceDTO(WorkspaceDTO workspaceDTO) {
        this.workspaceDTO = workspaceDTO;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
