// Stand-in for the source-control API library: a handle to a progress monitor kept as an item.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IRepositoryProgressMonitorHandle extends ISimpleItemHandle {
}
