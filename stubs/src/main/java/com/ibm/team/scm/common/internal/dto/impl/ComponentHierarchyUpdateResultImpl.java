// Stand-in for the source-control API library: the plain implementation of
// ComponentHierarchyUpdateResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import java.util.ArrayList;
import java.util.List;

public class ComponentHierarchyUpdateResultImpl implements ComponentHierarchyUpdateResult {
    private IChangeSetHandle affectedChangeSet;
    private UpdateReport report;
    private WorkspaceRefreshResult refreshResult;
    private final List updatedChildren = new ArrayList();

    @Override
    public void setAffectedChangeSet(IChangeSetHandle value) {
        this.affectedChangeSet = value;
    }

    @Override
    public UpdateReport getReport() {
        return report;
    }

    @Override
    public void setReport(UpdateReport value) {
        this.report = value;
    }

    @Override
    public WorkspaceRefreshResult getRefreshResult() {
        return refreshResult;
    }

    @Override
    public void setRefreshResult(WorkspaceRefreshResult value) {
        this.refreshResult = value;
    }

    @Override
    public List getUpdatedChildren() {
        return updatedChildren;
    }
}
