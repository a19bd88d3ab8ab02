// Stand-in for the source-control API library: the service that replicates source-control data
// between repositories.
package com.ibm.team.scm.common.internal;

public interface IScmReplicationService {
}
