// Stand-in for the source-control API library: data-transfer object NewWorkspaceConfigurationData.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;

public interface NewWorkspaceConfigurationData extends INewWorkspaceConfigurationData {
    int getFlags();
    void setFlags(int value);
    String getProposedName();
    void setProposedName(String value);
    IAuditableHandle getReadContext();
    void setReadContext(IAuditableHandle value);
    IWorkspaceHandle getStream();
    void setStream(IWorkspaceHandle value);
}
