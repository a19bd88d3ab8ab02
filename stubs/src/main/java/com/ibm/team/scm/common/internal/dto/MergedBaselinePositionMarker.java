// Stand-in for the source-control API library: data-transfer object MergedBaselinePositionMarker.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;

public interface MergedBaselinePositionMarker {
    IBaselineHandle getBaseline();
    void setBaseline(IBaselineHandle value);
    long getIndex();
    void setIndex(long value);
    boolean isFinishedHistory();
    void setFinishedHistory(boolean value);
}
