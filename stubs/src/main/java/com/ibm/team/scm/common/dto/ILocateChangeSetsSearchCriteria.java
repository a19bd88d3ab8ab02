// Stand-in for the source-control API library: data-transfer object
// ILocateChangeSetsSearchCriteria.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.impl.LocateChangeSetsSearchCriteriaImpl;
import java.util.List;

public interface ILocateChangeSetsSearchCriteria {
    List<IChangeSetHandle> getChangeSets();
    List<IWorkspaceHandle> getWorkspaces();
    List<IBaselineSetHandle> getSnapshots();
    List<IBaselineHandle> getBaselines();
    boolean isIncludeCopies();
    Factory FACTORY = new Factory();


    /** Creates the criteria of a change set location search. */
    final class Factory {
        public ILocateChangeSetsSearchCriteria create(List<IChangeSetHandle> changeSets, List<IWorkspaceHandle> workspaces,
                List<IBaselineSetHandle> snapshots, List<IBaselineHandle> baselines, boolean includeCopies) {
            return new LocateChangeSetsSearchCriteriaImpl(changeSets, workspaces, snapshots, baselines, includeCopies);
        }
    }
}
