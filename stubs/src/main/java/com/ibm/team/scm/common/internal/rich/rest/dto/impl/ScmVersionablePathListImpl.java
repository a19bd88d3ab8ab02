// Stand-in for the source-control API library: the plain implementation of ScmVersionablePathList,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePathList;
import java.util.ArrayList;
import java.util.List;

public class ScmVersionablePathListImpl implements ScmVersionablePathList {

    private final List<ScmVersionablePath> paths = new ArrayList<ScmVersionablePath>();

    public List<ScmVersionablePath> getPaths() {
        return paths;
    }
}
