// Stand-in for the source-control API library: the locks held in one component of a stream.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import java.util.ArrayList;
import java.util.List;

public class ComponentReport implements IComponentLockReport {
    private IComponentHandle component;

    private final List<IVersionableLock> locks;

    public ComponentReport(IComponentHandle component, List<IVersionableLock> locks) {
        this.component = component;
        this.locks = new ArrayList<>(locks);
    }

    @Override
    public List<IVersionableLock> getLocks() {
        return locks;
    }

    public IComponentHandle getComponent() {
        return component;
    }
}
