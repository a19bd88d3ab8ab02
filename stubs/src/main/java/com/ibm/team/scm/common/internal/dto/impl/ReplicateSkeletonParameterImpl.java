// Stand-in for the source-control API library: the plain implementation of
// ReplicateSkeletonParameter; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.ReplicateSkeletonParameter;
import com.ibm.team.scm.common.internal.dto.ReplicationSkeleton;

public class ReplicateSkeletonParameterImpl implements ReplicateSkeletonParameter {
    private UUID rootId;
    private String version;
    private ReplicationSkeleton skeleton;

    @Override
    public UUID getRootId() {
        return rootId;
    }

    @Override
    public void setRootId(UUID value) {
        this.rootId = value;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String value) {
        this.version = value;
    }

    @Override
    public ReplicationSkeleton getSkeleton() {
        return skeleton;
    }

    @Override
    public void setSkeleton(ReplicationSkeleton value) {
        this.skeleton = value;
    }
}
