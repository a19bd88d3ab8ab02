// Stand-in for the source-control API library: the plain implementation of ChangeSetCopyData;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.dto2.ChangeSetCopyData;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSource;

public class ChangeSetCopyDataImpl implements ChangeSetCopyData {
    private ChangeSetSource source;
    private ChangeSetSource originalSource;
    private UUID originalSourceId;

    @Override
    public ChangeSetSource getSource() {
        return source;
    }

    @Override
    public void setSource(ChangeSetSource value) {
        this.source = value;
    }

    @Override
    public void setOriginalSource(ChangeSetSource value) {
        this.originalSource = value;
    }

    @Override
    public UUID getOriginalSourceId() {
        return originalSourceId;
    }

    @Override
    public void setOriginalSourceId(UUID value) {
        this.originalSourceId = value;
    }

    @Override
    public IChangeSetHandle getSourceChangeSet() {
        return changeSet(source == null ? null : source.getSourceId());
    }

    @Override
    public IChangeSetHandle getOriginalChangeSet() {
        return changeSet(originalSource != null ? originalSource.getSourceId() : originalSourceId);
    }

    private static IChangeSetHandle changeSet(UUID id) {
        return id == null ? null : (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(id, null);
    }
}
