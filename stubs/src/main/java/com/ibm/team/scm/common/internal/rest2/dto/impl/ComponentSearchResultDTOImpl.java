// Stand-in for the source-control API library: the plain implementation of
// ComponentSearchResultDTO, which holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentSearchResultDTO;
import java.util.ArrayList;
import java.util.List;

public class ComponentSearchResultDTOImpl implements ComponentSearchResultDTO {

    private long firstTimestamp;
    private long lastTimestamp;
    private final List<ComponentDTO> components = new ArrayList<ComponentDTO>();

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

    public List<ComponentDTO> getComponents() {
        return components;
    }
}
