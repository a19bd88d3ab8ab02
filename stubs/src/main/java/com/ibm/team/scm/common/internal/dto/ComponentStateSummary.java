// Stand-in for the source-control API library: data-transfer object ComponentStateSummary.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;

public interface ComponentStateSummary extends IComponentStateSummary {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    long getChangeHistoryState();
    void setChangeHistoryState(long value);
    long getConfigurationState();
    void setConfigurationState(long value);
    long getAcceptQueueState();
    void setAcceptQueueState(long value);
    long getLockState();
    void setLockState(long value);
    long getCurrentPatchState();
    void setCurrentPatchState(long value);
}
