// Stand-in for the host platform: the failure of an operation on the distributed (cluster-wide)
// data, such as turning a value into bytes or back.
package com.ibm.team.jfs.app.distributed;

public class DistributedOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DistributedOperationException(Throwable cause) {
        super(cause);
    }
}
