// Stand-in for the source-control API library: the plain implementation of ScmPath, which holds the
// values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPath;
import java.util.ArrayList;
import java.util.List;

public class ScmPathImpl implements ScmPath {

    private ScmHandle versionable;
    private final List<String> segments = new ArrayList<String>();

    public ScmHandle getVersionable() {
        return versionable;
    }

    public void setVersionable(ScmHandle versionable) {
        this.versionable = versionable;
    }

    public List<String> getSegments() {
        return segments;
    }
}
