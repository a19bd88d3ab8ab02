// Stand-in for the source-control API library: a file or folder as the REST API shows it, with its
// path, the contributor who last changed it and, for a folder, its children.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspace;
import java.util.List;

public interface VersionableDTO extends IVirtual {

    IWorkspace getWorkspace();

    void setWorkspace(IWorkspace workspace);

    IComponent getComponent();

    void setComponent(IComponent component);

    String getPath();

    void setPath(String path);

    IVersionable getVersionable();

    void setVersionable(IVersionable versionable);

    ContributorDTO getCreator();

    void setCreator(ContributorDTO creator);

    String getLabel();

    void setLabel(String label);

    List<IVersionable> getChildren();
}
