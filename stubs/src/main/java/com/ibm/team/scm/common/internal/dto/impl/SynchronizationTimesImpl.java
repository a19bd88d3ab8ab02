// Stand-in for the source-control API library: the plain implementation of SynchronizationTimes;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.SynchronizationTimes;
import java.util.ArrayList;
import java.util.List;

public class SynchronizationTimesImpl implements SynchronizationTimes {
    private IWorkspaceHandle workspace;
    private long workspaceTime;
    private final List<ComponentStateSummary> componentTimes = new ArrayList<>();

    @Override
    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(IWorkspaceHandle value) {
        this.workspace = value;
    }

    @Override
    public long getWorkspaceTime() {
        return workspaceTime;
    }

    @Override
    public void setWorkspaceTime(long value) {
        this.workspaceTime = value;
    }

    @Override
    public List<ComponentStateSummary> getComponentTimes() {
        return componentTimes;
    }
}
