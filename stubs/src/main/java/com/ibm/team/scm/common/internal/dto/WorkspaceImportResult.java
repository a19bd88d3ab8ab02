// Stand-in for the source-control API library: data-transfer object WorkspaceImportResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IUpdateReport;

public interface WorkspaceImportResult extends WorkspaceItemResult {
    IUpdateReport getReport();
    void setReport(IUpdateReport value);
}
