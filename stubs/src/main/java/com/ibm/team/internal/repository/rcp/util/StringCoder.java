// Stand-in for the host platform: turns bytes (here, digests that are stored as keys) into a
// string. The encoding is URL-safe Base64 without padding.
package com.ibm.team.internal.repository.rcp.util;

import java.util.Base64;

public final class StringCoder {

    private StringCoder() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
