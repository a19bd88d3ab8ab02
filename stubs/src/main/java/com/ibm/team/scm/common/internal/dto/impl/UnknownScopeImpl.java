// Stand-in for the source-control API library: the plain implementation of UnknownScope; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.UnknownScope;

public class UnknownScopeImpl implements UnknownScope {
    @Override
    public String getScopeType() {
        return "unknown_scope"; //$NON-NLS-1$
    }
}
