// Stand-in for the source-control API library: the plain implementation of ClonedChangeSet; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.dto.ClonedChangeSet;

public class ClonedChangeSetImpl implements ClonedChangeSet {
    private IChangeSetHandle sourceChangeSetHandle;
    private IChangeSetHandle targetChangeSet;

    @Override
    public void setSourceChangeSetHandle(IChangeSetHandle value) {
        this.sourceChangeSetHandle = value;
    }

    @Override
    public IChangeSetHandle getTargetChangeSet() {
        return targetChangeSet;
    }

    @Override
    public void setTargetChangeSet(IChangeSetHandle value) {
        this.targetChangeSet = value;
    }
}
