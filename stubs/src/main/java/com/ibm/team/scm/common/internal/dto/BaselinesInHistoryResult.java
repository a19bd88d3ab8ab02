// Stand-in for the source-control API library: data-transfer object BaselinesInHistoryResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import java.util.List;

public interface BaselinesInHistoryResult {
    List<IBaselineHandle> getBaselines();
    void setFinished(boolean value);
}
