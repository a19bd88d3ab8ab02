// Stand-in for the file-system plug-in: reads the text of a content in its character encoding and
// counts its line delimiters (LF, CR, and CR LF as one), noting the kind of the first.
package com.ibm.team.filesystem.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import com.ibm.team.filesystem.common.FileLineDelimiter;

public class LineDelimiterCountingReader extends Reader {

    private final Reader in;
    private long count;
    private FileLineDelimiter first;
    /** A CR was read last: a LF that follows makes it a CR LF. */
    private boolean afterCR;

    public LineDelimiterCountingReader(InputStream in, String encoding) throws UnsupportedEncodingException {
        this.in = new InputStreamReader(in, encoding);
    }

    @Override
    public int read(char[] buf, int off, int len) throws IOException {
        int n = in.read(buf, off, len);
        if (n == -1 && afterCR) {
            afterCR = false;
            found(FileLineDelimiter.LINE_DELIMITER_CR);
        }
        for (int i = off; i < off + n; i++) {
            char c = buf[i];
            if (afterCR) {
                afterCR = false;
                if (c == '\n') {
                    found(FileLineDelimiter.LINE_DELIMITER_CRLF);
                    continue;
                }
                found(FileLineDelimiter.LINE_DELIMITER_CR);
            }
            if (c == '\r') {
                afterCR = true;
            } else if (c == '\n') {
                found(FileLineDelimiter.LINE_DELIMITER_LF);
            }
        }
        return n;
    }

    /** Counts a delimiter of the given kind. */
    protected void found(FileLineDelimiter delimiter) throws IOException {
        count++;
        if (first == null) {
            first = delimiter;
        }
    }

    /** The number of line delimiters read so far. */
    public long getLineDelimiterCount() {
        return count;
    }

    /** The kind of the first line delimiter read, LINE_DELIMITER_NONE while none was. */
    public FileLineDelimiter getFirstLineDelimiter() {
        return first == null ? FileLineDelimiter.LINE_DELIMITER_NONE : first;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
