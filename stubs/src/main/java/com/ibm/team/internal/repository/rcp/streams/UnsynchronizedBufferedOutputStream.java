// Stand-in for the host platform: a buffered output stream. flushToStream hands the buffered
// bytes on to the underlying stream without flushing that stream; flush does both.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UnsynchronizedBufferedOutputStream extends FilterOutputStream {

    private final byte[] buf;
    private int count;

    public UnsynchronizedBufferedOutputStream(OutputStream out) {
        this(out, 8192);
    }

    public UnsynchronizedBufferedOutputStream(OutputStream out, int size) {
        super(out);
        this.buf = new byte[size];
    }

    @Override
    public void write(int b) throws IOException {
        if (count == buf.length) {
            flushToStream();
        }
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len >= buf.length) {
            flushToStream();
            out.write(b, off, len);
            return;
        }
        if (len > buf.length - count) {
            flushToStream();
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /** Writes the buffered bytes to the underlying stream, without flushing it. */
    public void flushToStream() throws IOException {
        if (count > 0) {
            out.write(buf, 0, count);
            count = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        flushToStream();
        out.flush();
    }
}
