// Stand-in for the source-control API library: the hash of a stored content: its SHA-256 digest, written
// as 43 characters of URL-safe base64.
package com.ibm.team.scm.common;

import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;

public final class ContentHash implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ALGORITHM = "SHA-256"; //$NON-NLS-1$

    private final byte[] digest;

    private ContentHash(byte[] digest) {
        this.digest = digest;
    }

    public static ContentHash valueOf(byte[] digest) {
        return new ContentHash(digest.clone());
    }

    /** Parses the written form (null for null); throws IllegalArgumentException when it is not a hash. */
    public static ContentHash valueOf(String text) {
        if (text == null) {
            return null;
        }
        byte[] digest = Base64.getUrlDecoder().decode(text.trim());
        if (digest.length != 32) {
            throw new IllegalArgumentException("Not a content hash: " + text); //$NON-NLS-1$
        }
        return new ContentHash(digest);
    }

    /** A stream that reads {@code in} and computes the digest of what it read. */
    public static DigestComputingInputStream getDigestComputingStream(InputStream in) {
        try {
            return new DigestComputingInputStream(in, MessageDigest.getInstance(ALGORITHM));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ContentHash && Arrays.equals(((ContentHash) obj).digest, digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digest);
    }

    @Override
    public String toString() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
