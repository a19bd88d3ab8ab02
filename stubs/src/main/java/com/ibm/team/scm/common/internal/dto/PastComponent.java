// Stand-in for the source-control API library: data-transfer object PastComponent.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;

public interface PastComponent {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    void setNumBasesInHistory(long value);
}
