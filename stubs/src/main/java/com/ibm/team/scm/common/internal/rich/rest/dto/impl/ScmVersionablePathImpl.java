// Stand-in for the source-control API library: the plain implementation of ScmVersionablePath,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePath;
import java.util.ArrayList;
import java.util.List;

public class ScmVersionablePathImpl implements ScmVersionablePath {

    private IVersionableHandle versionable;
    private final List<String> segments = new ArrayList<String>();

    public IVersionableHandle getVersionable() {
        return versionable;
    }

    public void setVersionable(IVersionableHandle versionable) {
        this.versionable = versionable;
    }

    public List<String> getSegments() {
        return segments;
    }
}
