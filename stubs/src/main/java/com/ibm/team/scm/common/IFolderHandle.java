// Stand-in for the source-control API library: a handle to a folder.
package com.ibm.team.scm.common;

public interface IFolderHandle extends IVersionableHandle {
}
