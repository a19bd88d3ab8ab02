// Stand-in for the source-control API library: the plain implementation of
// ComponentizedFolderEntryReport; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;

public class ComponentizedFolderEntryReportImpl implements ComponentizedFolderEntryReport {
    private IComponentHandle component;
    private FolderEntryReport report;

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public FolderEntryReport getReport() {
        return report;
    }

    @Override
    public void setReport(FolderEntryReport value) {
        this.report = value;
    }
}
