// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedChangeSetsPathReport, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedParentPathInfo;
import java.util.ArrayList;
import java.util.List;

public class ScmConsolidatedChangeSetsPathReportImpl implements ScmConsolidatedChangeSetsPathReport {

    private String componentId;
    private final List<ScmConsolidatedParentPathInfo> parentPathInfos = new ArrayList<ScmConsolidatedParentPathInfo>();

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public List<ScmConsolidatedParentPathInfo> getParentPathInfos() {
        return parentPathInfos;
    }
}
