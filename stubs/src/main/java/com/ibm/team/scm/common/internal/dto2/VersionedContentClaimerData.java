// Stand-in for the source-control API library: data-transfer object VersionedContentClaimerData.
package com.ibm.team.scm.common.internal.dto2;

public interface VersionedContentClaimerData {
}
