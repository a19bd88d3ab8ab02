// Stand-in for the source-control API library: a list of change sets.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmChangeSetList {

    List<ScmChangeSet> getChangeSets();
}
