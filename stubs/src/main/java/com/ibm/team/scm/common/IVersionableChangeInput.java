// Stand-in for the source-control API library: the change of one versionable given to create a current
// patch: the versionable and its states before and after.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.UUID;

public interface IVersionableChangeInput {

    IVersionableHandle getVersionable();

    IVersionableHandle getBeforeState();

    IVersionableHandle getAfterState();

    UUID getBeforeStateId();

    UUID getAfterStateId();
}
