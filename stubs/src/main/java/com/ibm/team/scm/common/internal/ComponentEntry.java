// Stand-in for the source-control API library: the model side of the entry of one component in a workspace.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;
import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface ComponentEntry extends SimpleItem, ComponentEntryHandle {

    IWorkspaceHandle getWorkspace();

    void setWorkspace(IWorkspaceHandle value);

    IComponentHandle getComponent();

    void setComponent(IComponentHandle value);

    ChangeHistoryHandle getChangehistory();

    void setChangehistory(ChangeHistoryHandle value);

    IBaselineHandle getBasis();

    void setBasis(IBaselineHandle value);

    String getHistoryGraphNode();

    void setHistoryGraphNode(String value);

    List<Conflict> getConflicts();

    IChangeSetHandle getCurrentChangeSet();

    void setCurrentChangeSet(IChangeSetHandle value);

    boolean isSetCurrentChangeSet();

    void unsetCurrentChangeSet();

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

    IContributorHandle getDeliveredBy();

    void setDeliveredBy(IContributorHandle value);

    Timestamp getDeliveryDate();

    void setDeliveryDate(Timestamp value);

    long getHistoricEntryIndex();

    void setHistoricEntryIndex(long value);

    long getIndex();

    void setIndex(long value);

    int getLastOperation();

    void setLastOperation(int value);
}
