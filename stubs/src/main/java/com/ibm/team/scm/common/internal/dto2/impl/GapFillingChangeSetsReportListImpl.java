// Stand-in for the source-control API library: the plain implementation of
// GapFillingChangeSetsReportList; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.GapFillingChangeSetsReport;
import com.ibm.team.scm.common.internal.dto2.GapFillingChangeSetsReportList;
import java.util.ArrayList;
import java.util.List;

public class GapFillingChangeSetsReportListImpl implements GapFillingChangeSetsReportList {
    private final List<GapFillingChangeSetsReport> reports = new ArrayList<>();

    @Override
    public List<GapFillingChangeSetsReport> getReports() {
        return reports;
    }
}
