// Stand-in for the source-control API library: the configuration of the protect-versionable advisor:
// the versionables (by component and item id) that may not change, whether matching ones are
// allowed instead, and how many offenders a report names at most.
package com.ibm.team.scm.common.process;

import java.util.List;

import com.ibm.team.repository.common.UUID;

public class ProtectVersionableConfig {

    /** One protected versionable; a null component id stands for every component. */
    public static class VersionableLocation {
        public UUID compId;
        public UUID versionableId;
    }

    public List<VersionableLocation> items;
    public boolean allowMatching;
    public int maxBadVersionables;
}
