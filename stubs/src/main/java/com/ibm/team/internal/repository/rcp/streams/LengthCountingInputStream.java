// Stand-in for the host platform: reads from another stream and counts the bytes read.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LengthCountingInputStream extends FilterInputStream {

    private long count;

    public LengthCountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        count += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /** The number of bytes read (or skipped) so far. */
    public long bytesRead() {
        return count;
    }
}
