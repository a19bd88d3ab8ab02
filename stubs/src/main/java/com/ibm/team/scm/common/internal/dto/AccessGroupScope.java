// Stand-in for the source-control API library: data-transfer object AccessGroupScope.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IAccessGroupScope;

public interface AccessGroupScope extends IAccessGroupScope {
    void setAccessGroupId(UUID value);
}
