// Stand-in for the source-control API library: the plain implementation of ContributorLocks; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import java.util.ArrayList;
import java.util.List;

public class ContributorLocksImpl implements ContributorLocks {
    private IContributorHandle contributor;
    private final List<IVersionableHandle> versionables = new ArrayList<>();

    @Override
    public IContributorHandle getContributor() {
        return contributor;
    }

    @Override
    public void setContributor(IContributorHandle value) {
        this.contributor = value;
    }

    @Override
    public List<IVersionableHandle> getVersionables() {
        return versionables;
    }
}
