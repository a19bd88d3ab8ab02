// Stand-in for the source-control API library: the plain implementation of ScmWorkspaceList, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspace;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspaceList;
import java.util.ArrayList;
import java.util.List;

public class ScmWorkspaceListImpl implements ScmWorkspaceList {

    private final List<ScmWorkspace> workspaces = new ArrayList<ScmWorkspace>();

    public List<ScmWorkspace> getWorkspaces() {
        return workspaces;
    }
}
