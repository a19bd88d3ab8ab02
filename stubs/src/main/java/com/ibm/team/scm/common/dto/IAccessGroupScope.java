// Stand-in for the source-control API library: data-transfer object IAccessGroupScope.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;

public interface IAccessGroupScope extends IReadScope {
    UUID getAccessGroupId();
}
