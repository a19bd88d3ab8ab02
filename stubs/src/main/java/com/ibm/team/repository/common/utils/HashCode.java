// Stand-in for the host platform: the hash (digest bytes) of a stored content.
package com.ibm.team.repository.common.utils;

import java.util.Arrays;

public final class HashCode {

    private final byte[] hash;

    public HashCode(byte[] hash) {
        this.hash = hash.clone();
    }

    public byte[] getHash() {
        return hash.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HashCode && Arrays.equals(hash, ((HashCode) obj).hash);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(hash);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (byte x : hash) {
            b.append(String.format("%02x", x & 0xff)); //$NON-NLS-1$
        }
        return b.toString();
    }
}
