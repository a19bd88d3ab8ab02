// Stand-in for the host platform: reads from another stream and copies every byte read to each
// of several output streams. Closing it closes only the input.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends FilterInputStream {

    private final OutputStream[] outs;

    public TeeInputStream(InputStream in, OutputStream[] outs) {
        super(in);
        this.outs = outs.clone();
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            for (OutputStream out : outs) {
                out.write(b);
            }
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            for (OutputStream out : outs) {
                out.write(b, off, n);
            }
        }
        return n;
    }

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
}
