// Stand-in for the source-control API library: data-transfer object AcceptCombinedUpdateReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import java.util.List;

public interface AcceptCombinedUpdateReport extends IAcceptCombinedUpdateReport {
    ChangeHistorySyncReport getSyncReport();
    void setSyncReport(ChangeHistorySyncReport value);
    UpdateReport getUpdateReport();
    void setUpdateReport(UpdateReport value);
    List getItemNWayConflictReports();
}
