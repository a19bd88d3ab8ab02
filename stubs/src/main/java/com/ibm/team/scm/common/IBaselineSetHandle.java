// Stand-in for the source-control API library: a handle to a snapshot.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IBaselineSetHandle extends ISimpleItemHandle, IContextHandle {
}
