// Stand-in for the host platform: the bytes of the current entry of a TarInputStream; closing it
// leaves the archive open.
package com.ibm.team.repository.common.internal.content.util.tar;

import java.io.FilterInputStream;
import java.io.IOException;

public class TarEntryInputStream extends FilterInputStream {

    public TarEntryInputStream(TarInputStream tarInputStream) {
        super(tarInputStream);
    }

    @Override
    public void close() throws IOException {
        // the archive stays open for its next entries
    }
}
