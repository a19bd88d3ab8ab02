// Stand-in for the source-control API library: the plain implementation of
// MergedBaselinePositionMarker; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;

public class MergedBaselinePositionMarkerImpl implements MergedBaselinePositionMarker {
    private IBaselineHandle baseline;
    private long index;
    private boolean finishedHistory;

    @Override
    public IBaselineHandle getBaseline() {
        return baseline;
    }

    @Override
    public void setBaseline(IBaselineHandle value) {
        this.baseline = value;
    }

    @Override
    public long getIndex() {
        return index;
    }

    @Override
    public void setIndex(long value) {
        this.index = value;
    }

    @Override
    public boolean isFinishedHistory() {
        return finishedHistory;
    }

    @Override
    public void setFinishedHistory(boolean value) {
        this.finishedHistory = value;
    }
}
