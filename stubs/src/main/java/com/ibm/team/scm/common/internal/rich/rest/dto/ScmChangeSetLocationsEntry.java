// Stand-in for the source-control API library: the workspaces and snapshots that hold one change
// set.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmChangeSetLocationsEntry {

    String getChangeSetItemId();

    void setChangeSetItemId(String changeSetItemId);

    List<String> getWorkspaceItemIds();

    List<String> getSnapshotItemIds();
}
