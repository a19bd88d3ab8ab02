// Stand-in for the source-control API library: the plain implementation of FlowFilter; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.FlowFilter;

public class FlowFilterImpl implements FlowFilter {
    private IWorkspaceHandle target;
    private int flowKind;

    @Override
    public IWorkspaceHandle getTarget() {
        return target;
    }

    @Override
    public void setTarget(IWorkspaceHandle value) {
        this.target = value;
    }

    @Override
    public int getFlowKind() {
        return flowKind;
    }

    @Override
    public void setFlowKind(int value) {
        this.flowKind = value;
    }
}
