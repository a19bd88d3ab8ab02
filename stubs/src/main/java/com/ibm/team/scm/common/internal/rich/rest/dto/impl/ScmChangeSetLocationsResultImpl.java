// Stand-in for the source-control API library: the plain implementation of
// ScmChangeSetLocationsResult, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsResult;
import java.util.ArrayList;
import java.util.List;

public class ScmChangeSetLocationsResultImpl implements ScmChangeSetLocationsResult {

    private final List entries = new ArrayList();

    public List getEntries() {
        return entries;
    }
}
