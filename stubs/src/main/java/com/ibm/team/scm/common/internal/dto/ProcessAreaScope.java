// Stand-in for the source-control API library: data-transfer object ProcessAreaScope.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.dto.IProcessAreaScope;

public interface ProcessAreaScope extends IProcessAreaScope {
    void setProcessArea(IAuditableHandle value);
}
