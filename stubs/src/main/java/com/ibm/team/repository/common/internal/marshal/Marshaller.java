// Stand-in for the host platform: writes objects to a stream and reads them back.
package com.ibm.team.repository.common.internal.marshal;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

public interface Marshaller {

    /** Writes {@code object} in the encoding {@code charset}; {@code configuration} (may be null) names the reader's component versions. */
    void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset, Map<String, String> configuration)
            throws MarshallingException;

    Object demarshalInputStreamToObject(InputStream in) throws MarshallingException;
}
