// Stand-in for the source-control API library: data-transfer object ReplicationParameter.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;

public interface ReplicationParameter {
    UUID getRootId();
    void setRootId(UUID value);
    String getVersion();
    void setVersion(String value);
}
