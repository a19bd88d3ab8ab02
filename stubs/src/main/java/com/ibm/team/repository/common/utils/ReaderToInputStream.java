// Stand-in for the host platform: an input stream of the characters of a reader, encoded in a
// given character set.
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class ReaderToInputStream extends InputStream {

    private final Reader reader;
    private final CharsetEncoder encoder;
    private final CharBuffer chars = CharBuffer.allocate(4096);
    private final ByteBuffer bytes = ByteBuffer.allocate(8192);
    private boolean endOfInput;
    private boolean flushed;

    /** Characters that the charset can't encode fail the read. */
    public ReaderToInputStream(Reader reader, String charsetName) {
        this.reader = reader;
        this.encoder = Charset.forName(charsetName).newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        chars.flip();
        bytes.flip();
    }

    /** Encodes more bytes; false at the end. */
    private boolean fill() throws IOException {
        bytes.compact();
        try {
            while (bytes.position() == 0 && !flushed) {
                if (!endOfInput) {
                    chars.compact();
                    int n = reader.read(chars);
                    chars.flip();
                    endOfInput = n < 0;
                }
                CoderResult result = encoder.encode(chars, bytes, endOfInput);
                if (result.isError()) {
                    result.throwException();
                }
                if (endOfInput && !chars.hasRemaining()) {
                    encoder.flush(bytes);
                    flushed = true;
                }
            }
        } finally {
            bytes.flip();
        }
        return bytes.hasRemaining();
    }

    @Override
    public int read() throws IOException {
        if (!bytes.hasRemaining() && !fill()) {
            return -1;
        }
        return bytes.get() & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!bytes.hasRemaining() && !fill()) {
            return -1;
        }
        int n = Math.min(len, bytes.remaining());
        bytes.get(b, off, n);
        return n;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
