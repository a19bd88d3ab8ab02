// Stand-in for the host platform: reads from another stream and feeds every byte read to a
// message digest, whose value is handed back once the reader is done.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class DigestComputingInputStream extends FilterInputStream {

    private final MessageDigest digest;
    private byte[] finalDigest;

    public DigestComputingInputStream(InputStream in, MessageDigest digest) {
        super(in);
        this.digest = digest;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            digest.update(b, off, n);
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

    /** The digest of the bytes read so far; after the first call the digest is fixed. */
    public byte[] getFinalDigest() {
        if (finalDigest == null) {
            finalDigest = digest.digest();
        }
        return finalDigest.clone();
    }
}
