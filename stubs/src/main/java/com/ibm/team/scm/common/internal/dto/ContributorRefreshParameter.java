// Stand-in for the source-control API library: data-transfer object ContributorRefreshParameter.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IContributorHandle;

public interface ContributorRefreshParameter {
    IContributorHandle getContributor();
    void setContributor(IContributorHandle value);
    long getLockTime();
    void setLockTime(long value);
    long getPendingTime();
    void setPendingTime(long value);
    long getSuspendTime();
    void setSuspendTime(long value);
}
