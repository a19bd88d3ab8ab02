// Stand-in for the source-control API library: data-transfer object TransferChangeSetsResult.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface TransferChangeSetsResult {
    List<ClonedChangeSet> getClonedChangeSets();
    List getReplicatedChangeSets();
    void setContributorInfo(ContributorRefreshResult value);
}
