// Stand-in for the host platform: reads a tar (ustar) archive: getNextEntry, then the entry's
// bytes (reads end at the end of the entry).
package com.ibm.team.repository.common.internal.content.util.tar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TarInputStream extends FilterInputStream {

    private long remaining;
    private long padding;

    public TarInputStream(InputStream in) {
        super(in);
    }

    /** The next entry, or null at the end of the archive; skips what is left of the current one. */
    public TarEntry getNextEntry() throws IOException {
        skipFully(remaining + padding);
        remaining = 0;
        padding = 0;
        byte[] header = new byte[TarHeader.BLOCK];
        if (!readFully(header)) {
            return null;
        }
        TarEntry entry = TarHeader.read(header);
        if (entry != null) {
            remaining = entry.getSize();
            padding = (TarHeader.BLOCK - remaining % TarHeader.BLOCK) % TarHeader.BLOCK;
        }
        return entry;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n < 0) {
            throw new IOException("Tar archive ends inside an entry"); //$NON-NLS-1$
        }
        remaining -= n;
        return n;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(remaining, in.available());
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private boolean readFully(byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                if (off == 0) {
                    return false;
                }
                throw new IOException("Tar archive ends inside a header"); //$NON-NLS-1$
            }
            off += n;
        }
        return true;
    }

    private void skipFully(long n) throws IOException {
        byte[] buffer = new byte[TarHeader.BLOCK];
        while (n > 0) {
            int r = in.read(buffer, 0, (int) Math.min(buffer.length, n));
            if (r < 0) {
                throw new IOException("Tar archive ends inside an entry"); //$NON-NLS-1$
            }
            n -= r;
        }
    }
}
