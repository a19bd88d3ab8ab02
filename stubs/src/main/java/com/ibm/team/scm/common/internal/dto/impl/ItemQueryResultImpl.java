// Stand-in for the source-control API library: the plain implementation of ItemQueryResult; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ItemQueryResultImpl implements ItemQueryResult {
    private final List itemHandles = new ArrayList();
    private Timestamp lastTimestamp;

    @Override
    public List getItemHandles() {
        return itemHandles;
    }

    @Override
    public Timestamp getLastTimestamp() {
        return lastTimestamp;
    }

    @Override
    public void setLastTimestamp(Timestamp value) {
        this.lastTimestamp = value;
    }
}
