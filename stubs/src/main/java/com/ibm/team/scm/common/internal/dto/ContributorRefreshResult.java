// Stand-in for the source-control API library: data-transfer object ContributorRefreshResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IContributorHandle;
import java.util.List;

public interface ContributorRefreshResult {
    IContributorHandle getContributor();
    void setContributor(IContributorHandle value);
    long getLockTime();
    void setLockTime(long value);
    long getPendingTime();
    void setPendingTime(long value);
    long getSuspendTime();
    void setSuspendTime(long value);
    List getLocks();
    List getPendingChangeSets();
    List getSuspendedChangeSets();
    List getSuspendedChangeSetHandles();
    /** @return a refresh parameter that describes the state this result reports */
    ContributorRefreshParameter createRefreshParameter();
}
