// Stand-in for the source-control API library: the plain implementation of LockSearchResult; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.LockReport;
import com.ibm.team.scm.common.internal.dto.LockSearchResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import java.util.ArrayList;
import java.util.List;

public class LockSearchResultImpl implements LockSearchResult {
    private final List<WorkspaceLocks> streamReports = new ArrayList<>();
    private boolean overLimit;

    @Override
    public List<WorkspaceLocks> getStreamReports() {
        return streamReports;
    }

    @Override
    public void setOverLimit(boolean value) {
        this.overLimit = value;
    }

    @Override
    public List<IStreamLockReport> getReports() {
        List<IStreamLockReport> reports = new ArrayList<>();
        for (WorkspaceLocks stream : streamReports) {
            List<IComponentLockReport> components = new ArrayList<>();
            for (ComponentLocks component : stream.getComponentLocks()) {
                List<IVersionableLock> locks = new ArrayList<>();
                for (ContributorLocks contributor : component.getContributorLocks()) {
                    for (IVersionableHandle versionable : contributor.getVersionables()) {
                        locks.add(new VersionableReport(contributor.getContributor(), versionable));
                    }
                }
                components.add(new ComponentReport(component.getComponent(), locks));
            }
            reports.add(new LockReport(stream.getWorkspace(), components));
        }
        return reports;
    }
}
