// Stand-in for the source-control API library: one page of an accept queue (the pending change sets
// and their sources).
package com.ibm.team.scm.common;

public interface IChangeSetSourcesPage {
}
