// Stand-in for the source-control API library: data-transfer object IConsolidatedItemChanges.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import java.util.List;

public interface IConsolidatedItemChanges {
    IVersionableHandle getVersionableHandle();
    int getKind();
    int getMergeCount();
    boolean isSingleLineOfDescent();
    int getInitialNameIndex();
    int getInitialParentIndex();
    int getFinalNameIndex();
    int getFinalParentIndex();
    UUID getUniqueStartingStateId();
    UUID getUniqueEndingStateId();
    List<IConsolidatedChangeInfo> getChanges();
    List<String> getNames();
    List<UUID> getParents();
}
