// Stand-in for the source-control API library: a list of item paths.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmPathList {

    List<ScmPath> getPaths();
}
