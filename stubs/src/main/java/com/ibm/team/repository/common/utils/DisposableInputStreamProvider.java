// Stand-in for the host platform: gives input streams over content held for a while (in memory or
// a temporary file) until it is disposed.
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface DisposableInputStreamProvider {

    /** A new stream over the whole content. */
    InputStream getInputStream(IProgressMonitor monitor) throws IOException;

    /** Frees the content; no stream may be asked for afterwards. */
    void dispose();
}
