// Stand-in for the source-control API library: data-transfer object CurrentPatch.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IWorkspaceHandle;
import java.util.Map;

public interface CurrentPatch extends ICurrentPatch {
    IWorkspaceHandle getWorkspace();
    void setWorkspace(IWorkspaceHandle value);
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    IChangeSetSource getSource();
    void setSource(IChangeSetSource value);
    void setTargetChangeSetId(UUID value);
    /** @return the changes of this patch, by change id */
    Map<UUID, IVersionableChange> getVersionableChangesMap();
}
