// Stand-in for the source-control API library: the plain implementation of
// ComponentOperationDescriptor; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.internal.dto.ComponentOperationDescriptor;

public class ComponentOperationDescriptorImpl implements ComponentOperationDescriptor {
    private IComponentHandle component;
    private int kind;
    private IItemHandle seed;
    private boolean requiresDetailedReport;

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public void setKind(int value) {
        this.kind = value;
    }

    @Override
    public void setSeed(IItemHandle value) {
        this.seed = value;
    }

    @Override
    public void setRequiresDetailedReport(boolean value) {
        this.requiresDetailedReport = value;
    }

    @Override
    public boolean requiresDetailedReport() {
        return requiresDetailedReport;
    }

    @Override
    public IContextHandle getReplaceOrAddSeed() {
        return (IContextHandle) seed;
    }
}
