// Stand-in for the source-control API library: the model side of a folder.
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IFolder;

public interface Folder extends Versionable, FolderHandle, IFolder {
}
