// Stand-in for the source-control API library: the plain implementation of ComponentBaselineEntry;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.ComponentBaselineEntry;
import java.util.ArrayList;
import java.util.List;

public class ComponentBaselineEntryImpl implements ComponentBaselineEntry {
    private IComponentHandle component;
    private final List<IBaselineHandle> baselines = new ArrayList<>();

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public List<IBaselineHandle> getBaselines() {
        return baselines;
    }
}
