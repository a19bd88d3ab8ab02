// Stand-in for the source-control API library: data-transfer object SynchronizationTimes.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import java.util.List;

/**
 * A workspace, its sync time and component times.
 */
public interface SynchronizationTimes extends ISynchronizationTimes {
    IWorkspaceHandle getWorkspace();
    void setWorkspace(IWorkspaceHandle value);
    long getWorkspaceTime();
    void setWorkspaceTime(long value);
    List<ComponentStateSummary> getComponentTimes();
}
