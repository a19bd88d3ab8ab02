// Stand-in for the source-control API library: data-transfer object LockSearchCriteria.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.ILockSearchCriteria;

public interface LockSearchCriteria extends ILockSearchCriteria {
}
