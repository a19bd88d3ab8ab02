// Stand-in for the source-control API library: the plain implementation of
// WorkspaceUpdateReportResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;

public class WorkspaceUpdateReportResultImpl implements WorkspaceUpdateReportResult {
    private WorkspaceRefreshResult refreshResult;
    private IUpdateReport report;

    @Override
    public WorkspaceRefreshResult getRefreshResult() {
        return refreshResult;
    }

    @Override
    public void setRefreshResult(WorkspaceRefreshResult value) {
        this.refreshResult = value;
    }

    @Override
    public IUpdateReport getReport() {
        return report;
    }

    @Override
    public void setReport(IUpdateReport value) {
        this.report = value;
    }
}
