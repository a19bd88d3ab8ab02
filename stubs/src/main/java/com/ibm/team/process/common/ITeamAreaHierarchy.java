// Stand-in for the host platform: the tree of the team areas of a project area.
package com.ibm.team.process.common;

import java.util.Set;

public interface ITeamAreaHierarchy {

    /** The team areas directly under the project area. */
    Set<ITeamAreaHandle> getRoots();

    Set<ITeamAreaHandle> getChildren(ITeamAreaHandle teamArea);

    /** The parent team area, or null for a root. */
    ITeamAreaHandle getParent(ITeamAreaHandle teamArea);
}
