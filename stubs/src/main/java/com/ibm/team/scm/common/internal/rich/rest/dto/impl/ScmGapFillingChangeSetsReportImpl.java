// Stand-in for the source-control API library: the plain implementation of
// ScmGapFillingChangeSetsReport, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReport;

public class ScmGapFillingChangeSetsReportImpl implements ScmGapFillingChangeSetsReport {

    private ScmComponent component;
    private ScmChangeSetList changes;

    public ScmComponent getComponent() {
        return component;
    }

    public void setComponent(ScmComponent component) {
        this.component = component;
    }

    public ScmChangeSetList getChanges() {
        return changes;
    }

    public void setChanges(ScmChangeSetList changes) {
        this.changes = changes;
    }
}
