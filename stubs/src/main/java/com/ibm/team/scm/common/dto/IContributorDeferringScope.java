// Stand-in for the source-control API library: data-transfer object IContributorDeferringScope.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IContributorDeferringScope extends IReadScope {
    IAuditableHandle getScope();
    void setScope(IAuditableHandle value);
}
