// Stand-in for the host platform: a buffered input stream (with mark and reset). It is the JDK's
// BufferedInputStream; the "unsynchronized" of the name is not reproduced.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class UnsynchronizedBufferedInputStream extends BufferedInputStream {

    public UnsynchronizedBufferedInputStream(InputStream in) {
        super(in);
    }

    public UnsynchronizedBufferedInputStream(InputStream in, int size) {
        super(in, size);
    }
}
