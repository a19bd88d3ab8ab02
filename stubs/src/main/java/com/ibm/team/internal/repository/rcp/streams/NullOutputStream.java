// Stand-in for the host platform: an output stream that discards what is written to it.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

    public static final NullOutputStream INSTANCE = new NullOutputStream();

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
