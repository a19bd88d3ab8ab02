// Stand-in for the source-control API library: a change set location entry that also lists the
// baselines that hold the change set.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmChangeSetLocationsEntry3 extends ScmChangeSetLocationsEntry2 {

    List<String> getBaselineItemIds();
}
