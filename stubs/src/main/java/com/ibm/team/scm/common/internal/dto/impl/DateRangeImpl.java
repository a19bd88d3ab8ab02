// Stand-in for the source-control API library: the plain implementation of DateRange; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.DateRange;
import java.sql.Timestamp;

public class DateRangeImpl implements DateRange {
    private Timestamp start;
    private Timestamp end;

    @Override
    public Timestamp getStart() {
        return start;
    }

    @Override
    public void setStart(Timestamp value) {
        this.start = value;
    }

    @Override
    public Timestamp getEnd() {
        return end;
    }

    @Override
    public void setEnd(Timestamp value) {
        this.end = value;
    }
}
