// Stand-in for the source-control API library: data-transfer object IProcessAreaScope.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IProcessAreaScope extends IReadScope {
    IAuditableHandle getProcessArea();
}
