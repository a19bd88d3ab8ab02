// Stand-in for the source-control API library: the plain implementation of ReplicationParameter;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto.ReplicationParameter;

public class ReplicationParameterImpl implements ReplicationParameter {
    private UUID rootId;
    private String version;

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
}
