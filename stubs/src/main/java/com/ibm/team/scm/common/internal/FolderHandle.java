// Stand-in for the source-control API library: the model side of a handle to a folder.
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IFolderHandle;

public interface FolderHandle extends VersionableHandle, IFolderHandle {
}
