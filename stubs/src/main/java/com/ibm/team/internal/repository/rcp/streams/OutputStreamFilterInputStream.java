// Stand-in for the host platform: turns an output filter (such as a deflater) into an input
// stream. Bytes read from the source are written to the filter, which writes into the sink; the
// reader gets what the filter wrote. At the end of the source the filter is closed, so that it
// writes its last bytes.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OutputStreamFilterInputStream extends InputStream {

    private final InputStream source;
    private final OutputStream filter;
    private final UnsynchronizedByteArrayOutputStream sink;
    private final byte[] chunk = new byte[8192];
    private byte[] pending = new byte[0];
    private int pos;
    private boolean sourceDone;

    public OutputStreamFilterInputStream(InputStream source, OutputStream filter, UnsynchronizedByteArrayOutputStream sink) {
        this.source = source;
        this.filter = filter;
        this.sink = sink;
    }

    /** Fills the pending bytes from the filter; false once everything has been handed out. */
    private boolean fill() throws IOException {
        while (pos >= pending.length) {
            if (sourceDone) {
                return false;
            }
            int n = source.read(chunk);
            if (n == -1) {
                sourceDone = true;
                filter.close();
            } else if (n > 0) {
                filter.write(chunk, 0, n);
            }
            pending = sink.toByteArray();
            sink.reset();
            pos = 0;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return pending[pos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, pending.length - pos);
        System.arraycopy(pending, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            if (!sourceDone) {
                sourceDone = true;
                filter.close();
            }
        } finally {
            source.close();
        }
    }
}
