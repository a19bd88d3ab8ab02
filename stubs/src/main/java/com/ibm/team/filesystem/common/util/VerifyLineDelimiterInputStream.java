// Stand-in for the file-system plug-in: counts the line delimiters of a content's text as its base
// does, and verifies that each is the delimiter the content's setting names.
package com.ibm.team.filesystem.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import com.ibm.team.filesystem.common.FileLineDelimiter;

public class VerifyLineDelimiterInputStream extends LineDelimiterCountingReader {

    private final FileLineDelimiter expected;

    public VerifyLineDelimiterInputStream(InputStream in, String encoding, FileLineDelimiter expected) throws UnsupportedEncodingException {
        super(in, encoding);
        this.expected = expected;
    }

    /** Throws when the delimiter is not the expected one. */
    @Override
    protected void found(FileLineDelimiter delimiter) throws IOException {
        if (delimiter != expected) {
            throw new IOException("Found line delimiter " + delimiter + " where " + expected + " was expected"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        super.found(delimiter);
    }
}
