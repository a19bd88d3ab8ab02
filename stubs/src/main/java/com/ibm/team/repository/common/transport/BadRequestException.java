// Stand-in for the host platform: thrown while serving an HTTP request that is malformed (an
// invalid URI or parameter); answered with status 400.
package com.ibm.team.repository.common.transport;

import java.io.IOException;

public class BadRequestException extends IOException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(message);
    }
}
