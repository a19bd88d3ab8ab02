// Stand-in for the source-control API library: the plain implementation of
// ScmIntermediateChangeNode2, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;

public class ScmIntermediateChangeNode2Impl extends ScmIntermediateChangeNodeImpl implements ScmIntermediateChangeNode2 {

    private ScmVersionableIdentifier versionIdentifier;

    public ScmVersionableIdentifier getVersionIdentifier() {
        return versionIdentifier;
    }

    public void setVersionIdentifier(ScmVersionableIdentifier versionIdentifier) {
        this.versionIdentifier = versionIdentifier;
    }
}
