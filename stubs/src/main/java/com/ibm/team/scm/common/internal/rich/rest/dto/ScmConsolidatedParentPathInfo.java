// Stand-in for the source-control API library: the possible paths of one parent folder.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmConsolidatedParentPathInfo {

    String getItemId();

    void setItemId(String itemId);

    int getBestPathIndex();

    void setBestPathIndex(int bestPathIndex);

    boolean isPathInContext();

    void setPathInContext(boolean pathInContext);

    List<String> getPossiblePaths();
}
