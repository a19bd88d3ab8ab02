// Stand-in for the source-control API library: a list of snapshots.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmSnapshotList {

    List<ScmSnapshot> getSnapshots();
}
