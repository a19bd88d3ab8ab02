// Stand-in for the source-control API library: one state of an item within a change set;
// predecessors and successors are the numbers of other nodes of the same history.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;
import java.util.List;

public interface ScmIntermediateChangeNode {

    String getChangeSetId();

    void setChangeSetId(String changeSetId);

    Date getDate();

    void setDate(Date date);

    String getStateId();

    void setStateId(String stateId);

    int getType();

    void setType(int type);

    List<Integer> getPredecessors();

    List<Integer> getSuccessors();
}
