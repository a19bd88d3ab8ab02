// Stand-in for the source-control API library: the states an item went through within one change
// set.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmIntermediateHistory {

    /** Holds ScmIntermediateChangeNode entries. */
    List getHistory();
}
