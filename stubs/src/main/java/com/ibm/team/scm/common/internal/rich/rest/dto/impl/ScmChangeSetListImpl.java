// Stand-in for the source-control API library: the plain implementation of ScmChangeSetList, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSet;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetList;
import java.util.ArrayList;
import java.util.List;

public class ScmChangeSetListImpl implements ScmChangeSetList {

    private final List<ScmChangeSet> changeSets = new ArrayList<ScmChangeSet>();

    public List<ScmChangeSet> getChangeSets() {
        return changeSets;
    }
}
