// Stand-in for the source-control API library: the plain implementation of
// ComponentEquivalentsEntry; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto2.ComponentEquivalentsEntry;
import com.ibm.team.scm.common.internal.dto2.EquivalentsSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentEquivalentsEntryImpl implements ComponentEquivalentsEntry {
    private IComponentHandle component;
    private final List<IChangeSetHandle> incomingChangeSets = new ArrayList<>();
    private final List<IChangeSetHandle> outgoingChangeSets = new ArrayList<>();

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public List<IChangeSetHandle> getIncomingChangeSets() {
        return incomingChangeSets;
    }

    @Override
    public List<IChangeSetHandle> getOutgoingChangeSets() {
        return outgoingChangeSets;
    }

    private final Map<UUID, EquivalentsSet> equivalents = new HashMap<>();

    @Override
    public Map<UUID, EquivalentsSet> getEquivalents() {
        return equivalents;
    }
}
