// Stand-in for the host platform: holds content for a while: in memory while it is small, in a
// temporary file beyond that.
package com.ibm.team.repository.common.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class TemporaryOutputStream {

    /** Content up to this size stays in memory. */
    private static final int MEMORY_LIMIT = 1 << 20;

    private TemporaryOutputStream() {
    }

    /** Reads {@code in} to its end into a local buffer; {@code in} is not closed. */
    public static DisposableInputStreamProvider createLocalBuffer(InputStream in, IProgressMonitor monitor)
            throws IOException {
        UnsynchronizedByteArrayOutputStream memory = new UnsynchronizedByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        long total = 0;
        while (total <= MEMORY_LIMIT && (n = in.read(buf)) >= 0) {
            memory.write(buf, 0, n);
            total += n;
        }
        if (total <= MEMORY_LIMIT) {
            final byte[] bytes = memory.toByteArray();
            return new DisposableInputStreamProvider() {
                public InputStream getInputStream(IProgressMonitor m) {
                    return new ByteArrayInputStream(bytes);
                }

                public void dispose() {
                }
            };
        }
        final File file = File.createTempFile("content", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(memory.toByteArray());
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return new DisposableInputStreamProvider() {
            public InputStream getInputStream(IProgressMonitor m) throws IOException {
                return new FileInputStream(file);
            }

            public void dispose() {
                file.delete();
            }
        };
    }
}
