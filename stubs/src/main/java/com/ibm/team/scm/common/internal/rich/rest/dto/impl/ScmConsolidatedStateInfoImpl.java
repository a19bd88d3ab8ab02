// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedStateInfo, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedStateInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;

public class ScmConsolidatedStateInfoImpl implements ScmConsolidatedStateInfo {

    private String stateId;
    private int nameIndex;
    private int parentIndex;
    private ScmVersionableIdentifier versionableIdentifier;

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public int getNameIndex() {
        return nameIndex;
    }

    public void setNameIndex(int nameIndex) {
        this.nameIndex = nameIndex;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public void setParentIndex(int parentIndex) {
        this.parentIndex = parentIndex;
    }

    public ScmVersionableIdentifier getVersionableIdentifier() {
        return versionableIdentifier;
    }

    public void setVersionableIdentifier(ScmVersionableIdentifier versionableIdentifier) {
        this.versionableIdentifier = versionableIdentifier;
    }
}
