// Stand-in for the source-control API library: data-transfer object IConsolidatedChangeInfo.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import java.util.List;

public interface IConsolidatedChangeInfo {
    UUID getChangeSetId();
    int getKind();
    IConsolidatedStateInfo getBeforeState();
    IConsolidatedStateInfo getAfterState();
    List<IConsolidatedStateInfo> getMergeStates();
    List<Integer> getPredecessorIndices();
    List<Integer> getSuccessorIndices();
}
