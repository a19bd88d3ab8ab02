// Stand-in for the source-control API library: data-transfer object ChangeDetail.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeDetail;

public interface ChangeDetail extends IChangeDetail {
    UUID getId();
    void setId(UUID value);
    UUID getParentId();
    void setParentId(UUID value);
    int getFlags();
    void setFlags(int value);
    boolean isResolved();
    void setResolved(boolean value);
}
