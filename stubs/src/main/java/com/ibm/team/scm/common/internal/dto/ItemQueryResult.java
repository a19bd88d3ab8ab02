// Stand-in for the source-control API library: data-transfer object ItemQueryResult.
package com.ibm.team.scm.common.internal.dto;

import java.sql.Timestamp;
import java.util.List;

public interface ItemQueryResult {
    List getItemHandles();
    Timestamp getLastTimestamp();
    void setLastTimestamp(Timestamp value);
}
