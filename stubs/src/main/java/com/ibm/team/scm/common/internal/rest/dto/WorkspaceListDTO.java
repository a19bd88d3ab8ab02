// Stand-in for the source-control API library: a list of workspaces as the REST API shows it.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.repository.common.IVirtual;
import java.util.List;

public interface WorkspaceListDTO extends IVirtual {

    List<WorkspaceListItemDTO> getItems();
}
