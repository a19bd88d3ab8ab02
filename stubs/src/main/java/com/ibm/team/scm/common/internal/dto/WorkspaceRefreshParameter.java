// Stand-in for the source-control API library: data-transfer object WorkspaceRefreshParameter.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import java.util.List;

/**
 * Workspace, active state, contributor state, change sets, components and operation configuration
 * for a refresh.
 */
public interface WorkspaceRefreshParameter {
    IWorkspaceHandle getWorkspace();
    void setWorkspace(IWorkspaceHandle value);
    long getActiveState();
    void setActiveState(long value);
    ContributorRefreshParameter getContributorState();
    void setContributorState(ContributorRefreshParameter value);
    List<IChangeSetHandle> getActiveChangeSets();
    List<ComponentStateSummary> getCurrentComponents();
    List<IComponentHandle> getUnreachableComponents();
    IOperationConfigurationInfo getOpConfigInfo();
    void setOpConfigInfo(IOperationConfigurationInfo value);
}
