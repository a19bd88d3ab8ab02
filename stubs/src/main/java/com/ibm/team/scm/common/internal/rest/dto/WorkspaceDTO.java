// Stand-in for the source-control API library: a workspace or stream as the REST API shows it, with
// its components and flow targets.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import java.util.List;

public interface WorkspaceDTO extends IVirtual {

    IWorkspace getWorkspace();

    void setWorkspace(IWorkspace workspace);

    List<IComponent> getComponents();

    List<IWorkspace> getFlowTargets();
}
