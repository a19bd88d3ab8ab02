// Stand-in for the source-control API library: the plain implementation of
// ConsolidatedChangesReport; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangesReport;
import java.util.ArrayList;
import java.util.List;

public class ConsolidatedChangesReportImpl implements ConsolidatedChangesReport {
    private final List<UUID> inaccessibleChangeSetIds = new ArrayList<>();
    private int inaccessibleComponentCount;
    private final List<IConsolidatedChangesComponentReport> reports = new ArrayList<>();

    @Override
    public List<UUID> getInaccessibleChangeSetIds() {
        return inaccessibleChangeSetIds;
    }

    @Override
    public int getInaccessibleComponentCount() {
        return inaccessibleComponentCount;
    }

    @Override
    public void setInaccessibleComponentCount(int value) {
        this.inaccessibleComponentCount = value;
    }

    @Override
    public List<IConsolidatedChangesComponentReport> getReports() {
        return reports;
    }
}
