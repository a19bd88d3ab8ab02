// Stand-in for the source-control API library: data-transfer object FlowFilter.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IWorkspaceHandle;

public interface FlowFilter {
    IWorkspaceHandle getTarget();
    void setTarget(IWorkspaceHandle value);
    int getFlowKind();
    void setFlowKind(int value);
}
