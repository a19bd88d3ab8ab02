// Stand-in for the source-control API library: data-transfer object
// ComponentHierarchyUpdateResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import java.util.List;

public interface ComponentHierarchyUpdateResult extends IComponentHierarchyUpdateResult {
    void setAffectedChangeSet(IChangeSetHandle value);
    UpdateReport getReport();
    void setReport(UpdateReport value);
    WorkspaceRefreshResult getRefreshResult();
    void setRefreshResult(WorkspaceRefreshResult value);
    List getUpdatedChildren();
}
