// Stand-in for the source-control API library: the result of a change set location search; holds
// the values given to it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetCopyData;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import java.util.ArrayList;
import java.util.List;

public class LocateChangeSetsSearchResultImpl implements ILocateChangeSetsSearchResult {
    private IChangeSetHandle changeSet;
    private IChangeSetCopyData copyData;
    private final List<IWorkspaceHandle> workspaces = new ArrayList<>();
    private final List<IBaselineSetHandle> snapshots = new ArrayList<>();
    private final List<IBaselineHandle> baselines = new ArrayList<>();

    public LocateChangeSetsSearchResultImpl(IChangeSetHandle changeSet, IChangeSetCopyData copyData) {
        this.changeSet = changeSet;
        this.copyData = copyData;
    }

    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    public IChangeSetCopyData getCopyData() {
        return copyData;
    }

    public List<IWorkspaceHandle> getWorkspaces() {
        return workspaces;
    }

    public List<IBaselineSetHandle> getSnapshots() {
        return snapshots;
    }

    public List<IBaselineHandle> getBaselines() {
        return baselines;
    }
}
