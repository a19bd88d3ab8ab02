// Stand-in for the source-control API library: data-transfer object VersionedContentClaimerData.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.IVersionableHandle;

public interface VersionedContentClaimerData {
    void setApproximatePath(String value);

    void setItemState(IVersionableHandle value);

    void setComponentName(String value);
}
