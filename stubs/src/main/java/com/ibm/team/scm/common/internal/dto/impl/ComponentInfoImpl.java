// Stand-in for the source-control API library: the plain implementation of ComponentInfo; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ComponentInfoImpl implements ComponentInfo {
    private IComponentHandle component;
    private IBaselineHandle basis;
    private final List conflicts = new ArrayList();
    private long acceptQueueSize;
    private long acceptQueueState;
    private long changeHistoryState;
    private long configurationState;
    private long currentPatchState;
    private long lockState;
    private long index;
    private ChangeHistoryHandle changehistory;
    private IChangeSetHandle currentChangeSet;
    private IContributorHandle deliveredBy;
    private Timestamp deliveryDate;

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public IBaselineHandle getBasis() {
        return basis;
    }

    @Override
    public void setBasis(IBaselineHandle value) {
        this.basis = value;
    }

    @Override
    public List getConflicts() {
        return conflicts;
    }

    @Override
    public long getAcceptQueueSize() {
        return acceptQueueSize;
    }

    @Override
    public void setAcceptQueueSize(long value) {
        this.acceptQueueSize = value;
    }

    @Override
    public long getAcceptQueueState() {
        return acceptQueueState;
    }

    @Override
    public void setAcceptQueueState(long value) {
        this.acceptQueueState = value;
    }

    @Override
    public long getChangeHistoryState() {
        return changeHistoryState;
    }

    @Override
    public void setChangeHistoryState(long value) {
        this.changeHistoryState = value;
    }

    @Override
    public long getConfigurationState() {
        return configurationState;
    }

    @Override
    public void setConfigurationState(long value) {
        this.configurationState = value;
    }

    @Override
    public long getCurrentPatchState() {
        return currentPatchState;
    }

    @Override
    public void setCurrentPatchState(long value) {
        this.currentPatchState = value;
    }

    @Override
    public long getLockState() {
        return lockState;
    }

    @Override
    public void setLockState(long value) {
        this.lockState = value;
    }

    @Override
    public long getIndex() {
        return index;
    }

    @Override
    public void setIndex(long value) {
        this.index = value;
    }

    @Override
    public ChangeHistoryHandle getChangehistory() {
        return changehistory;
    }

    @Override
    public void setChangehistory(ChangeHistoryHandle value) {
        this.changehistory = value;
    }

    @Override
    public IChangeSetHandle getCurrentChangeSet() {
        return currentChangeSet;
    }

    @Override
    public void setCurrentChangeSet(IChangeSetHandle value) {
        this.currentChangeSet = value;
    }

    @Override
    public IContributorHandle getDeliveredBy() {
        return deliveredBy;
    }

    @Override
    public void setDeliveredBy(IContributorHandle value) {
        this.deliveredBy = value;
    }

    @Override
    public Timestamp getDeliveryDate() {
        return deliveryDate;
    }

    @Override
    public void setDeliveryDate(Timestamp value) {
        this.deliveryDate = value;
    }
}
