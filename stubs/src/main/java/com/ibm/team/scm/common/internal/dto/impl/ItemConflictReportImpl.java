// Stand-in for the source-control API library: the plain implementation of ItemConflictReport;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import java.util.ArrayList;
import java.util.List;

public class ItemConflictReportImpl implements ItemConflictReport {
    private IComponentHandle component;
    private IVersionableHandle item;
    private UUID previousStateId;
    private UUID commonAncestorStateId;
    private UUID selectedContributorStateId;
    private UUID originalSelectedContributorStateId;
    private UUID proposedContributorStateId;
    private final List mergeDetails = new ArrayList();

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

    @Override
    public UUID getCommonAncestorStateId() {
        return commonAncestorStateId;
    }

    @Override
    public void setCommonAncestorStateId(UUID value) {
        this.commonAncestorStateId = value;
    }

    @Override
    public UUID getSelectedContributorStateId() {
        return selectedContributorStateId;
    }

    @Override
    public void setSelectedContributorStateId(UUID value) {
        this.selectedContributorStateId = value;
    }

    @Override
    public UUID getOriginalSelectedContributorStateId() {
        return originalSelectedContributorStateId;
    }

    @Override
    public void setOriginalSelectedContributorStateId(UUID value) {
        this.originalSelectedContributorStateId = value;
    }

    @Override
    public UUID getProposedContributorStateId() {
        return proposedContributorStateId;
    }

    @Override
    public void setProposedContributorStateId(UUID value) {
        this.proposedContributorStateId = value;
    }

    @Override
    public List getMergeDetails() {
        return mergeDetails;
    }

    @Override
    public IVersionableHandle item() {
        return item;
    }

    @Override
    public IVersionableHandle getCommonAncestorState() {
        return state(commonAncestorStateId);
    }

    @Override
    public IVersionableHandle getSelectedContributorState() {
        return state(selectedContributorStateId);
    }

    @Override
    public IVersionableHandle getOriginalSelectedContributorState() {
        return state(originalSelectedContributorStateId);
    }

    @Override
    public IVersionableHandle getProposedContributorState() {
        return state(proposedContributorStateId);
    }

    private IVersionableHandle state(UUID stateId) {
        return stateId == null ? null : (IVersionableHandle) item.getItemType().createItemHandle(item.getItemId(), stateId);
    }
}
