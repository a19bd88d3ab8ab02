// Stand-in for the source-control API library: the plain implementation of
// NewWorkspaceConfigurationData; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;

public class NewWorkspaceConfigurationDataImpl implements NewWorkspaceConfigurationData {
    private int flags;
    private String proposedName;
    private IAuditableHandle readContext;
    private IWorkspaceHandle stream;

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int value) {
        this.flags = value;
    }

    @Override
    public String getProposedName() {
        return proposedName;
    }

    @Override
    public void setProposedName(String value) {
        this.proposedName = value;
    }

    @Override
    public IAuditableHandle getReadContext() {
        return readContext;
    }

    @Override
    public void setReadContext(IAuditableHandle value) {
        this.readContext = value;
    }

    @Override
    public IWorkspaceHandle getStream() {
        return stream;
    }

    @Override
    public void setStream(IWorkspaceHandle value) {
        this.stream = value;
    }
}
