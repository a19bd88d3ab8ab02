// Stand-in for the source-control API library: the plain implementation of
// WorkspaceSearchResultDTO, which holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceSearchResultDTO;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceSearchResultDTOImpl implements WorkspaceSearchResultDTO {

    private long firstTimestamp;
    private long lastTimestamp;
    private final List<WorkspaceDTO> workspaces = new ArrayList<WorkspaceDTO>();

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

    public List<WorkspaceDTO> getWorkspaces() {
        return workspaces;
    }
}
