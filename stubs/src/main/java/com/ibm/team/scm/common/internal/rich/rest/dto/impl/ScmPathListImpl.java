// Stand-in for the source-control API library: the plain implementation of ScmPathList, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPathList;
import java.util.ArrayList;
import java.util.List;

public class ScmPathListImpl implements ScmPathList {

    private final List<ScmPath> paths = new ArrayList<ScmPath>();

    public List<ScmPath> getPaths() {
        return paths;
    }
}
