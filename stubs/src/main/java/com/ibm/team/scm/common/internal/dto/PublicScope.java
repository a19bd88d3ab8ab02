// Stand-in for the source-control API library: data-transfer object PublicScope.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.dto.IPublicScope;

public interface PublicScope extends IPublicScope {
    void setOwner(IAuditableHandle value);
}
