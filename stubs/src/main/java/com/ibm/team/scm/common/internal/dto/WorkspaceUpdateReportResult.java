// Stand-in for the source-control API library: data-transfer object WorkspaceUpdateReportResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IUpdateReport;

public interface WorkspaceUpdateReportResult extends WorkspaceOperationResult {
    IUpdateReport getReport();
    void setReport(IUpdateReport value);
}
