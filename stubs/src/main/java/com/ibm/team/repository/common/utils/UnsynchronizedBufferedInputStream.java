// Stand-in for the host platform: a buffered input stream without locking (for one thread).
package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UnsynchronizedBufferedInputStream extends FilterInputStream {

    private final byte[] buffer;
    private int pos;
    private int count;

    public UnsynchronizedBufferedInputStream(InputStream in) {
        this(in, 8192);
    }

    public UnsynchronizedBufferedInputStream(InputStream in, int size) {
        super(in);
        this.buffer = new byte[size];
    }

    private boolean fill() throws IOException {
        pos = 0;
        count = Math.max(in.read(buffer, 0, buffer.length), 0);
        return count > 0;
    }

    @Override
    public int read() throws IOException {
        if (pos >= count && !fill()) {
            return -1;
        }
        return buffer[pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos >= count) {
            if (len >= buffer.length) {
                return in.read(b, off, len);
            }
            if (!fill()) {
                return -1;
            }
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        int buffered = count - pos;
        if (buffered > 0) {
            int k = (int) Math.min(n, buffered);
            pos += k;
            return k;
        }
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return (count - pos) + in.available();
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
