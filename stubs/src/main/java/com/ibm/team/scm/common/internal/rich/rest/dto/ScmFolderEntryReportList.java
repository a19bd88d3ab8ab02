// Stand-in for the source-control API library: one folder entry report per item asked about.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmFolderEntryReportList {

    List<ScmFolderEntryReport> getFolderEntryReports();
}
