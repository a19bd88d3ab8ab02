// Stand-in for the host platform: an input stream with no bytes.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.InputStream;

public class EmptyInputStream extends InputStream {

    public static final EmptyInputStream instance = new EmptyInputStream();

    @Override
    public int read() {
        return -1;
    }
}
