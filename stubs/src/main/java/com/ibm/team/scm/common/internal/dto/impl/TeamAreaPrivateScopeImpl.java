// Stand-in for the source-control API library: the plain implementation of TeamAreaPrivateScope;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;

public class TeamAreaPrivateScopeImpl implements TeamAreaPrivateScope {
    private IAuditableHandle teamArea;

    @Override
    public IAuditableHandle getTeamArea() {
        return teamArea;
    }

    @Override
    public void setTeamArea(IAuditableHandle value) {
        this.teamArea = value;
    }

    @Override
    public String getScopeType() {
        return "team_area_private_scope"; //$NON-NLS-1$
    }
}
