// Stand-in for the source-control API library: the plain implementation of ConfigurationProvider;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;

public class ConfigurationProviderImpl implements ConfigurationProvider {
    private WorkspaceComponentPair workspaceComponentPair;
    private IBaselineHandle baseline;
    private ChangeHistoryHandle changeHistory;
    private ConfigurationHandle configuration;
    private String graphNodeId;

    @Override
    public WorkspaceComponentPair getWorkspaceComponentPair() {
        return workspaceComponentPair;
    }

    @Override
    public void setWorkspaceComponentPair(WorkspaceComponentPair value) {
        this.workspaceComponentPair = value;
    }

    @Override
    public IBaselineHandle getBaseline() {
        return baseline;
    }

    @Override
    public void setBaseline(IBaselineHandle value) {
        this.baseline = value;
    }

    @Override
    public ChangeHistoryHandle getChangeHistory() {
        return changeHistory;
    }

    @Override
    public void setChangeHistory(ChangeHistoryHandle value) {
        this.changeHistory = value;
    }

    @Override
    public ConfigurationHandle getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(ConfigurationHandle value) {
        this.configuration = value;
    }

    @Override
    public String getGraphNodeId() {
        return graphNodeId;
    }

    @Override
    public void setGraphNodeId(String value) {
        this.graphNodeId = value;
    }

    @Override
    public boolean isValid() {
        int sources = 0;
        sources += workspaceComponentPair != null && workspaceComponentPair.getWorkspace() != null
                && workspaceComponentPair.getComponent() != null ? 1 : 0;
        sources += baseline != null ? 1 : 0;
        sources += changeHistory != null ? 1 : 0;
        sources += configuration != null ? 1 : 0;
        sources += graphNodeId != null ? 1 : 0;
        return sources == 1;
    }
}
