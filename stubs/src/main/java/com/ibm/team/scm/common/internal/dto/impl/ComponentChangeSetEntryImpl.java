// Stand-in for the source-control API library: the plain implementation of
// ComponentChangeSetEntry; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetEntry;
import java.util.ArrayList;
import java.util.List;

public class ComponentChangeSetEntryImpl implements ComponentChangeSetEntry {
    private IComponentHandle component;
    private final List<IChangeSetHandle> changeSets = new ArrayList<>();

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public List<IChangeSetHandle> getChangeSets() {
        return changeSets;
    }
}
