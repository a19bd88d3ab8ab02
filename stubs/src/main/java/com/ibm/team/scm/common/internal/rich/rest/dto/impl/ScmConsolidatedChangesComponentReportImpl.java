// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedChangesComponentReport, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedItemChanges;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedParentInfo;
import java.util.ArrayList;
import java.util.List;

public class ScmConsolidatedChangesComponentReportImpl implements ScmConsolidatedChangesComponentReport {

    private String componentId;
    private String componentName;
    private boolean complete;
    private int inaccessibleCount;
    private int nextPageDescriptor;
    private final List<ScmConsolidatedParentInfo> parentInfos = new ArrayList<ScmConsolidatedParentInfo>();
    private final List<ScmConsolidatedItemChanges> itemChanges = new ArrayList<ScmConsolidatedItemChanges>();
    private final List<ScmConsolidatedChangeSetInfo> changeSetInfos = new ArrayList<ScmConsolidatedChangeSetInfo>();

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getInaccessibleCount() {
        return inaccessibleCount;
    }

    public void setInaccessibleCount(int inaccessibleCount) {
        this.inaccessibleCount = inaccessibleCount;
    }

    public int getNextPageDescriptor() {
        return nextPageDescriptor;
    }

    public void setNextPageDescriptor(int nextPageDescriptor) {
        this.nextPageDescriptor = nextPageDescriptor;
    }

    public List<ScmConsolidatedParentInfo> getParentInfos() {
        return parentInfos;
    }

    public List<ScmConsolidatedItemChanges> getItemChanges() {
        return itemChanges;
    }

    public List<ScmConsolidatedChangeSetInfo> getChangeSetInfos() {
        return changeSetInfos;
    }
}
