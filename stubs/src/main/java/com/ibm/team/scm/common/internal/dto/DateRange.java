// Stand-in for the source-control API library: data-transfer object DateRange.
package com.ibm.team.scm.common.internal.dto;

import java.sql.Timestamp;

public interface DateRange {
    Timestamp getStart();
    void setStart(Timestamp value);
    Timestamp getEnd();
    void setEnd(Timestamp value);
}
