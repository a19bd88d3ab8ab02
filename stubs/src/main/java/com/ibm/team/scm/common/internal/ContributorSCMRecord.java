// Stand-in for the source-control API library: the model side of
// the per-contributor source-control record (lock, pending and suspend times).
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;

public interface ContributorSCMRecord extends SimpleItem, ContributorSCMRecordHandle {

    IContributorHandle getContributor();

    void setContributor(IContributorHandle value);

    long getLockTime();

    void setLockTime(long value);

    long getPendingTime();

    void setPendingTime(long value);

    long getSuspendTime();

    void setSuspendTime(long value);
}
