// Stand-in for the source-control API library: data-transfer object ChangeSetCopyData.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.dto.IChangeSetCopyData;

public interface ChangeSetCopyData extends IChangeSetCopyData {
    ChangeSetSource getSource();
    void setSource(ChangeSetSource value);
    void setOriginalSource(ChangeSetSource value);
    UUID getOriginalSourceId();
    void setOriginalSourceId(UUID value);
}
