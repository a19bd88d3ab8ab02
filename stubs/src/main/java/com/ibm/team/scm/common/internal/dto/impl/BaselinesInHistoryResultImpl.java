// Stand-in for the source-control API library: the plain implementation of
// BaselinesInHistoryResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import java.util.ArrayList;
import java.util.List;

public class BaselinesInHistoryResultImpl implements BaselinesInHistoryResult {
    private final List<IBaselineHandle> baselines = new ArrayList<>();
    private boolean finished;

    @Override
    public List<IBaselineHandle> getBaselines() {
        return baselines;
    }

    @Override
    public void setFinished(boolean value) {
        this.finished = value;
    }
}
