// Stand-in for the source-control API library: the plain implementation of ComponentStateSummary;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;

public class ComponentStateSummaryImpl implements ComponentStateSummary {
    private IComponentHandle component;
    private long changeHistoryState;
    private long configurationState;
    private long acceptQueueState;
    private long lockState;
    private long currentPatchState;

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public long getChangeHistoryState() {
        return changeHistoryState;
    }

    @Override
    public void setChangeHistoryState(long value) {
        this.changeHistoryState = value;
    }

    @Override
    public long getConfigurationState() {
        return configurationState;
    }

    @Override
    public void setConfigurationState(long value) {
        this.configurationState = value;
    }

    @Override
    public long getAcceptQueueState() {
        return acceptQueueState;
    }

    @Override
    public void setAcceptQueueState(long value) {
        this.acceptQueueState = value;
    }

    @Override
    public long getLockState() {
        return lockState;
    }

    @Override
    public void setLockState(long value) {
        this.lockState = value;
    }

    @Override
    public long getCurrentPatchState() {
        return currentPatchState;
    }

    @Override
    public void setCurrentPatchState(long value) {
        this.currentPatchState = value;
    }
}
