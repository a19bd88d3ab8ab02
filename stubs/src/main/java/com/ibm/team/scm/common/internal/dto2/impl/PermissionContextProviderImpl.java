// Stand-in for the source-control API library: the plain implementation of
// PermissionContextProvider; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;

public class PermissionContextProviderImpl implements PermissionContextProvider {
    private IAuditableHandle readContext;
    private int flags;

    @Override
    public IAuditableHandle getReadContext() {
        return readContext;
    }

    @Override
    public void setReadContext(IAuditableHandle value) {
        this.readContext = value;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int value) {
        this.flags = value;
    }

    @Override
    public boolean isValid() {
        return ((flags & 1) != 0) == (readContext != null);
    }
}
