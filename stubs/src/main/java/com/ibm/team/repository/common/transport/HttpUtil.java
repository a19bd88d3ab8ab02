// Stand-in for the host platform: the media types and character encodings that the services
// speak over HTTP, and a writer in a given encoding.
package com.ibm.team.repository.common.transport;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class HttpUtil {

    /** A media type; toString() gives its MIME name. */
    public enum MediaType {
        JSON("application/json"), //$NON-NLS-1$
        XML("application/xml"), //$NON-NLS-1$
        TEXT_PLAIN("text/plain"), //$NON-NLS-1$
        ANY("*/*"); //$NON-NLS-1$

        private final String mimeType;

        MediaType(String mimeType) {
            this.mimeType = mimeType;
        }

        /** The media type of the given MIME name (parameters after ';' ignored), or null. */
        public static MediaType fromMimeType(String name) {
            int semi = name.indexOf(';');
            String bare = (semi < 0 ? name : name.substring(0, semi)).trim();
            for (MediaType t : values()) {
                if (t.mimeType.equalsIgnoreCase(bare)) {
                    return t;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return mimeType;
        }
    }

    /** A character encoding; toString() gives its charset name. */
    public enum CharsetEncoding {
        UTF8("UTF-8"), //$NON-NLS-1$
        ISO8859("ISO-8859-1"); //$NON-NLS-1$

        private final String name;

        CharsetEncoding(String name) {
            this.name = name;
        }

        public Charset toCharset() {
            return Charset.forName(name);
        }

        /** The encoding of the given charset name, or null. */
        public static CharsetEncoding fromName(String name) {
            for (CharsetEncoding e : values()) {
                if (e.name.equalsIgnoreCase(name.trim())) {
                    return e;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A buffered writer that encodes what it is given in {@code charset} onto {@code out}. */
    public static Writer createWriter(OutputStream out, CharsetEncoding charset) {
        return new BufferedWriter(new OutputStreamWriter(out, charset.toCharset()));
    }
}
