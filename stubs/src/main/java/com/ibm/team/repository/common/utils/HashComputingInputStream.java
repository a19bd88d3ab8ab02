// Stand-in for the host platform: an input stream that computes the hash (SHA-256) and counts the
// bytes of what is read through it.
package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashComputingInputStream extends FilterInputStream {

    private final MessageDigest digest;
    private long size;
    private byte[] hash;

    public HashComputingInputStream(InputStream in) {
        super(in);
        try {
            digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            digest.update((byte) b);
            size++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            digest.update(b, off, n);
            size += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buf = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r < 0) {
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

    /** The hash of the bytes read; once asked, the hash is final. */
    public byte[] getHash() {
        if (hash == null) {
            hash = digest.digest();
        }
        return hash.clone();
    }

    /** The number of bytes read. */
    public long getContentSize() {
        return size;
    }
}
