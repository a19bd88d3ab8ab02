// Stand-in for the source-control API library: the plain implementation of
// ScmFolderEntryReportList, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReportList;
import java.util.ArrayList;
import java.util.List;

public class ScmFolderEntryReportListImpl implements ScmFolderEntryReportList {

    private final List<ScmFolderEntryReport> folderEntryReports = new ArrayList<ScmFolderEntryReport>();

    public List<ScmFolderEntryReport> getFolderEntryReports() {
        return folderEntryReports;
    }
}
