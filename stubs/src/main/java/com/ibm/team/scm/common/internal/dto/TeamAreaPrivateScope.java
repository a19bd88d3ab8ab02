// Stand-in for the source-control API library: data-transfer object TeamAreaPrivateScope.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;

public interface TeamAreaPrivateScope extends ITeamAreaPrivateScope {
    void setTeamArea(IAuditableHandle value);
}
