// Stand-in for the source-control API library: data-transfer object IChangeSetCopyData.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IChangeSetHandle;

public interface IChangeSetCopyData {
    IChangeSetHandle getSourceChangeSet();
    IChangeSetHandle getOriginalChangeSet();
}
