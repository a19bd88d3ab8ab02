// Stand-in for the source-control API library: process queries (iterations, roles) for code shared by
// clients and the server.
package com.ibm.team.scm.common.providers;

public interface ProcessProvider {
}
