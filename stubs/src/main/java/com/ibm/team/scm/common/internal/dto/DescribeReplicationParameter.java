// Stand-in for the source-control API library: data-transfer object DescribeReplicationParameter.
package com.ibm.team.scm.common.internal.dto;

public interface DescribeReplicationParameter extends ReplicationParameter {
    WorkspaceOperationDescriptor getOperation();
    void setOperation(WorkspaceOperationDescriptor value);
}
