// Stand-in for the source-control API library: the plain implementation of
// ScmChangeSetLocationsEntry3, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry3;
import java.util.ArrayList;
import java.util.List;

public class ScmChangeSetLocationsEntry3Impl extends ScmChangeSetLocationsEntry2Impl implements ScmChangeSetLocationsEntry3 {

    private final List<String> baselineItemIds = new ArrayList<String>();

    public List<String> getBaselineItemIds() {
        return baselineItemIds;
    }
}
