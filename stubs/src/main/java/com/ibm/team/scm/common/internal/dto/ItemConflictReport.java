// Stand-in for the source-control API library: data-transfer object ItemConflictReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import java.util.List;

public interface ItemConflictReport extends IItemConflictReport {
    void setComponent(IComponentHandle value);
    IVersionableHandle getItem();
    void setItem(IVersionableHandle value);
    UUID getPreviousStateId();
    void setPreviousStateId(UUID value);
    UUID getCommonAncestorStateId();
    void setCommonAncestorStateId(UUID value);
    UUID getSelectedContributorStateId();
    void setSelectedContributorStateId(UUID value);
    UUID getOriginalSelectedContributorStateId();
    void setOriginalSelectedContributorStateId(UUID value);
    UUID getProposedContributorStateId();
    void setProposedContributorStateId(UUID value);
    List getMergeDetails();
}
