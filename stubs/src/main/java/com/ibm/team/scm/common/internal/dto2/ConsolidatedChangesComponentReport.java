// Stand-in for the source-control API library: data-transfer object
// ConsolidatedChangesComponentReport.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.dto.IConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import java.util.List;
import java.util.Map;

public interface ConsolidatedChangesComponentReport extends IConsolidatedChangesComponentReport {
    void setComponentId(UUID value);
    void setComponentName(String value);
    void setInaccessibleCount(int value);
    void setNextPageDescriptor(IPagedFetchDescriptor value);
    void setComplete(boolean value);
    List<UUID> getParents();
    /** @return the infos of the change sets, by change set id */
    Map<UUID, IConsolidatedChangeSetInfo> getChangeSets();
    /** @return the changes of the versionables, by versionable id */
    Map<UUID, IConsolidatedItemChanges> getItems();
}
