// Stand-in for the host platform: a byte array output stream whose buffer can be read in place.
// It is the JDK's ByteArrayOutputStream; the "unsynchronized" of the name is not reproduced.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.ByteArrayOutputStream;

public class UnsynchronizedByteArrayOutputStream extends ByteArrayOutputStream {

    public UnsynchronizedByteArrayOutputStream() {
        super();
    }

    public UnsynchronizedByteArrayOutputStream(int size) {
        super(size);
    }

    /** The internal buffer itself; only the first {@link #size()} bytes are valid. */
    public byte[] getBuffer() {
        return buf;
    }
}
