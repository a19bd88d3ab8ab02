// Stand-in for the source-control API library: the path segments of an item, with the item in its
// selected state.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import java.util.List;

public interface ScmVersionablePath {

    IVersionableHandle getVersionable();

    void setVersionable(IVersionableHandle versionable);

    List<String> getSegments();
}
