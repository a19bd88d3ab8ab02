// Stand-in for the source-control API library: data-transfer object SyncTime.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.ISyncTime;

public interface SyncTime extends ISyncTime {
    long getValue();
    void setValue(long value);
}
