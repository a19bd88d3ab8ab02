// Stand-in for the source-control API library: data-transfer object ConsolidatedChangeInfo.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedChangeInfo;
import com.ibm.team.scm.common.dto.IConsolidatedStateInfo;

public interface ConsolidatedChangeInfo extends IConsolidatedChangeInfo {
    void setChangeSetId(UUID value);
    void setKind(int value);
    void setBeforeState(IConsolidatedStateInfo value);
    void setAfterState(IConsolidatedStateInfo value);
}
