// Stand-in for the source-control API library: data-transfer object
// IConsolidatedChangesComponentReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import java.util.Collection;
import java.util.List;

public interface IConsolidatedChangesComponentReport {
    UUID getComponentId();
    String getComponentName();
    int getInaccessibleCount();
    IPagedFetchDescriptor getNextPageDescriptor();
    boolean isComplete();
    List<UUID> getParentFolderIds();
    Collection<UUID> getChangeSetIds();
    IConsolidatedChangeSetInfo getChangeSetInfo(UUID changeSetId);
    Collection<UUID> getVersionableIds();
    IConsolidatedItemChanges getChangesReport(UUID versionableId);
}
