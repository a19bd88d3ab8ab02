// Stand-in for the source-control API library: data-transfer object ChangeSetFlowReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IChangeSetFlowReport;

public interface ChangeSetFlowReport extends IChangeSetFlowReport {
    IChangeSetHandle getChangeSet();
    void setChangeSet(IChangeSetHandle value);
    void setFlowType(int value);
}
