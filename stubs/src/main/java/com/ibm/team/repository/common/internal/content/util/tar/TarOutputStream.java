// Stand-in for the host platform: writes a tar (ustar) archive: putNextEntry, the entry's bytes,
// closeEntry; finish writes the end blocks.
package com.ibm.team.repository.common.internal.content.util.tar;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TarOutputStream extends FilterOutputStream {

    private long remaining;
    private long written;
    private boolean inEntry;
    private boolean finished;

    public TarOutputStream(OutputStream out) {
        super(out);
    }

    public void putNextEntry(TarEntry entry) throws IOException {
        if (inEntry) {
            closeEntry();
        }
        out.write(TarHeader.write(entry));
        remaining = entry.getSize();
        written = 0;
        inEntry = true;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (!inEntry || len > remaining) {
            throw new IOException("Write beyond the size of the tar entry"); //$NON-NLS-1$
        }
        out.write(b, off, len);
        remaining -= len;
        written += len;
    }

    /** Ends the entry; the bytes written must match its size. Pads to a full block. */
    public void closeEntry() throws IOException {
        if (!inEntry) {
            return;
        }
        if (remaining != 0) {
            throw new IOException("Tar entry is " + remaining + " bytes short"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        int pad = (int) ((TarHeader.BLOCK - written % TarHeader.BLOCK) % TarHeader.BLOCK);
        out.write(new byte[pad]);
        inEntry = false;
    }

    /** Ends the archive (two zero blocks) without closing the underlying stream. */
    public void finish() throws IOException {
        if (!finished) {
            closeEntry();
            out.write(new byte[2 * TarHeader.BLOCK]);
            out.flush();
            finished = true;
        }
    }

    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }
}
