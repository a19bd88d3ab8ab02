// Stand-in for the source-control API library: the plain implementation of
// ScmVersionablePermissionsReport, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsReport;
import java.util.ArrayList;
import java.util.List;

/**
 * isReportOfInaccessible holds a String, not a boolean; getItems returns one live list, empty at
 * first, filled in place.
 */
public class ScmVersionablePermissionsReportImpl implements ScmVersionablePermissionsReport {

    private String isReportOfInaccessible;
    private ScmHandle readContext;
    private String readContextLabel;
    private final List<String> items = new ArrayList<String>();

    public String getIsReportOfInaccessible() {
        return isReportOfInaccessible;
    }

    public void setIsReportOfInaccessible(String isReportOfInaccessible) {
        this.isReportOfInaccessible = isReportOfInaccessible;
    }

    public ScmHandle getReadContext() {
        return readContext;
    }

    public void setReadContext(ScmHandle readContext) {
        this.readContext = readContext;
    }

    public String getReadContextLabel() {
        return readContextLabel;
    }

    public void setReadContextLabel(String readContextLabel) {
        this.readContextLabel = readContextLabel;
    }

    public List<String> getItems() {
        return items;
    }
}
