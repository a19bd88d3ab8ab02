// Stand-in for the source-control API library: data-transfer object HistoryProvider.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;

public interface HistoryProvider extends ServiceHistoryProvider {
    WorkspaceComponentPair getWorkspaceComponentPair();
    void setWorkspaceComponentPair(WorkspaceComponentPair value);
    IBaselineHandle getBaseline();
    void setBaseline(IBaselineHandle value);
    ChangeHistoryHandle getChangeHistory();
    void setChangeHistory(ChangeHistoryHandle value);
    String getGraphNodeId();
    void setGraphNodeId(String value);
    /** @return whether exactly one source of the history is given */
    boolean isValid();
}
