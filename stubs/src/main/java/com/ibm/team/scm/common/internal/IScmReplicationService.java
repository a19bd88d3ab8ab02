// Stand-in for the source-control API library: IScmReplicationService.
package com.ibm.team.scm.common.internal;

public interface IScmReplicationService {
}
