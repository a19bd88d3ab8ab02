// Stand-in for the source-control API library: how a component of a workspace changed: kind 1
// added, 2 removed, 3 changed.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentDeltaReport;

public class ComponentDeltaReportImpl implements IComponentDeltaReport {
    private int kind;
    private IComponentHandle component;

    public ComponentDeltaReportImpl(int kind, IComponentHandle component) {
        this.kind = kind;
        this.component = component;
    }

    public int getKind() {
        return kind;
    }

    public IComponentHandle getComponent() {
        return component;
    }
}
