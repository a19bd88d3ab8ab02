// Stand-in for the source-control API library: data-transfer object ConsolidatedChangesReport.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;

public interface ConsolidatedChangesReport extends IConsolidatedChangesReport {
    void setInaccessibleComponentCount(int value);
}
