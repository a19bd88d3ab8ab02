// Stand-in for the source-control API library: the baselines found by a REST search, with the
// modification times of the first and last match.
package com.ibm.team.scm.common.internal.rest2.dto;

import java.util.List;

public interface BaselineSearchResultDTO {

    long getFirstTimestamp();

    void setFirstTimestamp(long firstTimestamp);

    long getLastTimestamp();

    void setLastTimestamp(long lastTimestamp);

    List<BaselineDTO> getBaselines();
}
