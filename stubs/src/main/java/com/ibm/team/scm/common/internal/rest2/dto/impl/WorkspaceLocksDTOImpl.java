// Stand-in for the source-control API library: the plain implementation of WorkspaceLocksDTO, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentLocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceLocksDTO;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceLocksDTOImpl implements WorkspaceLocksDTO {

    private WorkspaceDTO workspaceDTO;
    private final List<ComponentLocksDTO> componentLocksDTO = new ArrayList<ComponentLocksDTO>();

    public WorkspaceDTO getWorkspaceDTO() {
        return workspaceDTO;
    }

    public void setWorkspaceDTO(WorkspaceDTO workspaceDTO) {
        this.workspaceDTO = workspaceDTO;
    }

    public List<ComponentLocksDTO> getComponentLocksDTO() {
        return componentLocksDTO;
    }
}
