// Stand-in for the source-control API library: what the client of a request can handle; the server
// side describes each known client version.
package com.ibm.team.scm.common.providers;

public abstract class ClientCapabilities {
}
