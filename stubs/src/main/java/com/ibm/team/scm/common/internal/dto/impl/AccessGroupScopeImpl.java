// Stand-in for the source-control API library: the plain implementation of AccessGroupScope; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;

public class AccessGroupScopeImpl implements AccessGroupScope {
    private UUID accessGroupId;

    @Override
    public UUID getAccessGroupId() {
        return accessGroupId;
    }

    @Override
    public void setAccessGroupId(UUID value) {
        this.accessGroupId = value;
    }

    @Override
    public String getScopeType() {
        return "access_group_scope"; //$NON-NLS-1$
    }
}
