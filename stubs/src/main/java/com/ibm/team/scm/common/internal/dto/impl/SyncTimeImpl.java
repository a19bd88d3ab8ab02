// Stand-in for the source-control API library: the plain implementation of SyncTime; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.SyncTime;
import java.nio.ByteBuffer;
import java.util.Base64;

public class SyncTimeImpl implements SyncTime {
    private long value;

    @Override
    public long getValue() {
        return value;
    }

    @Override
    public void setValue(long value) {
        this.value = value;
    }
}
