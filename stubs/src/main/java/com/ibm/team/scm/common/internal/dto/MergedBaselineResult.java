// Stand-in for the source-control API library: data-transfer object MergedBaselineResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import java.util.List;

public interface MergedBaselineResult {
    List<IBaselineHandle> getBaselines();
    void setNextPosition(MergedBaselinePositionMarker value);
}
