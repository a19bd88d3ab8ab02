// Stand-in for the source-control API library: data-transfer object UnknownScope.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IUnknownScope;

public interface UnknownScope extends IUnknownScope {
}
