// Stand-in for the source-control API library: data-transfer object WorkspaceRefreshResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.Workspace;
import java.util.List;

public interface WorkspaceRefreshResult {
    Workspace getWorkspace();
    void setWorkspace(Workspace value);
    void setWorkspaceItemId(UUID value);
    long getActiveState();
    void setActiveState(long value);
    ContributorRefreshResult getContributorState();
    void setContributorState(ContributorRefreshResult value);
    List getActiveChangeSets();
    List getActiveChangeSetHandles();
    List getActiveRemoved();
    List<ComponentInfo> getComponents();
    List getCurrentPatches();
    List getRemovedComponents();
    List getNewUnreachableComponents();
    List getUnreachableComponentsRemoved();
    /** @return the info on the given component, or null */
    ComponentInfo getComponent(IComponentHandle component);
    /** @return a refresh parameter that describes the state this result reports */
    WorkspaceRefreshParameter createRefreshParameter();
}
