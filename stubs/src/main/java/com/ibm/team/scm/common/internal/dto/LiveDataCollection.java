// Stand-in for the source-control API library: data-transfer object LiveDataCollection.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import java.util.List;

public interface LiveDataCollection {
    List<HistoryGraphNodeDTO> getActiveHistoryGraphNodes();
    List<IBaselineSet> getBaselineSets();
    List<LiveWorkspaceData> getWorkspaceData();
    ItemHandleList<ChangeSet> getActiveChangeSets();
    /** @return the data of the given workspace, or null */
    LiveWorkspaceData findWorkspaceData(IWorkspaceHandle workspace);
}
