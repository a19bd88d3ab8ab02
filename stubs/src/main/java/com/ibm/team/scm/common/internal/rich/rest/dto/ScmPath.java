// Stand-in for the source-control API library: the path segments of an item.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmPath {

    ScmHandle getVersionable();

    void setVersionable(ScmHandle versionable);

    List<String> getSegments();
}
