// Stand-in for the source-control API library: the plain implementation of
// ScmVersionablePermissionsResult, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsResult;
import java.util.ArrayList;
import java.util.List;

public class ScmVersionablePermissionsResultImpl implements ScmVersionablePermissionsResult {

    private final List<ScmVersionablePermissionsReport> reports = new ArrayList<ScmVersionablePermissionsReport>();

    public List<ScmVersionablePermissionsReport> getReports() {
        return reports;
    }
}
