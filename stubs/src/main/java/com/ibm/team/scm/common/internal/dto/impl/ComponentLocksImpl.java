// Stand-in for the source-control API library: the plain implementation of ComponentLocks; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import java.util.ArrayList;
import java.util.List;

public class ComponentLocksImpl implements ComponentLocks {
    private IComponentHandle component;
    private final List<ContributorLocks> contributorLocks = new ArrayList<>();

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public List<ContributorLocks> getContributorLocks() {
        return contributorLocks;
    }

    @Override
    public ContributorLocks getContributorLock(IContributorHandle contributor) {
        for (ContributorLocks locks : contributorLocks) {
            if (locks.getContributor().sameItemId(contributor)) {
                return locks;
            }
        }
        return null;
    }
}
