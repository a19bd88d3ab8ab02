// Stand-in for the source-control API library: the plain implementation of
// ComponentizedAncestorReport; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.ComponentizedAncestorReport;
import java.util.ArrayList;
import java.util.List;

public class ComponentizedAncestorReportImpl implements ComponentizedAncestorReport {
    private IComponentHandle component;
    private final List reports = new ArrayList();

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public List getReports() {
        return reports;
    }
}
