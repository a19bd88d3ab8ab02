// Stand-in for the host platform: reads back objects (here: exceptions) that ISerializer2 wrote as
// text of a media type.
package com.ibm.team.repository.common.serialize;

import java.io.IOException;
import java.io.Reader;

import com.ibm.team.repository.common.transport.HttpUtil.MediaType;

public interface IDeserializer2 {

    Factory FACTORY = new Factory();

    /**
     * Reads an exception written by the JSON serializer and rebuilds it: its class is loaded with
     * {@code loader} (this one's if null); a class that can't be made gives a
     * TeamRepositoryException with the same message. {@code options} are not used here.
     */
    Throwable deserializeException(Reader reader, ClassLoader loader, Object options)
            throws IOException, SerializeException;

    final class Factory {

        /** A deserializer for {@code mediaType}; only JSON can be read back. */
        public IDeserializer2 newInstance(MediaType mediaType, Object options) {
            if (mediaType == MediaType.JSON) {
                return new JsonExceptionSerializer(null, false);
            }
            throw new IllegalArgumentException("No deserializer for " + mediaType); //$NON-NLS-1$
        }
    }
}
