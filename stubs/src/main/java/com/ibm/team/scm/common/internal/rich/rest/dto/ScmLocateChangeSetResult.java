// Stand-in for the source-control API library: whether a context holds a change set, and the
// workspaces in its flows that do.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmLocateChangeSetResult {

    boolean isContains();

    void setContains(boolean contains);

    List<String> getFoundInFlowWorkspaceItemIds();
}
