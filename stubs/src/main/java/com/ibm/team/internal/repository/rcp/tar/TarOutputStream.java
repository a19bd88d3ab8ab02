// Stand-in for the host platform: writes a tar archive (POSIX ustar headers, 512-byte blocks).
// putNextEntry writes an entry's header, the bytes written next are its data, closeEntry pads
// them to a whole block, and finish (or close) writes the two empty blocks that end the archive.
// The access and change times of an entry have no place in a ustar header and are not written.
package com.ibm.team.internal.repository.rcp.tar;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TarOutputStream extends FilterOutputStream {

    private static final int BLOCK = 512;

    /** Turns the source of an entry into the bytes that are stored for it. */
    public interface EntryFilter {
        InputStream filter(InputStream source) throws IOException;
    }

    /** Stores the source unchanged. */
    public static final EntryFilter nullFilter = source -> source;

    private TarEntry current;
    private long written;
    private boolean finished;

    public TarOutputStream(OutputStream out) {
        super(out);
    }

    /** Starts an entry: writes its header. The data follows through write. */
    public void putNextEntry(TarEntry entry) throws IOException {
        if (current != null) {
            closeEntry();
        }
        out.write(header(entry));
        current = entry;
        written = 0;
    }

    /** Writes an entry whose data is read from {@code source} through {@code filter}. */
    public void putNextEntry(TarEntry entry, InputStream source, EntryFilter filter) throws IOException {
        putNextEntry(entry);
        InputStream in = filter.filter(source);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            write(buf, 0, n);
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (current == null) {
            throw new IOException("No tar entry is open"); //$NON-NLS-1$
        }
        if (written + len > current.size) {
            throw new IOException("More data than the " + current.size + " bytes of entry " + current.name); //$NON-NLS-1$ //$NON-NLS-2$
        }
        out.write(b, off, len);
        written += len;
    }

    /** Ends the open entry, padding its data to a whole block. Does nothing when none is open. */
    public void closeEntry() throws IOException {
        if (current == null) {
            return;
        }
        TarEntry entry = current;
        current = null;
        if (written != entry.size) {
            throw new IOException("Entry " + entry.name + " holds " + written + " of its " + entry.size + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        int rest = (int) (written % BLOCK);
        if (rest != 0) {
            out.write(new byte[BLOCK - rest]);
        }
    }

    /** Ends the archive without closing the underlying stream. */
    public void finish() throws IOException {
        if (finished) {
            return;
        }
        closeEntry();
        out.write(new byte[2 * BLOCK]);
        out.flush();
        finished = true;
    }

    @Override
    public void close() throws IOException {
        try {
            finish();
        } finally {
            out.close();
        }
    }

    private static byte[] header(TarEntry e) throws IOException {
        byte[] h = new byte[BLOCK];
        byte[] name = e.name.getBytes(StandardCharsets.UTF_8);
        byte[] prefix = new byte[0];
        if (name.length > 100) {
            // split at the first '/' that leaves at most 100 bytes for the name field
            int cut = e.name.indexOf('/');
            while (cut > 0 && e.name.substring(cut + 1).getBytes(StandardCharsets.UTF_8).length > 100) {
                cut = e.name.indexOf('/', cut + 1);
            }
            if (cut <= 0) {
                throw new IOException("Tar entry name too long: " + e.name); //$NON-NLS-1$
            }
            prefix = e.name.substring(0, cut).getBytes(StandardCharsets.UTF_8);
            name = e.name.substring(cut + 1).getBytes(StandardCharsets.UTF_8);
        }
        put(h, 0, 100, name);
        octal(h, 100, 8, e.mode);
        octal(h, 108, 8, e.uid);
        octal(h, 116, 8, e.gid);
        octal(h, 124, 12, e.size);
        octal(h, 136, 12, e.modTime / 1000);
        h[156] = e.typeFlag;
        put(h, 157, 100, bytes(e.linkName));
        put(h, 257, 6, "ustar\0".getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
        put(h, 263, 2, "00".getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
        put(h, 265, 32, bytes(e.userName));
        put(h, 297, 32, bytes(e.groupName));
        octal(h, 329, 8, e.devMajor);
        octal(h, 337, 8, e.devMinor);
        put(h, 345, 155, prefix);
        // the checksum is summed with its own field read as spaces
        for (int i = 148; i < 156; i++) {
            h[i] = ' ';
        }
        long sum = 0;
        for (byte b : h) {
            sum += b & 0xFF;
        }
        String chk = String.format("%06o", sum); //$NON-NLS-1$
        put(h, 148, 6, chk.getBytes(StandardCharsets.US_ASCII));
        h[154] = 0;
        h[155] = ' ';
        return h;
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static void put(byte[] h, int off, int len, byte[] value) throws IOException {
        if (value.length > len) {
            throw new IOException("Tar header field too long: " + new String(value, StandardCharsets.UTF_8)); //$NON-NLS-1$
        }
        System.arraycopy(value, 0, h, off, value.length);
    }

    /** Writes {@code value} as octal digits filling all but the last byte, which is NUL. */
    private static void octal(byte[] h, int off, int len, long value) throws IOException {
        String digits = Long.toOctalString(value);
        if (value < 0 || digits.length() > len - 1) {
            throw new IOException("Tar header value out of range: " + value); //$NON-NLS-1$
        }
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < len - 1; i++) {
            sb.append('0');
        }
        sb.append(digits);
        put(h, off, len - 1, sb.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
