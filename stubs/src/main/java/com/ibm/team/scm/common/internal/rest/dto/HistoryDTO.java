// Stand-in for the source-control API library: the change history of a workspace component or of
// one file or folder in it, as the REST API shows it.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import java.util.List;

public interface HistoryDTO extends IVirtual {

    IWorkspace getWorkspace();

    void setWorkspace(IWorkspace workspace);

    IComponent getComponent();

    void setComponent(IComponent component);

    String getPath();

    void setPath(String path);

    String getItemType();

    void setItemType(String itemType);

    String getItemId();

    void setItemId(String itemId);

    List<ChangeSetDTO> getChangeSets();
}
