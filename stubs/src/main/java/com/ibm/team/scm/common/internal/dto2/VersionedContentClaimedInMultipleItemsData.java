// Stand-in for the source-control API library: data-transfer object
// VersionedContentClaimedInMultipleItemsData.
package com.ibm.team.scm.common.internal.dto2;

public interface VersionedContentClaimedInMultipleItemsData {
}
