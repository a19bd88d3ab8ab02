// Stand-in for the source-control API library: data-transfer object ContributorLocks.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import java.util.List;

public interface ContributorLocks {
    IContributorHandle getContributor();
    void setContributor(IContributorHandle value);
    List<IVersionableHandle> getVersionables();
}
