// Stand-in for the source-control API library: the plain implementation of PrivateScope; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.PrivateScope;

public class PrivateScopeImpl implements PrivateScope {
    @Override
    public String getScopeType() {
        return "private_scope"; //$NON-NLS-1$
    }
}
