// Stand-in for the source-control API library: one versionable locked by a contributor.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableLock;

public class VersionableReport implements IVersionableLock {
    private IContributorHandle contributor;
    private IVersionableHandle versionable;

    public VersionableReport(IContributorHandle contributor, IVersionableHandle versionable) {
        this.contributor = contributor;
        this.versionable = versionable;
    }

    public IContributorHandle getContributor() {
        return contributor;
    }

    public IVersionableHandle getVersionable() {
        return versionable;
    }
}
