// Stand-in for the source-control API library: data-transfer object ComponentInfo.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import java.sql.Timestamp;
import java.util.List;

public interface ComponentInfo {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    IBaselineHandle getBasis();
    void setBasis(IBaselineHandle value);
    List getConflicts();
    long getAcceptQueueSize();
    void setAcceptQueueSize(long value);
    long getAcceptQueueState();
    void setAcceptQueueState(long value);
    long getChangeHistoryState();
    void setChangeHistoryState(long value);
    long getConfigurationState();
    void setConfigurationState(long value);
    long getCurrentPatchState();
    void setCurrentPatchState(long value);
    long getLockState();
    void setLockState(long value);
    long getIndex();
    void setIndex(long value);
    ChangeHistoryHandle getChangehistory();
    void setChangehistory(ChangeHistoryHandle value);
    IChangeSetHandle getCurrentChangeSet();
    void setCurrentChangeSet(IChangeSetHandle value);
    IContributorHandle getDeliveredBy();
    void setDeliveredBy(IContributorHandle value);
    Timestamp getDeliveryDate();
    void setDeliveryDate(Timestamp value);
}
