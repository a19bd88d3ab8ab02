// Stand-in for the source-control API library: data-transfer object ILocateChangeSetsSearchResult.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.impl.LocateChangeSetsSearchResultImpl;
import java.util.List;

public interface ILocateChangeSetsSearchResult {
    IChangeSetHandle getChangeSet();
    IChangeSetCopyData getCopyData();
    List<IWorkspaceHandle> getWorkspaces();
    List<IBaselineSetHandle> getSnapshots();
    List<IBaselineHandle> getBaselines();
    Factory FACTORY = new Factory();


    /** Creates the results of a change set location search. */
    final class Factory {
        public ILocateChangeSetsSearchResult create(IChangeSetHandle changeSet, IChangeSetCopyData copyData) {
            return new LocateChangeSetsSearchResultImpl(changeSet, copyData);
        }

        public ILocateChangeSetsSearchResult create(IChangeSetHandle changeSet, List<IWorkspaceHandle> workspaces,
                List<IBaselineHandle> baselines, List<IBaselineSetHandle> snapshots) {
            ILocateChangeSetsSearchResult result = new LocateChangeSetsSearchResultImpl(changeSet, null);
            result.getWorkspaces().addAll(workspaces);
            result.getBaselines().addAll(baselines);
            result.getSnapshots().addAll(snapshots);
            return result;
        }
    }
}
