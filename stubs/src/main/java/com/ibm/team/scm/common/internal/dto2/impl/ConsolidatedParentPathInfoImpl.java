// Stand-in for the source-control API library: the plain implementation of
// ConsolidatedParentPathInfo; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.ConsolidatedParentPathInfo;
import java.util.ArrayList;
import java.util.List;

public class ConsolidatedParentPathInfoImpl implements ConsolidatedParentPathInfo {
    private int bestPathIndex;
    private boolean pathInContext;
    private final List<String> possiblePaths = new ArrayList<>();

    @Override
    public int getBestPathIndex() {
        return bestPathIndex;
    }

    @Override
    public void setBestPathIndex(int value) {
        this.bestPathIndex = value;
    }

    @Override
    public boolean isPathInContext() {
        return pathInContext;
    }

    @Override
    public void setPathInContext(boolean value) {
        this.pathInContext = value;
    }

    @Override
    public List<String> getPossiblePaths() {
        return possiblePaths;
    }
}
