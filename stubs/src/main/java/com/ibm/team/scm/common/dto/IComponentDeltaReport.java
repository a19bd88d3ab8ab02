// Stand-in for the source-control API library: data-transfer object IComponentDeltaReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.impl.ComponentDeltaReportImpl;

public interface IComponentDeltaReport {
    int CHANGED = 3;

    Factory FACTORY = new Factory();

    int getKind();

    IComponentHandle getComponent();

    /** Creates the component delta reports. */
    final class Factory {
        public IComponentDeltaReport create(int kind, IComponentHandle component) {
            return new ComponentDeltaReportImpl(kind, component);
        }
    }
}
