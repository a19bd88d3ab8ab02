// Stand-in for the host platform: an output stream into a growing byte array, without locking.
package com.ibm.team.repository.common.utils;

import java.io.OutputStream;
import java.util.Arrays;

public class UnsynchronizedByteArrayOutputStream extends OutputStream {

    private byte[] bytes;
    private int count;

    public UnsynchronizedByteArrayOutputStream() {
        this(256);
    }

    public UnsynchronizedByteArrayOutputStream(int initialSize) {
        bytes = new byte[Math.max(initialSize, 1)];
    }

    private void room(int more) {
        if (count + more > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, count + more));
        }
    }

    @Override
    public void write(int b) {
        room(1);
        bytes[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        room(len);
        System.arraycopy(b, off, bytes, count, len);
        count += len;
    }

    /** A copy of the bytes written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, count);
    }
}
