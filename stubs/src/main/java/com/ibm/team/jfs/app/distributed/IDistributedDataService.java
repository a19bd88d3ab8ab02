// Stand-in for the host platform: the service that tells about the servers that share the
// distributed data.
package com.ibm.team.jfs.app.distributed;

public interface IDistributedDataService {

    /** Whether this server is one of a cluster. */
    boolean isInCluster();
}
