// Stand-in for the source-control API library: the plain implementation of ItemNWayConflictReport;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ItemNWayConflictReport;

public class ItemNWayConflictReportImpl implements ItemNWayConflictReport {
    private IComponentHandle component;
    private IVersionableHandle item;
    private UUID previousStateId;

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public IVersionableHandle getItem() {
        return item;
    }

    @Override
    public void setItem(IVersionableHandle value) {
        this.item = value;
    }

    @Override
    public UUID getPreviousStateId() {
        return previousStateId;
    }

    @Override
    public void setPreviousStateId(UUID value) {
        this.previousStateId = value;
    }
}
