// Stand-in for the host's linking library: the service that hands out clients for HTTP requests
// to other servers.
package com.ibm.team.calm.foundation.server;

import com.ibm.team.calm.foundation.common.IHttpClient;

public interface IHttpService {

    IHttpClient getHttpClient(boolean authenticate);
}
