// Stand-in for the host platform: reads from another stream and fails with an IOException when
// that stream ends before the expected number of bytes, or holds more than that number.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LengthCheckingInputStream extends FilterInputStream {

    private final long expected;
    private long count;

    public LengthCheckingInputStream(InputStream in, long expected) {
        super(in);
        this.expected = expected;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        check(b == -1 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        check(n);
        return n;
    }

    /** Skips by reading, so that a premature end is noticed. */
    @Override
    public long skip(long n) throws IOException {
        byte[] buf = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r == -1) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void check(int n) throws IOException {
        if (n == -1) {
            if (count < expected) {
                throw new EOFException("Stream ended after " + count + " of " + expected + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } else if (n > 0) {
            count += n;
            if (count > expected) {
                throw new IOException("Stream holds more than the expected " + expected + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
}
