// Stand-in for the source-control API library: a handle to a versionable.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IUnmanagedItemHandle;

public interface IVersionableHandle extends IUnmanagedItemHandle {
}
