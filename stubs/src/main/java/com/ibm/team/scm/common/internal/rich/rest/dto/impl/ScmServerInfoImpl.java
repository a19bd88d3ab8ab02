// Stand-in for the source-control API library: the plain implementation of ScmServerInfo, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmServerInfo;

public class ScmServerInfoImpl implements ScmServerInfo {

    private boolean componentHierarchiesEnabled;

    public boolean isComponentHierarchiesEnabled() {
        return componentHierarchiesEnabled;
    }

    public void setComponentHierarchiesEnabled(boolean componentHierarchiesEnabled) {
        this.componentHierarchiesEnabled = componentHierarchiesEnabled;
    }
}
