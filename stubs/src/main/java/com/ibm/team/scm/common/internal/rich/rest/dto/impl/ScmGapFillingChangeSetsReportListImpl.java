// Stand-in for the source-control API library: the plain implementation of
// ScmGapFillingChangeSetsReportList, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReportList;
import java.util.ArrayList;
import java.util.List;

public class ScmGapFillingChangeSetsReportListImpl implements ScmGapFillingChangeSetsReportList {

    private final List<ScmGapFillingChangeSetsReport> reports = new ArrayList<ScmGapFillingChangeSetsReport>();

    public List<ScmGapFillingChangeSetsReport> getReports() {
        return reports;
    }
}
