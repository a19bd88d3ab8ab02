// Stand-in for the source-control API library: the plain implementation of FinalizeErrorData;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.FinalizeErrorData;

public class FinalizeErrorDataImpl implements FinalizeErrorData {
    private IVersionableHandle itemOrphaned;
    private IVersionableHandle missingParent;

    @Override
    public void setItemOrphaned(IVersionableHandle value) {
        this.itemOrphaned = value;
    }

    @Override
    public void setMissingParent(IVersionableHandle value) {
        this.missingParent = value;
    }
}
