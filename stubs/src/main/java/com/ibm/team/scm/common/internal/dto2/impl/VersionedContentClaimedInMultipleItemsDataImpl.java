// Stand-in for the source-control API library: the plain implementation of
// VersionedContentClaimedInMultipleItemsData; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimedInMultipleItemsData;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimerData;

public class VersionedContentClaimedInMultipleItemsDataImpl implements VersionedContentClaimedInMultipleItemsData {
    private String contentHash;
    private int totalClaimers;
    private final List<VersionedContentClaimerData> claimerData = new ArrayList<VersionedContentClaimerData>();

    @Override
    public void setContentHash(String value) {
        this.contentHash = value;
    }

    @Override
    public void setTotalClaimers(int value) {
        this.totalClaimers = value;
    }

    @Override
    public List<VersionedContentClaimerData> getClaimerData() {
        return claimerData;
    }
}
