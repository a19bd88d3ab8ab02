// Stand-in for the source-control API library: gap filling reports, one per component.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmGapFillingChangeSetsReportList {

    List<ScmGapFillingChangeSetsReport> getReports();
}
