// Stand-in for the source-control API library: the plain implementation of PublicScope; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto.PublicScope;

public class PublicScopeImpl implements PublicScope {
    private IAuditableHandle owner;

    @Override
    public void setOwner(IAuditableHandle value) {
        this.owner = value;
    }

    @Override
    public String getScopeType() {
        return "public_scope"; //$NON-NLS-1$
    }
}
