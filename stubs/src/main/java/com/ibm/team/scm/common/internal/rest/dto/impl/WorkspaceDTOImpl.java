// Stand-in for the source-control API library: the plain implementation of WorkspaceDTO, which
// holds the values set on it. It is a virtual (REST resource) whose EClass is named after the
// interface.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceDTOImpl extends VirtualImpl implements WorkspaceDTO {

    private IWorkspace workspace;
    private final List<IComponent> components = new ArrayList<IComponent>();
    private final List<IWorkspace> flowTargets = new ArrayList<IWorkspace>();

    public WorkspaceDTOImpl() {
        super(ScmRestDtoPackage.eINSTANCE.getWorkspaceDTO());
    }

    public IWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspace workspace) {
        this.workspace = workspace;
    }

    public List<IComponent> getComponents() {
        return components;
    }

    public List<IWorkspace> getFlowTargets() {
        return flowTargets;
    }
}
