// Stand-in for the source-control API library: the plain implementation of
// ContributorRefreshResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import java.util.ArrayList;
import java.util.List;

public class ContributorRefreshResultImpl implements ContributorRefreshResult {
    private IContributorHandle contributor;
    private long lockTime;
    private long pendingTime;
    private long suspendTime;
    private final List locks = new ArrayList();
    private final List pendingChangeSets = new ArrayList();
    private final List suspendedChangeSets = new ArrayList();
    private final List suspendedChangeSetHandles = new ArrayList();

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

    @Override
    public List getLocks() {
        return locks;
    }

    @Override
    public List getPendingChangeSets() {
        return pendingChangeSets;
    }

    @Override
    public List getSuspendedChangeSets() {
        return suspendedChangeSets;
    }

    @Override
    public List getSuspendedChangeSetHandles() {
        return suspendedChangeSetHandles;
    }

    @Override
    public ContributorRefreshParameter createRefreshParameter() {
        ContributorRefreshParameter parameter = ScmDtoFactory.eINSTANCE.createContributorRefreshParameter();
        parameter.setContributor(contributor);
        parameter.setLockTime(lockTime);
        parameter.setPendingTime(pendingTime);
        parameter.setSuspendTime(suspendTime);
        return parameter;
    }
}
