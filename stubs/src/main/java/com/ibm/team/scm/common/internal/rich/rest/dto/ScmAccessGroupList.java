// Stand-in for the source-control API library: access groups, and the ids of those that could not
// be read.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmAccessGroupList {

    List<ScmAccessGroup> getAccessGroups();

    List<String> getUnreadableAccessGroups();
}
