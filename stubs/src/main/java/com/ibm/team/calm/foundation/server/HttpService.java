// Stand-in for the host's linking library: the HTTP service. This host can't reach other
// servers, so its clients send nothing; whoever would send through them says so.
package com.ibm.team.calm.foundation.server;

import com.ibm.team.calm.foundation.common.IHttpClient;

public class HttpService implements IHttpService {

    /** A client that sends no request: no request leaves this host. */
    private static final class LocalHttpClient implements IHttpClient {
    }

    @Override
    public IHttpClient getHttpClient(boolean authenticate) {
        // The flag picks how requests would be sent; none are sent here, so it changes nothing.
        return new LocalHttpClient();
    }
}
