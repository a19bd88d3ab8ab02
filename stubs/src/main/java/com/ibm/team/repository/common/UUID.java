// Stand-in for the host platform: the repository's 128-bit identifier of items, states and
// contexts, written as '_' followed by 22 characters of URL-safe base64.
package com.ibm.team.repository.common;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

public final class UUID implements Comparable<UUID>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String uuidValue;

    private UUID(String uuidValue) {
        this.uuidValue = uuidValue;
    }

    public static UUID generate() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return new UUID("_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)); //$NON-NLS-1$
    }

    /** Parses the written form; surrounding blanks are dropped. */
    public static UUID valueOf(String value) {
        String v = value.trim();
        if (v.length() != 23 || v.charAt(0) != '_') {
            throw new IllegalArgumentException("Not a UUID: " + value); //$NON-NLS-1$
        }
        Base64.getUrlDecoder().decode(v.substring(1));
        return new UUID(v);
    }

    public String getUuidValue() {
        return uuidValue;
    }

    public int compareTo(UUID other) {
        return uuidValue.compareTo(other.uuidValue);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UUID && ((UUID) obj).uuidValue.equals(uuidValue);
    }

    @Override
    public int hashCode() {
        return uuidValue.hashCode();
    }

    @Override
    public String toString() {
        return uuidValue;
    }
}
