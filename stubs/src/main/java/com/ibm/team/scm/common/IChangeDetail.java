// Stand-in for the source-control API library: one detail of a change in a current patch (a content,
// property or move change of one versionable), with the flags that say how it was resolved.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.UUID;

public interface IChangeDetail {

    UUID getId();

    UUID getParentId();

    int getFlags();

    boolean isResolved();
}
