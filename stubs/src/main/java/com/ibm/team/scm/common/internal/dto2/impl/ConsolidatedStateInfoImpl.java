// Stand-in for the source-control API library: the plain implementation of ConsolidatedStateInfo;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedStateInfo;

public class ConsolidatedStateInfoImpl implements ConsolidatedStateInfo {
    private UUID stateId;
    private int nameIndex;
    private int parentIndex;
    private IVersionableIdentifier versionableIdentifier;

    @Override
    public UUID getStateId() {
        return stateId;
    }

    @Override
    public void setStateId(UUID value) {
        this.stateId = value;
    }

    @Override
    public int getNameIndex() {
        return nameIndex;
    }

    @Override
    public void setNameIndex(int value) {
        this.nameIndex = value;
    }

    @Override
    public int getParentIndex() {
        return parentIndex;
    }

    @Override
    public void setParentIndex(int value) {
        this.parentIndex = value;
    }

    @Override
    public IVersionableIdentifier getVersionableIdentifier() {
        return versionableIdentifier;
    }

    @Override
    public void setVersionableIdentifier(IVersionableIdentifier value) {
        this.versionableIdentifier = value;
    }
}
