// Stand-in for the source-control API library: the plain implementation of
// VersionedContentClaimerData; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto2.VersionedContentClaimerData;

public class VersionedContentClaimerDataImpl implements VersionedContentClaimerData {
    private String approximatePath;
    private IVersionableHandle itemState;
    private String componentName;

    @Override
    public void setApproximatePath(String value) {
        this.approximatePath = value;
    }

    @Override
    public void setItemState(IVersionableHandle value) {
        this.itemState = value;
    }

    @Override
    public void setComponentName(String value) {
        this.componentName = value;
    }
}
