// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedParentPathInfo, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedParentPathInfo;
import java.util.ArrayList;
import java.util.List;

public class ScmConsolidatedParentPathInfoImpl implements ScmConsolidatedParentPathInfo {

    private String itemId;
    private int bestPathIndex;
    private boolean pathInContext;
    private final List<String> possiblePaths = new ArrayList<String>();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getBestPathIndex() {
        return bestPathIndex;
    }

    public void setBestPathIndex(int bestPathIndex) {
        this.bestPathIndex = bestPathIndex;
    }

    public boolean isPathInContext() {
        return pathInContext;
    }

    public void setPathInContext(boolean pathInContext) {
        this.pathInContext = pathInContext;
    }

    public List<String> getPossiblePaths() {
        return possiblePaths;
    }
}
