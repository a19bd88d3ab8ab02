// Stand-in for the host platform: the distributed data service of a single server. This stand-in
// never runs in a cluster, so it answers that it is not in one.
package com.ibm.team.jfs.app.distributed;

public class DistributedDataService implements IDistributedDataService {

    @Override
    public boolean isInCluster() {
        return false;
    }
}
