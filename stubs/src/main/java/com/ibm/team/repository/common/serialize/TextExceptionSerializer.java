// Stand-in for the host platform: writes an exception as plain text (status, repository, stack
// trace with causes).
package com.ibm.team.repository.common.serialize;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

final class TextExceptionSerializer implements ISerializer2 {

    private final String repositoryUri;

    TextExceptionSerializer(String repositoryUri) {
        this.repositoryUri = repositoryUri;
    }

    public void serializeException(Throwable exception, Integer errorCode, Writer writer) throws IOException {
        PrintWriter out = new PrintWriter(writer);
        if (errorCode != null) {
            out.println("Status: " + errorCode); //$NON-NLS-1$
        }
        if (repositoryUri != null && repositoryUri.length() > 0) {
            out.println("Repository: " + repositoryUri); //$NON-NLS-1$
        }
        exception.printStackTrace(out);
        out.flush();
        if (out.checkError()) {
            throw new IOException("Failed to write the exception"); //$NON-NLS-1$
        }
    }
}
