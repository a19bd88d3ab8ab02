// Stand-in for the source-control API library: the plain implementation of
// ContributorRefreshParameter; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;

public class ContributorRefreshParameterImpl implements ContributorRefreshParameter {
    private IContributorHandle contributor;
    private long lockTime;
    private long pendingTime;
    private long suspendTime;

    @Override
    public IContributorHandle getContributor() {
        return contributor;
    }

    @Override
    public void setContributor(IContributorHandle value) {
        this.contributor = value;
    }

    @Override
    public long getLockTime() {
        return lockTime;
    }

    @Override
    public void setLockTime(long value) {
        this.lockTime = value;
    }

    @Override
    public long getPendingTime() {
        return pendingTime;
    }

    @Override
    public void setPendingTime(long value) {
        this.pendingTime = value;
    }

    @Override
    public long getSuspendTime() {
        return suspendTime;
    }

    @Override
    public void setSuspendTime(long value) {
        this.suspendTime = value;
    }
}
