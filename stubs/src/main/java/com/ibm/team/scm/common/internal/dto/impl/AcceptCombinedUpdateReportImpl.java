// Stand-in for the source-control API library: the plain implementation of
// AcceptCombinedUpdateReport; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields hold both reports; getItemNWayConflictReports returns its one ArrayList itself, not a
 * copy.
 */
public class AcceptCombinedUpdateReportImpl implements AcceptCombinedUpdateReport {
    private ChangeHistorySyncReport syncReport;
    private UpdateReport updateReport;
    private final List itemNWayConflictReports = new ArrayList();

    @Override
    public ChangeHistorySyncReport getSyncReport() {
        return syncReport;
    }

    @Override
    public void setSyncReport(ChangeHistorySyncReport value) {
        this.syncReport = value;
    }

    @Override
    public UpdateReport getUpdateReport() {
        return updateReport;
    }

    @Override
    public void setUpdateReport(UpdateReport value) {
        this.updateReport = value;
    }

    @Override
    public List getItemNWayConflictReports() {
        return itemNWayConflictReports;
    }
}
