// Stand-in for the host platform: a byte array input stream. It is the JDK's
// ByteArrayInputStream; the "unsynchronized" of the name is not reproduced.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.ByteArrayInputStream;

public class UnsynchronizedByteArrayInputStream extends ByteArrayInputStream {

    public UnsynchronizedByteArrayInputStream(byte[] buf) {
        super(buf);
    }

    public UnsynchronizedByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
    }
}
