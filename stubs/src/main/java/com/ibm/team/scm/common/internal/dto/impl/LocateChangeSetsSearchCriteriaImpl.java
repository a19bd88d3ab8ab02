// Stand-in for the source-control API library: the criteria of a change set location search; holds
// the values given to it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import java.util.ArrayList;
import java.util.List;

public class LocateChangeSetsSearchCriteriaImpl implements ILocateChangeSetsSearchCriteria {
    private final List<IChangeSetHandle> changeSets = new ArrayList<>();
    private final List<IWorkspaceHandle> workspaces = new ArrayList<>();
    private final List<IBaselineSetHandle> snapshots = new ArrayList<>();
    private final List<IBaselineHandle> baselines = new ArrayList<>();
    private boolean includeCopies;

    public LocateChangeSetsSearchCriteriaImpl(List<IChangeSetHandle> changeSets, List<IWorkspaceHandle> workspaces,
            List<IBaselineSetHandle> snapshots, List<IBaselineHandle> baselines, boolean includeCopies) {
        this.changeSets.addAll(changeSets);
        this.workspaces.addAll(workspaces);
        this.snapshots.addAll(snapshots);
        this.baselines.addAll(baselines);
        this.includeCopies = includeCopies;
    }

    public List<IChangeSetHandle> getChangeSets() {
        return changeSets;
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

    public boolean isIncludeCopies() {
        return includeCopies;
    }
}
