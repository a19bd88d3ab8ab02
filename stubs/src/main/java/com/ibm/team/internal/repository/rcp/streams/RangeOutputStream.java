// Stand-in for the host platform: passes on to another stream only a range of what is written to
// it: it drops the first 'skip' bytes, passes the next 'length' bytes and drops the rest.
// Subclasses hear when a range starts and ends, and may then move on to a further range with
// resetRange, counted from the end of the last one.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RangeOutputStream extends FilterOutputStream {

    private long skip;
    private long length;
    private boolean started;

    public RangeOutputStream(OutputStream out, long skip, long length) {
        super(out);
        this.skip = skip;
        this.length = length;
    }

    /** Called before the first byte of a range is passed on. */
    protected void startingWrite() throws IOException {
    }

    /** Called after the last byte of a range is passed on. */
    protected void finishedWrite() throws IOException {
    }

    /** Starts a further range: drop {@code skip} more bytes, then pass {@code length} bytes. */
    protected void resetRange(long skip, long length) {
        this.skip = skip;
        this.length = length;
        this.started = false;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (skip > 0) {
                int n = (int) Math.min(skip, len);
                skip -= n;
                off += n;
                len -= n;
                continue;
            }
            if (length <= 0) {
                return;
            }
            if (!started) {
                started = true;
                startingWrite();
            }
            int n = (int) Math.min(length, len);
            out.write(b, off, n);
            length -= n;
            off += n;
            len -= n;
            if (length == 0) {
                finishedWrite();
            }
        }
    }
}
