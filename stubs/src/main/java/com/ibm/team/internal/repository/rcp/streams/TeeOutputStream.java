// Stand-in for the host platform: writes every byte to each of several output streams.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {

    private final OutputStream[] outs;

    public TeeOutputStream(OutputStream[] outs) {
        this.outs = outs.clone();
    }

    @Override
    public void write(int b) throws IOException {
        for (OutputStream out : outs) {
            out.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (OutputStream out : outs) {
            out.write(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        for (OutputStream out : outs) {
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        IOException first = null;
        for (OutputStream out : outs) {
            try {
                out.close();
            } catch (IOException e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
