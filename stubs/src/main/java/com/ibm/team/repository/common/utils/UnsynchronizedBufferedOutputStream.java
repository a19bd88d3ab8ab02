// Stand-in for the host platform: a buffered output stream without locking (for one thread).
package com.ibm.team.repository.common.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UnsynchronizedBufferedOutputStream extends FilterOutputStream {

    private final byte[] buffer;
    private int count;

    public UnsynchronizedBufferedOutputStream(OutputStream out) {
        this(out, 8192);
    }

    public UnsynchronizedBufferedOutputStream(OutputStream out, int size) {
        super(out);
        this.buffer = new byte[size];
    }

    private void drain() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (count == buffer.length) {
            drain();
        }
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len >= buffer.length) {
            drain();
            out.write(b, off, len);
            return;
        }
        if (len > buffer.length - count) {
            drain();
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    @Override
    public void flush() throws IOException {
        drain();
        out.flush();
    }
}
