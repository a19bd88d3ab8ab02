// Stand-in for the source-control API library: the plain implementation of MergedBaselineResult;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import java.util.ArrayList;
import java.util.List;

public class MergedBaselineResultImpl implements MergedBaselineResult {
    private final List<IBaselineHandle> baselines = new ArrayList<>();
    private MergedBaselinePositionMarker nextPosition;

    @Override
    public List<IBaselineHandle> getBaselines() {
        return baselines;
    }

    @Override
    public void setNextPosition(MergedBaselinePositionMarker value) {
        this.nextPosition = value;
    }
}
