// Stand-in for the source-control API library: data-transfer object ClonedChangeSet.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;

public interface ClonedChangeSet {
    void setSourceChangeSetHandle(IChangeSetHandle value);
    IChangeSetHandle getTargetChangeSet();
    void setTargetChangeSet(IChangeSetHandle value);
}
