// Stand-in for the source-control API library: data-transfer object ReplicateSkeletonParameter.
package com.ibm.team.scm.common.internal.dto;

public interface ReplicateSkeletonParameter extends ReplicationParameter {
    ReplicationSkeleton getSkeleton();
    void setSkeleton(ReplicationSkeleton value);
}
