// Stand-in for the source-control API library: the plain implementation of ChangeSetSource; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSource;

public class ChangeSetSourceImpl implements ChangeSetSource {
    private UUID sourceId;
    private int sourceType;

    @Override
    public UUID getSourceId() {
        return sourceId;
    }

    @Override
    public void setSourceId(UUID value) {
        this.sourceId = value;
    }

    @Override
    public int getSourceType() {
        return sourceType;
    }

    @Override
    public void setSourceType(int value) {
        this.sourceType = value;
    }

    /** A source of type 1 is a change set; its id is the source id. */
    @Override
    public IChangeSetHandle getChangeSet() {
        return sourceType == 1 && sourceId != null ? (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(sourceId, null) : null;
    }
}
