// Stand-in for the host platform: the model side of an auditable item.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;

public interface Auditable extends ManagedItem, AuditableHandle, IAuditable {

    UUID getPredecessor();

    void setPredecessor(UUID predecessor);

    UUID getMergePredecessor();

    void setMergePredecessor(UUID mergePredecessor);

    UUID getWorkingCopyPredecessor();

    void setWorkingCopyPredecessor(UUID predecessor);

    UUID getWorkingCopyMergePredecessor();

    void setWorkingCopyMergePredecessor(UUID mergePredecessor);
}
