// Stand-in for the host's linking library: a client for HTTP requests to other servers.
// No request leaves this host, so the client offers nothing to call.
package com.ibm.team.calm.foundation.common;

public interface IHttpClient {
}
