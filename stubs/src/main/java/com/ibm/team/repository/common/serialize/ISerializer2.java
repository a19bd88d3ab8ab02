// Stand-in for the host platform: writes objects (here: exceptions) as text of a media type, JSON
// or plain text, for an HTTP answer or a stream.
package com.ibm.team.repository.common.serialize;

import java.io.IOException;
import java.io.Writer;

import com.ibm.team.repository.common.transport.HttpUtil.MediaType;

public interface ISerializer2 {

    Factory FACTORY = new Factory();

    /**
     * Writes {@code exception} (class, message, stack, causes) and the HTTP status it is answered
     * with ({@code errorCode}, may be null), then flushes the writer.
     */
    void serializeException(Throwable exception, Integer errorCode, Writer writer) throws IOException;

    final class Factory {

        /**
         * A serializer for {@code mediaType} (JSON or TEXT_PLAIN) that names the repository it
         * speaks for and indents its output when {@code prettyPrint}. {@code options} are not used
         * here (the callers give none).
         */
        public ISerializer2 newInstance(MediaType mediaType, String repositoryUri, boolean prettyPrint, Object options) {
            if (mediaType == MediaType.JSON) {
                return new JsonExceptionSerializer(repositoryUri, prettyPrint);
            }
            if (mediaType == MediaType.TEXT_PLAIN) {
                return new TextExceptionSerializer(repositoryUri);
            }
            throw new IllegalArgumentException("No serializer for " + mediaType); //$NON-NLS-1$
        }
    }
}
