// Stand-in for the source-control API library: the change of one versionable in a current patch, with
// its details and the changes of its children.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.UUID;

public interface IVersionableChange {

    UUID getId();

    IVersionableHandle getVersionable();

    String getName();

    int getFlags();

    boolean isResolved();

    /** The type held in the flags: 4 no after state, 8 no before state, 12 both. */
    int changeType();

    List<IChangeDetail> getChanges();

    IChangeDetail getChangeDetail(UUID id);

    List<UUID> getChildChanges();

    IMoveChangeDetail getMoveChangeDetail();

    String[] getParentPathHint();
}
