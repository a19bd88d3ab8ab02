// Stand-in for the source-control API library: the consolidated changes of a group of change sets,
// by component, with what could not be read.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmConsolidatedChangesReport {

    int getInaccessibleComponentCount();

    void setInaccessibleComponentCount(int inaccessibleComponentCount);

    List<String> getInaccessibleChangeSetIds();

    List<ScmConsolidatedChangesComponentReport> getReports();
}
