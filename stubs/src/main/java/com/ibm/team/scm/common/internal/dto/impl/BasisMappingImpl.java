// Stand-in for the source-control API library: the plain implementation of BasisMapping; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.BasisMapping;

public class BasisMappingImpl implements BasisMapping {
    private IComponentHandle component;
    private IBaselineHandle baseline;

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public IBaselineHandle getBaseline() {
        return baseline;
    }

    @Override
    public void setBaseline(IBaselineHandle value) {
        this.baseline = value;
    }
}
