// Stand-in for the source-control API library: data-transfer object ReplicationSkeleton.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import java.util.List;

public interface ReplicationSkeleton {
    List<String> getHistoryGraphNodes();
    LiveDataCollection getLiveData();
    void setLiveData(LiveDataCollection value);
    String getComponentConfiguration();
    void setComponentConfiguration(String value);
    ItemHandleList<IAuditableHandle> getAuditableItemHandles();
    ItemHandleList<ISimpleItemHandle> getSimpleItemHandles();
    ItemHandleList<IVersionableHandle> getUnmanagedItemHandles();
    boolean isSetComponentConfiguration();
    /** @return the live data of the given workspace, or null */
    LiveWorkspaceData findLiveWorkspace(IWorkspaceHandle workspace);
}
