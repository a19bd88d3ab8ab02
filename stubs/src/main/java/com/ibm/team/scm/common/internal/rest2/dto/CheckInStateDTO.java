// Stand-in for the source-control API library: one checked-in state of a file or folder in a change
// set; the predecessors and successors are the numbers of other states in the same answer.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import java.sql.Timestamp;
import java.util.List;

public interface CheckInStateDTO {

    IVersionableHandle getState();

    void setState(IVersionableHandle state);

    Timestamp getDate();

    void setDate(Timestamp date);

    String getComment();

    void setComment(String comment);

    int getType();

    void setType(int type);

    List<Integer> getPredecessors();

    List<Integer> getSuccessors();
}
