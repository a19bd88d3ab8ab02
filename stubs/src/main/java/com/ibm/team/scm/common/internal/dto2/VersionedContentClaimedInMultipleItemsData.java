// Stand-in for the source-control API library: data-transfer object
// VersionedContentClaimedInMultipleItemsData.
package com.ibm.team.scm.common.internal.dto2;

import java.util.List;

public interface VersionedContentClaimedInMultipleItemsData {
    void setContentHash(String value);

    void setTotalClaimers(int value);

    /** The live list of the claimers described; add to it. */
    List<VersionedContentClaimerData> getClaimerData();
}
