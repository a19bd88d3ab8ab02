// Stand-in for the source-control API library: data-transfer object IConsolidatedParentPathInfo.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface IConsolidatedParentPathInfo {
    int getBestPathIndex();
    boolean isPathInContext();
    List<String> getPossiblePaths();
}
