// Stand-in for the source-control API library: data-transfer object ConsolidatedStateInfo.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedStateInfo;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;

public interface ConsolidatedStateInfo extends IConsolidatedStateInfo {
    void setStateId(UUID value);
    void setNameIndex(int value);
    void setParentIndex(int value);
    void setVersionableIdentifier(IVersionableIdentifier value);
}
