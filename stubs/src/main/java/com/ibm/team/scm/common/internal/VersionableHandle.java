// Stand-in for the source-control API library: the model side of a handle to versionables.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.UnmanagedItemHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface VersionableHandle extends UnmanagedItemHandle, IVersionableHandle {
}
