// Stand-in for the source-control API library: source-control queries for code shared by clients and the
// server.
package com.ibm.team.scm.common.providers;

public interface ScmProvider {
}
