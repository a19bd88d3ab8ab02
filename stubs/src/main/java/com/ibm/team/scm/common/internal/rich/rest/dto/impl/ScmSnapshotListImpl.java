// Stand-in for the source-control API library: the plain implementation of ScmSnapshotList, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshot;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshotList;
import java.util.ArrayList;
import java.util.List;

public class ScmSnapshotListImpl implements ScmSnapshotList {

    private final List<ScmSnapshot> snapshots = new ArrayList<ScmSnapshot>();

    public List<ScmSnapshot> getSnapshots() {
        return snapshots;
    }
}
