// Stand-in for the source-control API library: the plain implementation of ChangeSetFlowReport;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ChangeSetFlowReport;
import java.util.ArrayList;
import java.util.List;

public class ChangeSetFlowReportImpl implements ChangeSetFlowReport {
    private final List<IWorkspaceHandle> workspaces = new ArrayList<>();
    private IChangeSetHandle changeSet;
    private int flowType;

    @Override
    public List<IWorkspaceHandle> getWorkspaces() {
        return workspaces;
    }

    @Override
    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    @Override
    public void setChangeSet(IChangeSetHandle value) {
        this.changeSet = value;
    }

    @Override
    public void setFlowType(int value) {
        this.flowType = value;
    }
}
