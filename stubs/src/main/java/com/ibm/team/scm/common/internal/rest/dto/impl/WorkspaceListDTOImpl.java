// Stand-in for the source-control API library: the plain implementation of WorkspaceListDTO, which
// holds the values set on it. It is a virtual (REST resource) whose EClass is named after the
// interface.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceListDTO;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceListItemDTO;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceListDTOImpl extends VirtualImpl implements WorkspaceListDTO {

    private final List<WorkspaceListItemDTO> items = new ArrayList<WorkspaceListItemDTO>();

    public WorkspaceListDTOImpl() {
        super(ScmRestDtoPackage.eINSTANCE.getWorkspaceListDTO());
    }

    public List<WorkspaceListItemDTO> getItems() {
        return items;
    }
}
