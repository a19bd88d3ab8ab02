// Stand-in for the source-control API library: the plain implementation of
// ScmLocateChangeSetResult, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmLocateChangeSetResult;
import java.util.ArrayList;
import java.util.List;

public class ScmLocateChangeSetResultImpl implements ScmLocateChangeSetResult {

    private boolean contains;
    private final List<String> foundInFlowWorkspaceItemIds = new ArrayList<String>();

    public boolean isContains() {
        return contains;
    }

    public void setContains(boolean contains) {
        this.contains = contains;
    }

    public List<String> getFoundInFlowWorkspaceItemIds() {
        return foundInFlowWorkspaceItemIds;
    }
}
