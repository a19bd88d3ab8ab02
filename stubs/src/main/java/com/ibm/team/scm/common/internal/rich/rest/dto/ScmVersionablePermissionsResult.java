// Stand-in for the source-control API library: the read permission reports of a group of items.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmVersionablePermissionsResult {

    List<ScmVersionablePermissionsReport> getReports();
}
