// Stand-in for the source-control API library: the read context of a group of items, or the report
// that they cannot be read.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmVersionablePermissionsReport {

    String getIsReportOfInaccessible();

    void setIsReportOfInaccessible(String isReportOfInaccessible);

    ScmHandle getReadContext();

    void setReadContext(ScmHandle readContext);

    String getReadContextLabel();

    void setReadContextLabel(String readContextLabel);

    List<String> getItems();
}
