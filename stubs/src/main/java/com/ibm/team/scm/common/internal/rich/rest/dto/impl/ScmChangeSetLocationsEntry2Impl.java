// Stand-in for the source-control API library: the plain implementation of
// ScmChangeSetLocationsEntry2, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPortInfo;

public class ScmChangeSetLocationsEntry2Impl extends ScmChangeSetLocationsEntryImpl implements ScmChangeSetLocationsEntry2 {

    private ScmPortInfo portInfo;

    public ScmPortInfo getPortInfo() {
        return portInfo;
    }

    public void setPortInfo(ScmPortInfo portInfo) {
        this.portInfo = portInfo;
    }
}
