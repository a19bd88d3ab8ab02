// Stand-in for the source-control API library: the plain implementation of
// ScmChangeSetLocationsEntry, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry;
import java.util.ArrayList;
import java.util.List;

public class ScmChangeSetLocationsEntryImpl implements ScmChangeSetLocationsEntry {

    private String changeSetItemId;
    private final List<String> workspaceItemIds = new ArrayList<String>();
    private final List<String> snapshotItemIds = new ArrayList<String>();

    public String getChangeSetItemId() {
        return changeSetItemId;
    }

    public void setChangeSetItemId(String changeSetItemId) {
        this.changeSetItemId = changeSetItemId;
    }

    public List<String> getWorkspaceItemIds() {
        return workspaceItemIds;
    }

    public List<String> getSnapshotItemIds() {
        return snapshotItemIds;
    }
}
