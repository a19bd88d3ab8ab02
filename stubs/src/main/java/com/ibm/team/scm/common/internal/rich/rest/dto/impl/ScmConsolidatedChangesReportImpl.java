// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedChangesReport, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesReport;
import java.util.ArrayList;
import java.util.List;

public class ScmConsolidatedChangesReportImpl implements ScmConsolidatedChangesReport {

    private int inaccessibleComponentCount;
    private final List<String> inaccessibleChangeSetIds = new ArrayList<String>();
    private final List<ScmConsolidatedChangesComponentReport> reports = new ArrayList<ScmConsolidatedChangesComponentReport>();

    public int getInaccessibleComponentCount() {
        return inaccessibleComponentCount;
    }

    public void setInaccessibleComponentCount(int inaccessibleComponentCount) {
        this.inaccessibleComponentCount = inaccessibleComponentCount;
    }

    public List<String> getInaccessibleChangeSetIds() {
        return inaccessibleChangeSetIds;
    }

    public List<ScmConsolidatedChangesComponentReport> getReports() {
        return reports;
    }
}
