// Stand-in for the source-control API library: data-transfer object
// IConsolidatedChangeSetsPathReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;
import java.util.Collection;

public interface IConsolidatedChangeSetsPathReport {
    UUID getComponentId();
    Collection<UUID> getParentFolderIds();
    IConsolidatedParentPathInfo getParentInfo(UUID parentFolderId);
}
