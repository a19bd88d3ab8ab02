// Stand-in for the source-control API library: data-transfer object ConsolidatedItemChanges.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;

public interface ConsolidatedItemChanges extends IConsolidatedItemChanges {
    void setVersionableHandle(IVersionableHandle value);
    void setKind(int value);
    void setMergeCount(int value);
    void setSingleLineOfDescent(boolean value);
    void setInitialNameIndex(int value);
    void setInitialParentIndex(int value);
    void setFinalNameIndex(int value);
    void setFinalParentIndex(int value);
    void setUniqueStartingStateId(UUID value);
    void setUniqueEndingStateId(UUID value);
    void setEndingVersionableIdentifier(IVersionableIdentifier value);
}
