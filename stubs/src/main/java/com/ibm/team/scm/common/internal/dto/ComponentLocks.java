// Stand-in for the source-control API library: data-transfer object ComponentLocks.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface ComponentLocks {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    List<ContributorLocks> getContributorLocks();
    /** @return the locks of the given contributor, or null */
    ContributorLocks getContributorLock(IContributorHandle contributor);
}
