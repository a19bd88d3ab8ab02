// Stand-in for the source-control API library: data-transfer object ChangeSetSource.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetSource;

public interface ChangeSetSource extends IChangeSetSource {
    UUID getSourceId();
    void setSourceId(UUID value);
    int getSourceType();
    void setSourceType(int value);
}
