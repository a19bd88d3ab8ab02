// Stand-in for the source-control API library: a workspace with its visibility.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;

public interface WorkspacePlusDTO {

    WorkspaceDTO getWorkspaceDTO();

    void setWorkspaceDTO(WorkspaceDTO workspaceDTO);

    String getVisibility();

    void setVisibility(String visibility);
}
