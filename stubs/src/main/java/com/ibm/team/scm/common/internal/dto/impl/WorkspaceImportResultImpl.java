// Stand-in for the source-control API library: the plain implementation of WorkspaceImportResult;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceImportResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;

public class WorkspaceImportResultImpl implements WorkspaceImportResult {
    private WorkspaceRefreshResult refreshResult;
    private IItemHandle item;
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
    public IItemHandle getItem() {
        return item;
    }

    @Override
    public void setItem(IItemHandle value) {
        this.item = value;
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
