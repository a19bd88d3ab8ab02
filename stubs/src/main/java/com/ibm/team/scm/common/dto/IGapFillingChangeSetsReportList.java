// Stand-in for the source-control API library: data-transfer object
// IGapFillingChangeSetsReportList.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface IGapFillingChangeSetsReportList {
    List<? extends IGapFillingChangeSetsReport> getReports();
}
