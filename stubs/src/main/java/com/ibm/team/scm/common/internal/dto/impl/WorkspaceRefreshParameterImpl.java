// Stand-in for the source-control API library: the plain implementation of
// WorkspaceRefreshParameter; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceRefreshParameterImpl implements WorkspaceRefreshParameter {
    private IWorkspaceHandle workspace;
    private long activeState;
    private ContributorRefreshParameter contributorState;
    private final List<IChangeSetHandle> activeChangeSets = new ArrayList<>();
    private final List<ComponentStateSummary> currentComponents = new ArrayList<>();
    private final List<IComponentHandle> unreachableComponents = new ArrayList<>();
    private IOperationConfigurationInfo opConfigInfo;

    @Override
    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(IWorkspaceHandle value) {
        this.workspace = value;
    }

    @Override
    public long getActiveState() {
        return activeState;
    }

    @Override
    public void setActiveState(long value) {
        this.activeState = value;
    }

    @Override
    public ContributorRefreshParameter getContributorState() {
        return contributorState;
    }

    @Override
    public void setContributorState(ContributorRefreshParameter value) {
        this.contributorState = value;
    }

    @Override
    public List<IChangeSetHandle> getActiveChangeSets() {
        return activeChangeSets;
    }

    @Override
    public List<ComponentStateSummary> getCurrentComponents() {
        return currentComponents;
    }

    @Override
    public List<IComponentHandle> getUnreachableComponents() {
        return unreachableComponents;
    }

    @Override
    public IOperationConfigurationInfo getOpConfigInfo() {
        return opConfigInfo;
    }

    @Override
    public void setOpConfigInfo(IOperationConfigurationInfo value) {
        this.opConfigInfo = value;
    }
}
