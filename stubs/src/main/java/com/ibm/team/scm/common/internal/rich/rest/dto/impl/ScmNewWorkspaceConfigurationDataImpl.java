// Stand-in for the source-control API library: the plain implementation of
// ScmNewWorkspaceConfigurationData, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmNewWorkspaceConfigurationData;

/**
 * Each getter returns what its setter last stored, or null before any set; nothing is checked or
 * copied.
 */
public class ScmNewWorkspaceConfigurationDataImpl implements ScmNewWorkspaceConfigurationData {

    private String proposedName;
    private String readScope;
    private ScmHandle readDefersTo;

    public String getProposedName() {
        return proposedName;
    }

    public void setProposedName(String proposedName) {
        this.proposedName = proposedName;
    }

    public String getReadScope() {
        return readScope;
    }

    public void setReadScope(String readScope) {
        this.readScope = readScope;
    }

    public ScmHandle getReadDefersTo() {
        return readDefersTo;
    }

    public void setReadDefersTo(ScmHandle readDefersTo) {
        this.readDefersTo = readDefersTo;
    }
}
