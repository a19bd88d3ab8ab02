// Stand-in for the source-control API library: data-transfer object
// GapFillingChangeSetsReportList.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import java.util.List;

public interface GapFillingChangeSetsReportList extends IGapFillingChangeSetsReportList {
    List<GapFillingChangeSetsReport> getReports();
}
