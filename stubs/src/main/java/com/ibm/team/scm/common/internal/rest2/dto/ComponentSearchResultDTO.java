// Stand-in for the source-control API library: the components found by a REST search, with the
// modification times of the first and last match.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import java.util.List;

public interface ComponentSearchResultDTO {

    long getFirstTimestamp();

    void setFirstTimestamp(long firstTimestamp);

    long getLastTimestamp();

    void setLastTimestamp(long lastTimestamp);

    List<ComponentDTO> getComponents();
}
