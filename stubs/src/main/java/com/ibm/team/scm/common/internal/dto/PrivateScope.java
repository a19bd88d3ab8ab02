// Stand-in for the source-control API library: data-transfer object PrivateScope.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IPrivateScope;

public interface PrivateScope extends IPrivateScope {
}
