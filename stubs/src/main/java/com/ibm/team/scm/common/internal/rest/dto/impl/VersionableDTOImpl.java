// Stand-in for the source-control API library: the plain implementation of VersionableDTO, which
// holds the values set on it. It is a virtual (REST resource) whose EClass is named after the
// interface.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import java.util.ArrayList;
import java.util.List;

public class VersionableDTOImpl extends VirtualImpl implements VersionableDTO {

    private IWorkspace workspace;
    private IComponent component;
    private String path;
    private IVersionable versionable;
    private ContributorDTO creator;
    private String label;
    private final List<IVersionable> children = new ArrayList<IVersionable>();

    public VersionableDTOImpl() {
        super(ScmRestDtoPackage.eINSTANCE.getVersionableDTO());
    }

    public IWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspace workspace) {
        this.workspace = workspace;
    }

    public IComponent getComponent() {
        return component;
    }

    public void setComponent(IComponent component) {
        this.component = component;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public IVersionable getVersionable() {
        return versionable;
    }

    public void setVersionable(IVersionable versionable) {
        this.versionable = versionable;
    }

    public ContributorDTO getCreator() {
        return creator;
    }

    public void setCreator(ContributorDTO creator) {
        this.creator = creator;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<IVersionable> getChildren() {
        return children;
    }
}
