// Stand-in for the source-control API library: the plain implementation of
// DescribeReplicationParameter; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.DescribeReplicationParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;

public class DescribeReplicationParameterImpl implements DescribeReplicationParameter {
    private UUID rootId;
    private String version;
    private WorkspaceOperationDescriptor operation;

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
    public WorkspaceOperationDescriptor getOperation() {
        return operation;
    }

    @Override
    public void setOperation(WorkspaceOperationDescriptor value) {
        this.operation = value;
    }
}
