// Stand-in for the source-control API library: one location entry per change set asked about.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmChangeSetLocationsResult {

    /** Holds ScmChangeSetLocationsEntry entries. */
    List getEntries();
}
