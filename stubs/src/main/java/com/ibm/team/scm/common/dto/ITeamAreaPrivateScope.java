// Stand-in for the source-control API library: data-transfer object ITeamAreaPrivateScope.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IAuditableHandle;

public interface ITeamAreaPrivateScope extends IReadScope {
    IAuditableHandle getTeamArea();
}
