// Stand-in for the source-control API library: data-transfer object
// ConsolidatedChangeSetsPathReport.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedParentPathInfo;
import java.util.Map;

public interface ConsolidatedChangeSetsPathReport extends IConsolidatedChangeSetsPathReport {
    void setComponentId(UUID value);
    /** @return the path infos of the parent folders, by folder id */
    Map<UUID, IConsolidatedParentPathInfo> getParents();
}
