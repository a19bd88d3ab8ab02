// Stand-in for the source-control API library: one change to an item in a consolidated changes
// report; the indices point at other changes of the same item.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmConsolidatedChangeInfo {

    String getChangeSetId();

    void setChangeSetId(String changeSetId);

    int getKind();

    void setKind(int kind);

    ScmConsolidatedStateInfo getBeforeState();

    void setBeforeState(ScmConsolidatedStateInfo beforeState);

    ScmConsolidatedStateInfo getAfterState();

    void setAfterState(ScmConsolidatedStateInfo afterState);

    List<ScmConsolidatedStateInfo> getMergeStates();

    List<Integer> getPredecessorIndices();

    List<Integer> getSucessorIndices();
}
