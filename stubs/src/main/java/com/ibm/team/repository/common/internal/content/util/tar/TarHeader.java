// Stand-in for the host platform: writes and reads the 512-byte ustar header of a tar entry.
package com.ibm.team.repository.common.internal.content.util.tar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class TarHeader {

    static final int BLOCK = 512;

    private TarHeader() {
    }

    static byte[] write(TarEntry e) throws IOException {
        byte[] h = new byte[BLOCK];
        String name = e.getName();
        String prefix = ""; //$NON-NLS-1$
        if (bytes(name).length > 100) {
            int slash = name.lastIndexOf('/', name.length() - 1);
            while (slash > 0 && bytes(name.substring(slash + 1)).length <= 100 && bytes(name.substring(0, slash)).length > 155) {
                slash = name.lastIndexOf('/', slash - 1);
            }
            if (slash <= 0 || bytes(name.substring(slash + 1)).length > 100) {
                throw new IOException("Tar entry name too long: " + name); //$NON-NLS-1$
            }
            prefix = name.substring(0, slash);
            name = name.substring(slash + 1);
        }
        text(h, 0, 100, name);
        octal(h, 100, 8, e.getMode());
        octal(h, 108, 8, e.getUid());
        octal(h, 116, 8, e.getGid());
        octal(h, 124, 12, e.getSize());
        octal(h, 136, 12, e.getModTime() / 1000);
        h[156] = e.getTypeFlag();
        text(h, 157, 100, e.getLinkName());
        text(h, 257, 6, "ustar"); //$NON-NLS-1$
        h[263] = '0';
        h[264] = '0';
        text(h, 265, 32, e.getUserName());
        text(h, 297, 32, e.getGroupName());
        octal(h, 329, 8, e.getDevMajor());
        octal(h, 337, 8, e.getDevMinor());
        text(h, 345, 155, prefix);
        for (int i = 148; i < 156; i++) {
            h[i] = ' ';
        }
        octal(h, 148, 7, checksum(h));
        return h;
    }

    /** The entry of a header block, or null for an all-zero (end) block. */
    static TarEntry read(byte[] h) throws IOException {
        boolean zero = true;
        for (byte b : h) {
            zero &= b == 0;
        }
        if (zero) {
            return null;
        }
        long stored = parseOctal(h, 148, 8);
        for (int i = 148; i < 156; i++) {
            h[i] = ' ';
        }
        if (stored != checksum(h)) {
            throw new IOException("Bad tar header checksum"); //$NON-NLS-1$
        }
        String name = parseText(h, 0, 100);
        String prefix = parseText(h, 345, 155);
        if (prefix.length() > 0) {
            name = prefix + '/' + name;
        }
        return new TarEntry(name, (int) parseOctal(h, 100, 8), parseOctal(h, 108, 8), parseOctal(h, 116, 8),
                parseOctal(h, 124, 12), parseOctal(h, 136, 12) * 1000, h[156], parseText(h, 157, 100),
                parseText(h, 265, 32), parseText(h, 297, 32), (int) parseOctal(h, 329, 8), (int) parseOctal(h, 337, 8),
                0, 0);
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static void text(byte[] h, int offset, int length, String s) {
        byte[] b = bytes(s);
        System.arraycopy(b, 0, h, offset, Math.min(b.length, length));
    }

    private static void octal(byte[] h, int offset, int length, long value) {
        String s = Long.toOctalString(value);
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < length - 1; i++) {
            b.append('0');
        }
        text(h, offset, length - 1, b.append(s).toString());
    }

    private static long checksum(byte[] h) {
        long sum = 0;
        for (byte b : h) {
            sum += b & 0xff;
        }
        return sum;
    }

    private static String parseText(byte[] h, int offset, int length) {
        int end = offset;
        while (end < offset + length && h[end] != 0) {
            end++;
        }
        return new String(h, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static long parseOctal(byte[] h, int offset, int length) {
        String s = parseText(h, offset, length).trim();
        return s.length() == 0 ? 0 : Long.parseLong(s, 8);
    }
}
