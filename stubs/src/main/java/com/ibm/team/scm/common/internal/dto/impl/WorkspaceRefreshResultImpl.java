// Stand-in for the source-control API library: the plain implementation of WorkspaceRefreshResult;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceRefreshResultImpl implements WorkspaceRefreshResult {
    private Workspace workspace;
    private UUID workspaceItemId;
    private long activeState;
    private ContributorRefreshResult contributorState;
    private final List activeChangeSets = new ArrayList();
    private final List activeChangeSetHandles = new ArrayList();
    private final List activeRemoved = new ArrayList();
    private final List<ComponentInfo> components = new ArrayList<>();
    private final List currentPatches = new ArrayList();
    private final List removedComponents = new ArrayList();
    private final List newUnreachableComponents = new ArrayList();
    private final List unreachableComponentsRemoved = new ArrayList();

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(Workspace value) {
        this.workspace = value;
    }

    @Override
    public void setWorkspaceItemId(UUID value) {
        this.workspaceItemId = value;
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
    public ContributorRefreshResult getContributorState() {
        return contributorState;
    }

    @Override
    public void setContributorState(ContributorRefreshResult value) {
        this.contributorState = value;
    }

    @Override
    public List getActiveChangeSets() {
        return activeChangeSets;
    }

    @Override
    public List getActiveChangeSetHandles() {
        return activeChangeSetHandles;
    }

    @Override
    public List getActiveRemoved() {
        return activeRemoved;
    }

    @Override
    public List<ComponentInfo> getComponents() {
        return components;
    }

    @Override
    public List getCurrentPatches() {
        return currentPatches;
    }

    @Override
    public List getRemovedComponents() {
        return removedComponents;
    }

    @Override
    public List getNewUnreachableComponents() {
        return newUnreachableComponents;
    }

    @Override
    public List getUnreachableComponentsRemoved() {
        return unreachableComponentsRemoved;
    }

    @Override
    public ComponentInfo getComponent(IComponentHandle component) {
        for (ComponentInfo info : components) {
            if (info.getComponent().sameItemId(component)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public WorkspaceRefreshParameter createRefreshParameter() {
        WorkspaceRefreshParameter parameter = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
        parameter.setWorkspace(workspace);
        parameter.setActiveState(activeState);
        for (Object changeSet : activeChangeSets) {
            parameter.getActiveChangeSets().add((IChangeSetHandle) changeSet);
        }
        for (ComponentInfo info : components) {
            ComponentStateSummary summary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
            summary.setComponent(info.getComponent());
            summary.setAcceptQueueState(info.getAcceptQueueState());
            summary.setChangeHistoryState(info.getChangeHistoryState());
            summary.setConfigurationState(info.getConfigurationState());
            summary.setCurrentPatchState(info.getCurrentPatchState());
            summary.setLockState(info.getLockState());
            parameter.getCurrentComponents().add(summary);
        }
        for (Object component : newUnreachableComponents) {
            parameter.getUnreachableComponents().add((IComponentHandle) component);
        }
        if (contributorState != null) {
            parameter.setContributorState(contributorState.createRefreshParameter());
        }
        return parameter;
    }
}
