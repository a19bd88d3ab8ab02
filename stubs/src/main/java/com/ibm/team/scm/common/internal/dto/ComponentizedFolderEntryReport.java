// Stand-in for the source-control API library: data-transfer object
// ComponentizedFolderEntryReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;

public interface ComponentizedFolderEntryReport {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    FolderEntryReport getReport();
    void setReport(FolderEntryReport value);
}
