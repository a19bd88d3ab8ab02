// Stand-in for the source-control API library: the locks in one stream, by component.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import java.util.List;

public interface WorkspaceLocksDTO {

    WorkspaceDTO getWorkspaceDTO();

    void setWorkspaceDTO(WorkspaceDTO workspaceDTO);

    List<ComponentLocksDTO> getComponentLocksDTO();
}
