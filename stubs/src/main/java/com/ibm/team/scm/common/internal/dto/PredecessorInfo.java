// Stand-in for the source-control API library: data-transfer object PredecessorInfo.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;

public interface PredecessorInfo {
    UUID getItemId();
    void setItemId(UUID value);
    IVersionableHandle getPredecessor();
    void setPredecessor(IVersionableHandle value);
    IVersionableHandle getMergePredecessor();
    void setMergePredecessor(IVersionableHandle value);
    /** @return whether the predecessors are states of the item this info is for */
    boolean isValid();
}
