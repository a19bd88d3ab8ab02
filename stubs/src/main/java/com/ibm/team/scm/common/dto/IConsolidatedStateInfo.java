// Stand-in for the source-control API library: data-transfer object IConsolidatedStateInfo.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;

public interface IConsolidatedStateInfo {
    UUID getStateId();
    int getNameIndex();
    int getParentIndex();
    IVersionableIdentifier getVersionableIdentifier();
}
