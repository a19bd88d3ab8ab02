// Stand-in for the source-control API library: data-transfer object ResumeOperationDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import java.util.List;

public interface ResumeOperationDescriptor extends SiloedWorkspaceOperationDescriptor {
    List<IChangeSetHandle> getChangeSets();
    int getFlags();
    void setFlags(int value);
}
