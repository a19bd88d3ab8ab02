// Stand-in for the source-control API library: the plain implementation of
// ContributorDeferringScope; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;

public class ContributorDeferringScopeImpl implements ContributorDeferringScope {
    private IAuditableHandle scope;

    @Override
    public IAuditableHandle getScope() {
        return scope;
    }

    @Override
    public void setScope(IAuditableHandle value) {
        this.scope = value;
    }

    @Override
    public String getScopeType() {
        return "contributor_deferring_scope"; //$NON-NLS-1$
    }
}
