// Stand-in for the source-control API library: the plain implementation of SnapshotSearchResultDTO,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest2.dto.SnapshotDTO;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotSearchResultDTO;
import java.util.ArrayList;
import java.util.List;

public class SnapshotSearchResultDTOImpl implements SnapshotSearchResultDTO {

    private long firstTimestamp;
    private long lastTimestamp;
    private final List<SnapshotDTO> snapshots = new ArrayList<SnapshotDTO>();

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

    public List<SnapshotDTO> getSnapshots() {
        return snapshots;
    }
}
