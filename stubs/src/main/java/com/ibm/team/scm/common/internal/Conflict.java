// Stand-in for the source-control API library: the model side of a conflict on one versionable in a component entry.
package com.ibm.team.scm.common.internal;

import java.util.List;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.IVersionableHandle;

public interface Conflict extends Helper {

    IVersionableHandle getVersionable();

    void setVersionable(IVersionableHandle value);

    UUID getCommonAncestorStateId();

    void setCommonAncestorStateId(UUID value);

    UUID getMergeStateId();

    void setMergeStateId(UUID value);

    UUID getOldCurrent();

    void setOldCurrent(UUID value);

    UUID getOriginalSelectedContributorStateId();

    void setOriginalSelectedContributorStateId(UUID value);

    UUID getProposedContributorStateId();

    void setProposedContributorStateId(UUID value);

    UUID getSelectedContributorStateId();

    void setSelectedContributorStateId(UUID value);

    boolean isIncidental();

    void setIncidental(boolean value);

    List<MergeDetail> getItemSpecificMergeDetails();
}
