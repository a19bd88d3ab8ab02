// Stand-in for the source-control API library: the plain implementation of
// TransferChangeSetsResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.ClonedChangeSet;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import java.util.ArrayList;
import java.util.List;

public class TransferChangeSetsResultImpl implements TransferChangeSetsResult {
    private final List<ClonedChangeSet> clonedChangeSets = new ArrayList<>();
    private final List replicatedChangeSets = new ArrayList();
    private ContributorRefreshResult contributorInfo;

    @Override
    public List<ClonedChangeSet> getClonedChangeSets() {
        return clonedChangeSets;
    }

    @Override
    public List getReplicatedChangeSets() {
        return replicatedChangeSets;
    }

    @Override
    public void setContributorInfo(ContributorRefreshResult value) {
        this.contributorInfo = value;
    }
}
