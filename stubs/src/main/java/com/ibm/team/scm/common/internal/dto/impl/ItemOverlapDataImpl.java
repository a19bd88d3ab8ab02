// Stand-in for the source-control API library: the plain implementation of ItemOverlapData; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ItemOverlapData;

public class ItemOverlapDataImpl implements ItemOverlapData {
    private IVersionableHandle item;
    private IChangeSetHandle otherChangeSet;
    private IChangeSetHandle targetChangeSet;
    private String path;

    @Override
    public IVersionableHandle getItem() {
        return item;
    }

    @Override
    public void setItem(IVersionableHandle value) {
        this.item = value;
    }

    @Override
    public void setOtherChangeSet(IChangeSetHandle value) {
        this.otherChangeSet = value;
    }

    @Override
    public IChangeSetHandle getTargetChangeSet() {
        return targetChangeSet;
    }

    @Override
    public void setTargetChangeSet(IChangeSetHandle value) {
        this.targetChangeSet = value;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String value) {
        this.path = value;
    }
}
