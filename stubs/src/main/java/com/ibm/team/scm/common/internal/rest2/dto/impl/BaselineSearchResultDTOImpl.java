// Stand-in for the source-control API library: the plain implementation of BaselineSearchResultDTO,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest2.dto.BaselineDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineSearchResultDTO;
import java.util.ArrayList;
import java.util.List;

public class BaselineSearchResultDTOImpl implements BaselineSearchResultDTO {

    private long firstTimestamp;
    private long lastTimestamp;
    private final List<BaselineDTO> baselines = new ArrayList<BaselineDTO>();

    public long getFirstTimestamp() {
        return firstTimestamp;
    }

    public void setFirstTimestamp(long firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public List<BaselineDTO> getBaselines() {
        return baselines;
    }
}
